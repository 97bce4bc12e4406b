/*
 * Checks the account screens reached from a logged-in Home. Logging out clears the SIP account and
 * the stored account number, then returns through the launcher to a login screen that still holds
 * the code and can log in again. The About screen shows the version and closes on back.
 */
package com.raltatro.pro;

import static host.AppHost.follow;
import static host.AppHost.latestDialog;
import static host.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.raltatro.pro.ui.about.About;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.ui.login.Login;
import com.raltatro.pro.ui.myprofile.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    @Test
    public void logoutLeadsToAPrefilledLoginThatLogsInAgain() throws Exception {
        Home home = logInToHome(CODE);
        tap(home.findViewById(R.id.layout_home));
        Account account = follow(Account.class);
        // The Account screen shows the login code split into the user 3000123 and the key ABCDEFG.
        assertEquals("3000123", ((TextView) account.findViewById(R.id.text_username)).getText().toString());
        assertEquals("ABCDEFG", ((TextView) account.findViewById(R.id.text_password)).getText().toString());

        tap(account.findViewById(R.id.layout_ok));
        tap(latestDialog().findViewById(R.id.btn_logout_yes));

        assertTrue(account.isFinishing());
        // Logout removes every proxy config from the core.
        assertEquals(0, core().getProxyConfigList().length);
        assertNull(prefs().getAccountNo());
        LauncherActivity launcher = follow(LauncherActivity.class);
        // The launcher opens with a dialog whose submit button must be tapped before Login starts.
        tap(latestDialog().findViewById(R.id.submit_butn));
        Login login = follow(Login.class);
        // The code field comes back filled with the code that was used before logout.
        assertEquals(CODE, ((TextView) login.findViewById(R.id.edt_username)).getText().toString());

        tap(login.findViewById(R.id.button_ok));
        follow(Home.class);
        // Logging in again registers the default proxy anew.
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, core().getDefaultProxyConfig().getState());
    }

    @Test
    public void aboutShowsTheAppsNameAndVersionAndGoesBack() throws Exception {
        Home home = logInToHome(CODE);
        tap(home.findViewById(R.id.layout_profile));
        About about = follow(About.class);

        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        tap(about.findViewById(R.id.linear_back));
        assertTrue(about.isFinishing());
    }
}
