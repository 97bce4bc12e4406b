package com.raltatro.pro;

import com.raltatro.pro.Libs.CoreManager;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;

import host.AppHost;

import org.junit.After;
import org.linphone.core.LinphoneCore;

/** Shared steps of the tests: a user logged in at Home, its refresh on start done, and the app's static state reset after each test. */
public abstract class AppTestSupport {
    /** An account code the stand-in backend knows: user 3000123, auth key ABCDEFG. */
    protected static final String CODE = "3000123ABCDEFG";

    protected static Home logInToHome(String code) throws Exception {
        Home home = (Home) AppHost.logIn(AppHost.openLogin(), code);
        // launchStatus stays true while the refresh on start runs. Waiting for false keeps that
        // refresh from racing the test's own steps.
        AppHost.waitFor("the refresh on start", () -> !prefs().prefs.getBoolean("launchStatus", false));
        return home;
    }

    protected static SettingsStore prefs() {
        return new SettingsStore(AppHost.app());
    }

    protected static LinphoneCore core() {
        return CoreManager.getCore();
    }

    @After
    public final void resetApp() throws Exception {
        // The lists and AppConfig fields below are static and outlive the process. Without these
        // resets they leak into the next test.
        AppHost.endProcess();
        LauncherActivity.callLogs.clear();
        Home.callLogList.clear();
        AppConfig.calledFromDialer = false;
        AppConfig.cursorIndex = 0;
    }
}
