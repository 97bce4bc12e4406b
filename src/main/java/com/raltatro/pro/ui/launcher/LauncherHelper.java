package com.raltatro.pro.ui.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.raltatro.pro.data.networks.APIService;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.home.Home;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Finds the API domain for the launcher: from the domain list, the domain of the first class
 * whose op codes hold the service code, or else the list's own apiDomain.
 */
public final class LauncherHelper {
    /** The service code that Login provisions with. */
    private static final int SERVICE_CODE = 3000;
    /**
     * Static, so every LauncherHelper shares it. Each start() replaces the timer that
     * getStartTimer() returns without cancelling the earlier one.
     */
    private static Timer startTimer;
    private final Context context;

    public LauncherHelper(Context context) {
        this.context = context;
    }

    /** The timer of the fetch that start() runs; logout cancels it. */
    public Timer getStartTimer() {
        return startTimer;
    }

    /** Fetches and stores the API domain in the background while the first launch goes on. */
    public void start() {
        // A delay of 0 runs the fetch at once, on the timer's own thread rather than the caller's.
        startTimer = new Timer();
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchDomain(false);
            }
        }, 0);
    }

    /** Fetches and stores the API domain, then goes on from the launcher to Home. */
    public void fetchDomainAndOpenHome() {
        fetchDomain(true);
    }

    private void fetchDomain(final boolean openHome) {
        new Retrofit.Builder().baseUrl(AppConfig.baseUrl).build().create(APIService.class)
                .initRequestWithPath(AppConfig.domainListPath).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for a non-2xx reply. The exception is caught
                    // below, so nothing is stored and Home isn't opened.
                    JSONObject domains = new JSONObject(response.body().string());
                    String apiDomain = domains.getString("apiDomain");
                    // The labeled break leaves both loops at the first match. domain_class1 is
                    // searched before domain_class2, so it wins when both hold the code. A missing
                    // class key throws, which drops the whole reply.
                    search:
                    for (String domainClass : new String[]{"domain_class1", "domain_class2"}) {
                        JSONArray opCodes = domains.getJSONObject(domainClass).getJSONArray("op_code");
                        for (int i = 0; i < opCodes.length(); i++) {
                            if (opCodes.getInt(i) == SERVICE_CODE) {
                                apiDomain = domains.getJSONObject(domainClass).getString("name");
                                break search;
                            }
                        }
                    }
                    new SettingsStore(context).setApiDomain(apiDomain);
                    if (openHome) {
                        // When openHome is true, the context must be an Activity, or the cast
                        // below throws.
                        context.startActivity(new Intent(context, Home.class));
                        ((Activity) context).finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a failed request nothing is stored, and with openHome the launcher stays
                // where it is.
                t.printStackTrace();
            }
        });
    }
}
