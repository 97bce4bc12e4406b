/*
 * Stand-in for the device: no Android system runs here, so Robolectric hosts the app in this JVM
 * from its real manifest and resources, against the stand-in backend (backend.BackendServer).
 * start() is the README's start command: it opens the app from its launcher as a new user would
 * (OK on the permission notice, the permissions granted), and with -Dcode=<account code> logs in;
 * it prints the screen it reached. The static methods are the user's and the system's part
 * (taps, typing, permission answers, starting what the app asks to start); the tests use them too.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;

import com.raltatro.pro.Libs.OdioLibService;
import com.raltatro.pro.R;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.ui.login.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public final class AppHost {
    private static ServiceController<OdioLibService> service;
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    /** Runs the app's AsyncTasks, one at a time as on a device, where endProcess can wait for them. */
    private static final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @Test
    public void start() throws Exception {
        Activity screen = openLogin();
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            screen = logIn((Login) screen, code);
        }
        String shown = screen.getClass().getSimpleName();
        if (screen instanceof com.raltatro.pro.ui.home.Home) {
            waitFor("balance", () -> com.raltatro.pro.support.AppConfig.balanceText.length() > 0);
            shown += " (SIP account " + com.raltatro.pro.Libs.CoreManager.getCore().getDefaultProxyConfig().getState()
                    + ", balance " + com.raltatro.pro.support.AppConfig.balanceText.getText() + ")";
        }
        System.out.println("Reached screen: " + shown);
    }

    /** Starts the backend, then the app from its launcher icon. */
    public static LauncherActivity launch() throws Exception {
        BackendServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return show(Robolectric.buildActivity(LauncherActivity.class));
    }

    private static <T extends Activity> T show(ActivityController<T> controller) {
        shown.add(controller.setup());
        return controller.get();
    }

    /** Pauses, stops and destroys the activities that have finished, as the system does. */
    public static void closeFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(shown)) {
            if (controller.get().isFinishing()) {
                shown.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        idle();
    }

    /** Opens the app as a new user: OK on the permission notice, permissions granted, on to Login. */
    public static Login openLogin() throws Exception {
        LauncherActivity launcher = launch();
        tap(latestDialog().findViewById(R.id.submit_butn));
        answerPermissions(launcher, true);
        startServices();
        return follow(Login.class);
    }

    /** Types the account code on the login screen, taps login and follows the app to Home. */
    public static Activity logIn(Login login, String code) {
        type(login.findViewById(R.id.edt_username), code);
        tap(login.findViewById(R.id.button_ok));
        return follow(com.raltatro.pro.ui.home.Home.class);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and the clock run, in 50 ms steps, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }

    public static void type(View field, String text) {
        ((EditText) field).setText(text);
        idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the app's last permission request as the user would: all granted, or all denied. */
    public static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        if (granted) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app()).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Starts the services the app has asked to start, as the system would. */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!OdioLibService.isRunning()) {
                service = Robolectric.buildService(OdioLibService.class, intent).create();
            }
        }
        idle();
    }

    /**
     * Ends the app's process: its activities are dropped and its service is stopped. Tasks and
     * requests still in flight are let come back first, so that none lands in the next test.
     */
    public static void endProcess() throws Exception {
        tasks.submit(() -> { }).get();
        waitFor("requests in flight", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("OkHttp http")));
        idle();
        shown.clear();
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Waits until the app starts an activity of the given type, then creates and shows it. */
    public static <T extends Activity> T follow(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent;
            while (started[0] == null && (intent = shadowOf(app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        return show(Robolectric.buildActivity(type, started[0]));
    }
}
