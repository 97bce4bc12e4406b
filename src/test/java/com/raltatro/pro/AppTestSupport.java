package com.raltatro.pro;

import static host.AppHost.follow;
import static host.AppHost.latestDialog;
import static host.AppHost.tap;

import com.raltatro.pro.Libs.CoreManager;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.ui.login.Login;

import host.AppHost;

import org.junit.After;
import org.linphone.core.LinphoneCore;

/** Shared steps of the tests: a user logged in at Home, and the app's static state reset after each test. */
public abstract class AppTestSupport {
    /** An account code the stand-in backend knows: user 3000123, auth key ABCDEFG. */
    protected static final String CODE = "3000123ABCDEFG";

    protected static Home logInToHome(String code) throws Exception {
        LauncherActivity launcher = AppHost.launch();
        tap(latestDialog().findViewById(R.id.submit_butn));
        AppHost.answerPermissions(launcher, true);
        AppHost.startServices();
        return (Home) AppHost.logIn(follow(Login.class), code);
    }

    protected static SettingsStore prefs() {
        return new SettingsStore(AppHost.app());
    }

    protected static LinphoneCore core() {
        return CoreManager.getCore();
    }

    @After
    public final void resetApp() {
        AppHost.endProcess();
        LauncherActivity.callLogs.clear();
        Home.callLogList.clear();
        AppConfig.isBusy = false;
        AppConfig.retryCount = 0;
    }
}
