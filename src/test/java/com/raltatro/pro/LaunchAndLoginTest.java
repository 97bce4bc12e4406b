/*
 * Covers how the app gets from launch to a registered Home: a first login from the code, launches
 * with a stored account with and without an API domain, the login form's checks, provisioning
 * replies, the launcher's permission and network dialogs, and the password reveal. Tests start
 * from AppHost's login or launch and use waitFor where a result arrives in the background.
 */
package com.raltatro.pro;

import static host.AppHost.follow;
import static host.AppHost.latestDialog;
import static host.AppHost.tap;
import static host.AppHost.type;
import static host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.pro.provisioning.ProvisioningManager;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.ui.login.Login;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndLoginTest extends AppTestSupport {

    @Test
    public void newUserLogsInAndReachesHomeRegistered() throws Exception {
        Home home = logInToHome(CODE);

        assertNotNull(home);
        // The 14-character code is stored as the user 3000123 and the auth key ABCDEFG.
        assertEquals("3000123", prefs().getUsername());
        assertEquals("ABCDEFG", prefs().getAuthKey());
        // The API domain found from the domain list is the backend's host.
        assertEquals(System.getProperty("backend.url"), "https://" + prefs().getApiDomain() + "/");
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, core().getDefaultProxyConfig().getState());
        // The default proxy's identity joins the user to the SIP domain.
        assertEquals("sip:3000123@sip.localhost", core().getDefaultProxyConfig().getIdentity());
    }

    @Test
    public void storedAccountOpensHomeDirectly() throws Exception {
        prefs().setAccountNo("1");
        // With both an account number and an API domain stored, the launch skips Login and opens
        // Home.
        prefs().setApiDomain("localhost:1");
        AppHost.launch();
        AppHost.startServices();

        assertNotNull(follow(Home.class));
    }

    @Test
    public void storedAccountWithoutApiDomainFetchesItThenOpensHome() throws Exception {
        prefs().setAccountNo("1");
        AppHost.launch();
        AppHost.startServices();

        assertNotNull(follow(Home.class));
        // With no API domain stored, the launch fetches one before Home opens.
        assertEquals(System.getProperty("backend.url"), "https://" + prefs().getApiDomain() + "/");
    }

    @Test
    public void loginRejectsEmptyAndShortCodesAndWarnsOffline() throws Exception {
        Login login = AppHost.openLogin();
        EditText code = login.findViewById(R.id.edt_username);

        // A code of only blanks counts as empty.
        type(code, "   ");
        tap(login.findViewById(R.id.button_ok));
        assertEquals("Please enter username", code.getError().toString());

        // 13 characters is too short, while the 14-character CODE is accepted in the other tests.
        type(code, "3000123ABCDEF");
        tap(login.findViewById(R.id.button_ok));
        assertEquals("Min length should be provided", code.getError().toString());

        // A valid code while offline gives a toast instead of a login.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(code, CODE);
        tap(login.findViewById(R.id.button_ok));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("check your internet connection"));
    }

    @Test
    public void unknownServiceCodeShowsTheServersError() throws Exception {
        Home home = logInToHome(CODE);

        // Asks for the preset of service code 9999, and the toast shows the server's error text.
        new ProvisioningManager(home, "9999").fetchProvisionPreset();

        waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals("Unknown service code 9999"));
    }

    @Test
    public void tunnelWithoutAPortStopsTheSetupWithoutACrash() throws Exception {
        Home home = logInToHome(CODE);

        new ProvisioningManager(home, "3001").fetchProvisionPreset();

        // Polls until the reply's tunnel mode is stored, lets pending work run, then checks that
        // the account stayed registered.
        waitFor("the reply's settings", () -> "enable".equals(prefs().getTunnelMode()));
        AppHost.idle();
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, core().getDefaultProxyConfig().getState());
    }

    @Test
    public void failedDomainListLeavesLoginToTheStoredApiDomain() throws Exception {
        Login login = AppHost.openLogin();
        // Stores the backend's host as the API domain, then points the list path at a file the
        // server lacks so that the domain-list fetch fails. Login still succeeds, and the static
        // path is restored in finally.
        prefs().setApiDomain(System.getProperty("backend.url").replace("https://", "").replace("/", ""));
        String listPath = AppConfig.domainListPath;
        AppConfig.domainListPath = "missing.json";
        try {
            assertNotNull(AppHost.logIn(login, CODE));
        } finally {
            AppConfig.domainListPath = listPath;
        }
    }

    @Test
    public void deniedPermissionsLeadToTheSettingsDialog() throws Exception {
        LauncherActivity launcher = AppHost.launch();
        // Submitting the launcher's first dialog leads to the permission request, which is then
        // denied.
        tap(latestDialog().findViewById(R.id.submit_butn));

        AppHost.answerPermissions(launcher, false);

        // After the denial, the dialog shows again with its button labelled by the
        // settings_capital string.
        assertEquals(launcher.getString(R.string.settings_capital),
                ((Button) latestDialog().findViewById(R.id.submit_butn)).getText().toString());
    }

    @Test
    public void noNetworkAndNoAccountShowsErrorAndOkCloses() throws Exception {
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LauncherActivity launcher = AppHost.launch();

        // Offline with no stored account, the launcher shows the network error dialog, and OK
        // finishes it.
        assertEquals(launcher.getString(R.string.network_connection_error),
                ((TextView) latestDialog().findViewById(R.id.title)).getText().toString());
        tap(latestDialog().findViewById(R.id.ok_butn));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void passwordShowsOnlyWhileTheEyeIsPressed() throws Exception {
        Login login = AppHost.openLogin();
        EditText password = login.findViewById(R.id.edt_password);

        // Pressing the eye icon makes the field a visible password; lifting the finger restores
        // the text password input type.
        login.findViewById(R.id.image_passwordview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.image_passwordview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }
}
