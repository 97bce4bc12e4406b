/*
 * Builds the app's Retrofit service on a test base URL and checks where its requests would go,
 * without sending any.
 */
package com.raltatro.pro.data.networks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;

/** Retrofit builds the app's requests as on Android, so the test runs there. */
@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {

    @Test
    public void requestsGoToTheBaseUrlAndTheWholePathGiven() {
        APIService service = new Retrofit.Builder().baseUrl("https://api.localhost/overhead/").build().create(APIService.class);

        assertEquals("https://api.localhost/overhead/", service.callOverHeadApi().request().url().toString());
        // The path is resolved against the base URL, and the base's trailing slash keeps overhead/
        // in the result.
        assertEquals("https://api.localhost/overhead/v2/domain_list.json",
                service.initRequestWithPath("v2/domain_list.json").request().url().toString());
    }
}
