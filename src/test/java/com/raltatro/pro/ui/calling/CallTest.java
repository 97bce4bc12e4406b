/*
 * Drives the calling flow through the app's own screens under Robolectric, against the stubbed SIP
 * core. dial() types a number on Home and follows to CallingScreen, and connectedCall() also waits
 * for the answer. The tests then tap in-call buttons and read screen text, core state, the
 * call_log table and LauncherActivity.callLogs. The stub core reports later call states from work
 * posted on the main looper, so each such state is awaited rather than read at once.
 */
package com.raltatro.pro.ui.calling;

import static host.AppHost.app;
import static host.AppHost.follow;
import static host.AppHost.idle;
import static host.AppHost.tap;
import static host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.raltatro.pro.AppTestSupport;
import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.R;
import com.raltatro.pro.data.database.CallLogDatabase;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppTestSupport {
    /**
     * Ordered by digit value, so DIGIT_KEYS[d] is the key for digit d.
     */
    private static final int[] DIGIT_KEYS = {R.id.layout_digitZero, R.id.layout_digitOne, R.id.layout_digitTwo,
            R.id.layout_digitThree, R.id.layout_digitFour, R.id.layout_digitFive, R.id.layout_digitSix,
            R.id.layout_digitSeven, R.id.layout_digitEight, R.id.layout_digitNine};

    /** Dials the number on Home's keypad, taps call and follows the app to the call screen. */
    private static CallingScreen dial(Home home, String number) {
        for (char digit : number.toCharArray()) {
            // digit - '0' turns '4' into 4; any character other than 0 to 9 gives an index outside
            // the array and throws, so numbers must be digits only.
            tap(home.findViewById(DIGIT_KEYS[digit - '0']));
        }
        tap(home.findViewById(R.id.img_call_button));
        // The tap on the call button is expected to open CallingScreen, which follow returns for
        // the test to read.
        return follow(CallingScreen.class);
    }

    /** Waits in real time only, while the main looper runs but its clock stands still. */
    private static void awaitStill(BooleanSupplier condition) throws InterruptedException {
        // Each pass calls idle() and sleeps 10 ms, so the 20 s deadline allows at most about 2000
        // passes.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        // The condition is read once more, so a timeout ends as an assertion failure instead of a
        // quiet return.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(CallingScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static CallingScreen connectedCall(String number) throws Exception {
        CallingScreen screen = dial(logInToHome(CODE), number);
        // The stub core posts Connected 500 + 1500 = 2000 ms after it is invited.
        waitFor("answer", () -> "Connected".equals(text(screen, R.id.txtCallType)));
        return screen;
    }

    @Test
    public void outgoingCallRingsConnectsIsTimedAndLogged() throws Exception {
        Home home = logInToHome(CODE);
        CallingScreen screen = dial(home, "445550100");
        // Home is paused by hand, as when the call screen covers it, and resumed by hand before
        // its keys are used again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        assertEquals("445550100", text(screen, R.id.txtPhone));
        // the overhead delay for a 44 number: 120 s of the server's minute, 2000 ms
        awaitStill(() -> screen.timerDelayMillis == 2000);

        // The stub reports OutgoingRinging 500 ms after the invite, before the answer.
        waitFor("ringing", () -> "Ringing".equals(text(screen, R.id.txtCallType)));
        // taken while still ringing: the overhead delay starts later, when the streams run
        long beforeAnswer = System.currentTimeMillis();
        waitFor("answer", () -> "Connected".equals(text(screen, R.id.txtCallType)));
        assertTrue(screen.findViewById(R.id.imgDial).isEnabled());
        // The AdView stub answers every load with no fill, and the ad container is expected to
        // stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.container_google_ad).getVisibility());
        awaitStill(() -> !text(screen, R.id.tv_clock).isEmpty());
        // The clock only shows once the 2000 ms delay has run, so at least that much wall time has
        // passed since before the answer.
        assertTrue(System.currentTimeMillis() - beforeAnswer >= 2000);
        waitFor("clock", () -> "00:03".equals(text(screen, R.id.tv_clock)));

        tap(screen.findViewById(R.id.imgHangUp));
        // The stub removes a terminated call from its list at once, so the count is 0 right after
        // the tap.
        assertEquals(0, core().getCallsNb());
        assertTrue(screen.isFinishing());
        AppHost.closeFinished();

        // The first row is expected to be the call just ended, with the clock's last value, 00:03,
        // as its duration.
        Cursor row = new CallLogDatabase(app()).queryRecentCalls();
        assertTrue(row.moveToFirst());
        assertEquals("445550100", row.getString(row.getColumnIndexOrThrow("phonenumber")));
        assertEquals("00:03", row.getString(row.getColumnIndexOrThrow("duration")));
        row.close();
        assertEquals("00:03", LauncherActivity.callLogs.get(0).duration);
        assertEquals(Home.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Home, single in its task, comes back to the front, and its keys type the next number
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        tap(home.findViewById(R.id.layout_digitOne));
        // One tap giving exactly "1" shows the number field was left empty after the call.
        assertEquals("1", ((EditText) home.findViewById(R.id.edt_dailNumber)).getText().toString());
    }

    @Test
    public void inCallButtonsMuteSpeakerHoldKeypadAndBluetooth() throws Exception {
        CallingScreen screen = connectedCall("15550100");

        tap(screen.findViewById(R.id.imgMute));
        // Each tap flips the core's microphone state, so two taps restore it; the speaker works
        // the same way.
        assertTrue(core().isMicMuted());
        tap(screen.findViewById(R.id.imgMute));
        assertFalse(core().isMicMuted());

        tap(screen.findViewById(R.id.imgSpeaker));
        assertTrue(core().isSpeakerEnabled());
        tap(screen.findViewById(R.id.imgSpeaker));
        assertFalse(core().isSpeakerEnabled());

        tap(screen.findViewById(R.id.imgPause));
        assertEquals("Paused", text(screen, R.id.txtCallType));
        assertEquals(LinphoneCall.State.Paused, core().getCalls()[0].getState());
        // The second tap resumes: the stub goes from Resuming to StreamsRunning, which the screen
        // is expected to label Connected.
        tap(screen.findViewById(R.id.imgPause));
        assertEquals("Connected", text(screen, R.id.txtCallType));

        tap(screen.findViewById(R.id.imgDial));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.numpad).getVisibility());
        tap(screen.findViewById(R.id.image_numpad_close));
        assertEquals(View.GONE, screen.findViewById(R.id.numpad).getVisibility());

        tap(screen.findViewById(R.id.imgBluetooth));
        // With no Bluetooth device available, the button is expected to answer with this toast.
        assertEquals("No bluetooth device", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void keypadSlidesInAndOutWhenAnimationsAreOn() throws Exception {
        Home home = logInToHome(CODE);
        // The preference is set before dialling, so the call screen slides the keypad in and out.
        AccountManager.getInstance().getPreferences().setBool("app", "animations", true);
        CallingScreen screen = dial(home, "15550100");
        View numpad = screen.findViewById(R.id.numpad);

        tap(screen.findViewById(R.id.imgDial));
        waitFor("slid in", () -> numpad.getVisibility() == View.VISIBLE);
        tap(screen.findViewById(R.id.imgDial));
        waitFor("slid out", () -> numpad.getVisibility() == View.GONE);
    }

    @Test
    public void proximityTurnsTheDisplayOffOnlyWhileNear() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        connectedCall("15550100");
        // The test takes the newest wake lock as the one the call screen made for turning the
        // display off.
        PowerManager.WakeLock displayOff = ShadowPowerManager.getLatestWakeLock();

        // A reading of 5 equals the maximum range, which counts as far, so the lock is released.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertFalse(displayOff.isHeld());
        // A reading of 0, below the range, counts as near, and the lock is held.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertTrue(displayOff.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertFalse(displayOff.isHeld());
    }

    @Test
    public void supportCallIsLoggedUnderTheSupportName() throws Exception {
        // 111 is expected to be logged under a support name, with an image from the app's own
        // resources.
        CallingScreen screen = connectedCall("111");

        tap(screen.findViewById(R.id.imgHangUp));
        AppHost.closeFinished();

        assertEquals("VoxLine Support", LauncherActivity.callLogs.get(0).name);
        assertTrue(LauncherActivity.callLogs.get(0).image.startsWith("android.resource://com.raltatro.pro/"));
    }

    @Test
    public void callButtonAnswersAPendingIncomingCall() throws Exception {
        Home home = logInToHome(CODE);
        core().receiveCall("sip:445550199@sip.localhost");

        // The button is expected to answer the pending call; the stub's acceptCall sets Connected
        // and then StreamsRunning in the same call, so the state can be checked right after the
        // tap.
        tap(home.findViewById(R.id.img_call_button));

        assertEquals(1, core().getCallsNb());
        assertEquals(LinphoneCall.State.StreamsRunning, core().getCalls()[0].getState());
    }

    @Test
    public void callLogKeepsAtMostFiftyCallsDroppingTheOldest() throws Exception {
        CallLogDatabase db = new CallLogDatabase(app());
        for (int i = 1; i <= 50; i++) {
            ContentValues row = new ContentValues();
            row.put("phonenumber", "4455501" + i);
            row.put("datetime", Long.toString(System.currentTimeMillis()));
            db.getWritableDatabase().insert("call_log", null, row);
        }
        db.close();
        CallingScreen screen = connectedCall("15550100");

        tap(screen.findViewById(R.id.imgHangUp));
        AppHost.closeFinished();

        // With a 51st call added, the count is expected to stay at 50 or below.
        int count = new CallLogDatabase(app()).getCallCount();
        assertTrue(count <= 50);
        Cursor oldest = new CallLogDatabase(app()).getReadableDatabase().rawQuery("SELECT MIN(calllog_id) FROM call_log", null);
        oldest.moveToFirst();
        // The test takes id 1 as the oldest row inserted above; a smallest id above 1 means that
        // row was dropped.
        assertTrue(oldest.getInt(0) > 1);
        oldest.close();
        assertEquals(count, LauncherActivity.callLogs.size());
        assertEquals("15550100", LauncherActivity.callLogs.get(0).phoneNumber);
    }
}
