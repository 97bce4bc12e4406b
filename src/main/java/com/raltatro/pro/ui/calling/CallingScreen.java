/*
 * Runs the in-call screen for a SIP call held by the core from CoreManager. It fills in the
 * callee's name, number and avatar from the intent extras or from Home.callLogList, and picks
 * Bluetooth, speaker or earpiece audio. It wires the hang-up, mute, keypad, speaker, hold and
 * Bluetooth buttons to the core. A core listener is added in onResume and removed in onPause; it
 * turns call-state changes into status text, toasts and the chronometer, and finishes the activity
 * once the core reports zero calls. The proximity sensor switches a screen-off wake lock, and an
 * optional HTTP request sets the delay of a timer task started when media flows. On destroy the
 * call is written to the call_log table and prepended to LauncherActivity.callLogs, and Home is
 * started.
 */
package com.raltatro.pro.ui.calling;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.raltatro.pro.R;
import com.raltatro.pro.Libs.AccountManager;
import com.raltatro.pro.Libs.BluetoothHeadsetManager;
import com.raltatro.pro.Libs.CoreManager;
import com.raltatro.pro.Libs.OdioLibService;
import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.data.database.CallLogDatabase;
import com.raltatro.pro.dialer.DialerFragment;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.support.BugReporter;
import com.raltatro.pro.support.FormatUtils;
import com.raltatro.pro.support.NetworkChecker;
import com.raltatro.pro.support.SettingsStore;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;
import com.raltatro.pro.utils.FontText;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.Reason;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Acts as its own proximity SensorEventListener. The View.OnClickListener method is empty because
 * every button gets its own anonymous listener in onCreate.
 */
public class CallingScreen extends FragmentActivity implements SensorEventListener,View.OnClickListener {

    /**
     * Set in onCreate and again in onResume, and cleared in onDestroy, so getInstance and
     * isRunning report whether a calling screen currently exists.
     */
    private static CallingScreen instance;
    public Handler handler = new Handler();
    /**
     * This class only cancels this runnable, in onPause and onDestroy, and then sets it to null;
     * nothing shown here posts it.
     */
    public Runnable pendingRunnable;
    /**
     * Static chronometer that showCallTimer looks up and starts. onDestroy sets it to null only
     * when it writes a call-log row.
     */
    public static Chronometer callTimer;
    /**
     * Mirrors the chosen audio route. The startup routing, the speaker and Bluetooth buttons and
     * refreshInCallActions all read or write it, so it must stay in step with the button images.
     */
    public boolean speakerOn = false;
    CallLogDatabase callLogDb;
    ImageView hangUpButton, speakerButton, dialButton, muteButton, bluetoothButton, pauseButton, profileImage, numpadCloseButton;
    TextView txtName, callTypeText, txtPhone;
    RelativeLayout numpadLayout;
    DecimalFormat twoDigitFormat;
    Calendar callStartTime;
    int resultCode;
    long elapsedMillis, lastTickMillis;
    String imageUrl;
    private boolean muted = false;
    private boolean videoCallPaused = false;
    private boolean pendingEnd = false;
    private boolean pendingStart = false;
    boolean bluetoothActive = false;
    /**
     * True when the resource flag disables animations or the "animations" preference is not true.
     * When it is true, the numpad is shown and hidden by changing visibility, without the slide
     * animations.
     */
    boolean animationsDisabled;
    String displayName = "";
    /**
     * Raw number or SIP URI from the intent or the matched log entry. onCreate derives
     * normalizedNumber and the txtPhone text from it.
     */
    String phoneNumber = "";
    private List<String> pendingNumbers = new ArrayList<>();
    String pendingDisplayName = "";
    String pendingImageUrl = "";
    /**
     * These values are filled during onCreate and are the columns of the call_log row and the
     * CallLogEntry built in onDestroy.
     */
    String fullName = "", shortName = "", normalizedNumber = "", durationText = "", timestampText = "", pendingPhone = "";
    /////Overhead timer
    FontText clockText;
    Animation slideOutAnimation;
    private Animation slideInAnimation;
    private LinphoneCoreListenerBase coreListener;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Default wake-lock level for the screen-off lock; the reflective lookup in onCreate may
     * overwrite it before the lock is created.
     */
    private int proximityWakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    /**
     * Delay in milliseconds before CallDurationTask runs after streams start. It is 1000 until a
     * response from fetchTimerDelay replaces it. A response that arrives after the task is
     * scheduled affects only a later schedule.
     */
    long timerDelayMillis;
    /**
     * Counts failed requests across recursive fetchTimerDelay calls. With up to 3 retries, one
     * call makes at most 4 requests.
     */
    private int requestRetries;
    private AdView adView;
    private final String TAG = CallingScreen.class.getSimpleName();

    /**
     * Recreated on each StreamsRunning state, because a cancelled java.util.Timer rejects any new
     * schedule. onDestroy cancels it and sets it to null.
     */
    Timer refreshTimer = new Timer();

    /**
     * Returns null before onCreate runs and after onDestroy.
     */
    public static CallingScreen getInstance() {
        return instance;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * A null call counts as no video. Otherwise the answer comes from the call's current
     * parameters.
     */
    public static boolean isVideoEnabled(LinphoneCall call) {
        if (call != null) {
            return call.getCurrentParamsCopy().getVideoEnabled();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any view setup, so other code can reach this activity while the layout
        // is still being built.
        instance = this;

        // Applied before the layout is inflated.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_calling_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }

        callTypeText = findViewById(R.id.txtCallType);
        txtName = findViewById(R.id.txtName);
        txtPhone = findViewById(R.id.txtPhone);
        profileImage = findViewById(R.id.imgProfile);
        hangUpButton = findViewById(R.id.imgHangUp);
        speakerButton = findViewById(R.id.imgSpeaker);
        dialButton = findViewById(R.id.imgDial);
        // The keypad button stays disabled until the StreamsRunning state enables it, together
        // with mute and pause.
        dialButton.setEnabled(false);
        muteButton = findViewById(R.id.imgMute);
        bluetoothButton = findViewById(R.id.imgBluetooth);
        pauseButton = findViewById(R.id.imgPause);
        numpadCloseButton = findViewById(R.id.image_numpad_close);
        numpadLayout = findViewById(R.id.numpad);
        adView = findViewById(R.id.container_google_ad);
        // The one-second default holds when the remote delay setting is off or its request fails.
        timerDelayMillis = 1000;
        requestRetries = 0;

        clockText = findViewById(R.id.tv_clock);
        twoDigitFormat = new DecimalFormat("00");

        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads as soon as the screen opens; the listener hides it once the call reaches
        // StreamsRunning.
        adView.loadAd(adRequest);


        // The ad listener is given this activity so it can act on the screen.
        adView.setAdListener(new CallingAdListener(this));



        try {
            // The screen-off wake-lock level is looked up by reflection; if the lookup throws, the
            // default set in the field declaration is used.
            Class<PowerManager> proximityClass = PowerManager.class;
            Field screenOffWakeLockField = proximityClass.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            proximityWakeLockFlag = screenOffWakeLockField.getInt(null);
        } catch (Throwable ignore) {
            // Ignore
        }

        numpadCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numpadLayout.setVisibility(View.GONE);
                dialButton.setBackgroundResource(R.drawable.dial_normal);
            }
        });

        // The wake lock is created here but never acquired here. onSensorChanged acquires and
        // releases it, and onPause and onDestroy release it if it is held.
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) CallingScreen.this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(proximityWakeLockFlag, getLocalClassName());


        // The preference default is false, so animations stay off unless "animations" is stored as
        // true and the resource flag is false.
        animationsDisabled = getApplicationContext().getResources().getBoolean(R.bool.disable_animations) || !AccountManager.getInstance().getPreferences().getBool("app", "animations", false);

        // The numpad's slide-in and slide-out animations are loaded only when animations are on.
        if (!animationsDisabled) {
            slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
            slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);

        }


        // While a login is pending, the soft keyboard tied to AppConfig.searchInput's window is
        // dismissed so it does not cover this screen.
        if (AppConfig.loginPending) {

            IBinder binder = AppConfig.searchInput.getWindowToken();
            Log.e("TAG ", "KeyBoard hiding");
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

            // Hide the keyboard from showing when the activity loads.
            inputMethodManager.hideSoftInputFromWindow(binder, 0);



        }

        // Captured once at creation. It supplies both the stored timestamp and the
        // "HH:mm"/"Yesterday"/"N days ago" label built in onDestroy.
        callStartTime = Calendar.getInstance();
        timestampText = "" + callStartTime.getTimeInMillis();

        try {
            Bundle extras = getIntent().getExtras();
            // While AppConfig.calledFromDialer is set, the intent carries only a number, and the
            // name and avatar are looked up in Home.callLogList; the flag is cleared so the lookup
            // runs once.
            if (!AppConfig.calledFromDialer) {
                displayName = extras.getString("NameofCalling");
                phoneNumber = extras.getString("PhoneNumberofCalling");
                // get sender avatar url from intent
                imageUrl = extras.getString("imageurl");

                // A name equal to the number is dropped, so the number is not shown twice; the
                // later check then hides txtName.
                if (displayName.equals(phoneNumber)) {
                    displayName = "";
                }
            } else {
                AppConfig.calledFromDialer = false;

                phoneNumber = extras.getString("PhoneNumberofCalling");
                Log.e("phonenumberofCalling", "" + phoneNumber);
                // Whitespace is removed and a "+" is prefixed, so "44 20 7946" becomes
                // "+44207946". Log entries are normalized the same way before comparison.
                String searchNumber = phoneNumber.replaceAll("\\s", "");
                try {

                    // For an empty number, charAt(0) throws; the exception is caught and
                    // searchNumber stays empty, which matches no entry because empty log numbers
                    // are skipped.
                    if (searchNumber.charAt(0) != '+') {
                        searchNumber = "+" + searchNumber;
                    }

                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // The loop does not stop at a match, so when several entries share a number, the
                // last matching entry's name, number and image win.
                for (int i = 0; i < Home.callLogList.size(); i++) {

                    String dbPhone = Home.callLogList.get(i).phoneNumber.replaceAll("\\s", "");

                    if (dbPhone.length() > 0) {
                        if (dbPhone.charAt(0) != '+') {
                            dbPhone = "+" + dbPhone;
                        }
                        if (dbPhone.equalsIgnoreCase(searchNumber)) {

                            displayName = Home.callLogList.get(i).name;
                            phoneNumber = Home.callLogList.get(i).phoneNumber;

                            try {
                                // A null image makes toString throw, which leaves imageUrl empty
                                // so the default avatar is shown.
                                imageUrl = Home.callLogList.get(i).image.toString();
                            } catch (Exception e) {
                                imageUrl = "";
                            }
                        }
                    }

                }
            }
            // The speaker state is read from the core before routing. It decides the route only
            // when no Bluetooth device is available.
            speakerOn = CoreManager.getCore().isSpeakerEnabled();

            // An available Bluetooth headset takes priority: it is connected and the speaker flag
            // is cleared, whatever the core reported.
            if (BluetoothHeadsetManager.getInstance().isDeviceAvailable()) {
                BluetoothHeadsetManager.getInstance().connect();
                bluetoothActive = true;
                speakerOn = false;
                bluetoothButton.setImageResource(R.drawable.bluetooth_on);
                speakerButton.setImageResource(R.drawable.speaker_normal);
            } else if (!speakerOn) {
                CoreManager.getAudioRouter().setSpeakerRoute(false);
                bluetoothActive = false;
                speakerOn = false;
                bluetoothButton.setImageResource(R.drawable.bluetooth);
                speakerButton.setImageResource(R.drawable.speaker_normal);
            } else {
                CoreManager.getAudioRouter().setSpeakerRoute(true);
                bluetoothActive = false;
                speakerOn = true;
                bluetoothButton.setImageResource(R.drawable.bluetooth);
                speakerButton.setImageResource(R.drawable.speaker_on);
            }
        } catch (NullPointerException e) {

        }

        // An empty or blank URL shows the bundled avatar; otherwise Picasso loads the image into
        // the view asynchronously.
        if (imageUrl == null || imageUrl.trim().length() <= 0) {
            profileImage.setImageResource(R.drawable.calling_avatar);
        } else {
            Picasso.with(getApplicationContext())
                    .load(imageUrl)
                    .into(profileImage);
        }

        // The literal "null" is treated like a missing name, since a null value may have been
        // turned into text upstream.
        if (displayName == null || displayName.equals("") || displayName.equals("null")) {
            txtName.setVisibility(View.GONE);
        } else {
            txtName.setText(displayName);
        }

        // If phoneNumber is a SIP URI, show only its user part
        if (phoneNumber == null || phoneNumber.equals("null") || phoneNumber.equals("")) {
            txtPhone.setVisibility(View.GONE);
        } else if (phoneNumber.contains("sip:")) {

            // Takes the user part of a SIP URI: "sip:1001@host" splits at "@" into "sip:1001",
            // then at ":" into "1001".
            String userPart = phoneNumber.split("@")[0].split(":")[1];
            txtPhone.setText(userPart);
            normalizedNumber = txtPhone.getText().toString();
            try {
                // Keeps only digits and "+", so "+1 (555) 01" becomes "+155501". This normalized
                // value keys the call-log row.
                normalizedNumber = normalizedNumber.trim().replaceAll("[^0-9+]", "");
            } catch (Exception e) {

            }
        } else {
            txtPhone.setText(phoneNumber);
            normalizedNumber = txtPhone.getText().toString();
            try {
                normalizedNumber = normalizedNumber.trim().replaceAll("[^0-9+]", "");
            } catch (Exception e) {

            }
        }

        // Names longer than 25 characters keep their first 24 characters plus "...". A
        // 30-character name becomes 27 characters, while a 25-character name is kept whole.
        fullName = displayName;
        try {
            if (fullName.length() > 25) {
                shortName = fullName.substring(0, 24) + "...";
            } else {
                shortName = fullName;
            }
        } catch (NullPointerException e) {

        }

        /////Overhead timer
        SettingsStore settingsStore = new SettingsStore(getApplicationContext());
        // fetchTimerDelay reads the dialed digits from txtPhone, so it has to run after txtPhone's
        // text is set above.
        if (settingsStore.getOverHeadStatus()) {

            if (settingsStore.getOverHeadDomain() != null && !settingsStore.getOverHeadDomain().trim().isEmpty()) {
                fetchTimerDelay();
            }

        }

        try {
            hangUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears the dialer's input field when the dialer is shown, so the number does
                    // not remain after the call.
                    if (AppConfig.dialerShown) {
                        AppConfig.inputField.setText("");
                    }
                    if (bluetoothActive) {
                        bluetoothActive = false;
                        BluetoothHeadsetManager.getInstance().disconnect();

                        Toast.makeText(CallingScreen.this, "Bluetooth Disconnected", Toast.LENGTH_SHORT).show();
                    }

                    // Ends the current call if there is one, else the conference, else every call.
                    // The screen itself closes later, when the listener sees zero calls.
                    LinphoneCore lc = CoreManager.getCore();
                    LinphoneCall currentCall = lc.getCurrentCall();
                    if (currentCall != null) {
                        lc.terminateCall(currentCall);
                    } else if (lc.isInConference()) {
                        lc.terminateConference();
                    } else {
                        lc.terminateAllCalls();
                    }

                }
            });

            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinphoneCore lc = CoreManager.getCore();
                    // The mute state is kept only in this field and pushed to the core. It is not
                    // read back from the core, so both must change together.
                    muted = !muted;
                    lc.muteMic(muted);
                    if (muted) {
                        muteButton.setBackgroundResource(R.drawable.mute_on);
                    } else {
                        muteButton.setBackgroundResource(R.drawable.mute_normal);
                    }

                }
            });


            dialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping toggles the keypad: a visible keypad is hidden through hideNumpad,
                    // and a hidden one slides in or appears at once.
                    if (numpadLayout != null) {
                        if (numpadLayout.getVisibility() == View.VISIBLE) {
                            hideNumpad();
                        } else {
                            dialButton.setBackgroundResource(R.drawable.dial_on);

                            if (animationsDisabled) {
                                numpadLayout.setVisibility(View.VISIBLE);
                            } else {
                                Animation animation = slideInAnimation;
                                // The slide-in animation object is shared, so setting a new
                                // listener replaces the one set on any earlier tap.
                                animation.setAnimationListener(new NumpadAnimationListener(CallingScreen.this));
                                numpadLayout.startAnimation(animation);
                            }
                        }
                    }
                }
            });

            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the speaker on routes audio and also enables the core speaker.
                    // Turning it off only changes the route back to the earpiece.
                    speakerOn = !speakerOn;

                    if (speakerOn) {
                        CoreManager.getAudioRouter().setSpeakerRoute(true);
                        speakerButton.setImageResource(R.drawable.speaker_on);

                        CoreManager.getCore().enableSpeaker(speakerOn);
                    } else {
                        Log.d("Toggle speaker off, routing back to earpiece");
                        CoreManager.getAudioRouter().setSpeakerRoute(false);
                        speakerButton.setImageResource(R.drawable.speaker_normal);
                    }
                }
            });

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinphoneCore lc = CoreManager.getCore();
                    // Does nothing when the core is missing or has no calls, so getCalls()[0]
                    // below always has an element.
                    if (lc == null || lc.getCallsNb() <= 0) {
                        return;
                    }

                    // Only the first call in the core's list is paused or resumed, even when
                    // several calls exist.
                    LinphoneCall call = lc.getCalls()[0];
                    LinphoneCore core = CoreManager.getCore();

                    if (call != null) {
                        boolean isOngoing = false;
                        LinphoneCall ongoingCall = call;
                        if (ongoingCall != null) {
                            LinphoneCall.State cstate = ongoingCall.getState();
                            // These states count as an active call that can be put on hold. Any
                            // other state falls through to the resume check.
                            if (cstate == LinphoneCall.State.Connected || cstate == LinphoneCall.State.CallUpdating || cstate == LinphoneCall.State.CallUpdatedByRemote || cstate == LinphoneCall.State.StreamsRunning || cstate == LinphoneCall.State.Resuming) {
                                isOngoing = true;
                            }
                        }
                        if (isOngoing) {
                            // A call in a conference is taken out of it instead of being paused.
                            // The conference is left entirely once one or fewer participants
                            // remain.
                            if (call.isInConference()) {
                                core.removeFromConference(call);
                                if (core.getConferenceSize() <= 1) {
                                    core.leaveConference();
                                }
                            } else {
                                core.pauseCall(call);
                                // Records that a video call was paused, so resuming can clear the
                                // flag; onSaveInstanceState also stores it.
                                if (isVideoEnabled(CoreManager.getCore().getCurrentCall()))
                                    videoCallPaused = true;
                                pauseButton.setBackgroundResource(R.drawable.pause_normal);
                            }
                            return;
                        }
                    }
                    // Resumes only a call in the Paused state; a call paused by the remote side is
                    // left as it is.
                    if (call != null) {
                        if (call.getState() == LinphoneCall.State.Paused) {
                            core.resumeCall(call);
                            if (videoCallPaused) videoCallPaused = false;
                            pauseButton.setBackgroundResource(R.drawable.pause_on);
                        }
                    }
                }
            });

            bluetoothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a device available, the button connects when not connected. When
                    // connected, it switches audio to the speaker and clears bluetoothActive,
                    // without calling disconnect here.
                    if (BluetoothHeadsetManager.getInstance().isDeviceAvailable()) {
                        if (!BluetoothHeadsetManager.getInstance().isConnected()) {
                            BluetoothHeadsetManager.getInstance().connect();
                            bluetoothActive = true;
                            speakerOn = false;
                            bluetoothButton.setImageResource(R.drawable.bluetooth_on);
                            speakerButton.setImageResource(R.drawable.speaker_normal);
                            Toast.makeText(CallingScreen.this, "Bluetooth connected", Toast.LENGTH_SHORT).show();
                        } else {
                            CoreManager.getAudioRouter().setSpeakerRoute(true);
                            bluetoothActive = false;
                            speakerOn = true;
                            bluetoothButton.setImageResource(R.drawable.bluetooth);
                            speakerButton.setImageResource(R.drawable.speaker_on);
                            Toast.makeText(CallingScreen.this, "Bluetooth disconnected", Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        Toast.makeText(CallingScreen.this, "No bluetooth device", Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // The listener is only built here. onResume adds it to the core and onPause removes
            // it, so call states are handled only while the screen is in the foreground.
            coreListener = new LinphoneCoreListenerBase() {
                public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {

                    if (state == LinphoneCall.State.CallEnd) {
                        // A call that ends because the callee declined shows a toast before the
                        // common refresh below.
                        if (call.getErrorInfo().getReason() == Reason.Declined) {
                            Toast.makeText(CallingScreen.this, "Call declined", Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (state == LinphoneCall.State.OutgoingEarlyMedia) {
                        callTypeText.setText("Dialing..");
                        pauseButton.setAlpha(0.3f);
                    }

                    // Incoming-call events return at once and skip the refresh and the zero-call
                    // check that follow.
                    if (state == LinphoneCall.State.IncomingReceived) {
                        return;
                    }
                    if (state == LinphoneCall.State.Paused || state == LinphoneCall.State.PausedByRemote || state == LinphoneCall.State.Pausing) {
                        callTypeText.setText("Paused");
                    }
                    if (state == LinphoneCall.State.OutgoingRinging) {
                        callTypeText.setText("Ringing");
                    }
                    if (state == LinphoneCall.State.Resuming) {
                        callTypeText.setText("Resuming");
                    }
                    // Once media streams run, the ad is hidden, the delayed task is rescheduled,
                    // and the in-call buttons become usable.
                    if (state == LinphoneCall.State.StreamsRunning) {

                        callTypeText.setText("Connected");

                        if (adView != null) {
                            adView.setVisibility(View.GONE);
                        } else {
                            adView = findViewById(R.id.container_google_ad);
                            adView.setVisibility(View.GONE);
                        }

                        ////Overhead timer
                        try {
                            // The old timer is cancelled and replaced, so a repeated
                            // StreamsRunning, for example after a resume, does not leave two
                            // pending tasks.
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                                refreshTimer = null;
                                refreshTimer = new Timer();
                            }

                            // CallDurationTask runs once, timerDelayMillis after the streams
                            // start: 1000 ms by default, or the delay fetched from the server.
                            refreshTimer.schedule(new CallDurationTask(CallingScreen.this), timerDelayMillis);

                        } catch (Exception e) {

                        }

                        muteButton.setEnabled(true);
                        pauseButton.setEnabled(true);
                        dialButton.setEnabled(true);

                        refreshInCallActions();
                    } else if (state == LinphoneCall.State.Error) {
                        if (call.getErrorInfo().getReason() == Reason.Declined) {
                            Toast.makeText(CallingScreen.this, "Call declined", Toast.LENGTH_SHORT).show();
                        } else if (call.getErrorInfo().getReason() == Reason.NotFound) {
                            Toast.makeText(CallingScreen.this, "User not found", Toast.LENGTH_SHORT).show();
                        } else if (call.getErrorInfo().getReason() == Reason.Media) {
                            Toast.makeText(CallingScreen.this, "Incompatible media", Toast.LENGTH_SHORT).show();
                        } else if (call.getErrorInfo().getReason() == Reason.Busy) {
                            Toast.makeText(CallingScreen.this, "User busy", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Runs for every non-incoming state, including StreamsRunning, which has
                    // already refreshed once above.
                    refreshInCallActions();

                    refreshCallState();
                    // refreshCallState has already called returnToCaller when no calls remain;
                    // this check also stops the handler there.
                    if (CoreManager.getCore().getCallsNb() == 0) {
                        finish();
                        return;
                    }
                }

                public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
                }
            };
        } catch (NullPointerException n) {
            n.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the core's speaker and mic state and the video-pause flag. The shown onCreate
        // does not read them back.
        LinphoneCore lc = CoreManager.getCore();
        outState.putBoolean("Speaker", lc.isSpeakerEnabled());
        outState.putBoolean("Mic", lc.isMicMuted());
        outState.putBoolean("VideoCallPaused", videoCallPaused);
        super.onSaveInstanceState(outState);
    }

    /**
     * Redraws the speaker, Bluetooth, mute and hold buttons from the fields and the core. It is
     * called after each handled call-state change.
     */
    public void refreshInCallActions() {

        try {
            if (speakerOn) {

                speakerButton.setImageResource(R.drawable.speaker_on);
                bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
            } else {
                speakerButton.setImageResource(R.drawable.speaker_normal);

                if (BluetoothHeadsetManager.getInstance().isConnected()) {
                    bluetoothButton.setBackgroundResource(R.drawable.bluetooth_on);
                    Log.e("refreshInCallActions CallAvtivity if inside else ", "bluetooth on");

                } else {
                    Log.e("refreshInCallActions CallAvtivity else of if inside else ", "bluetooth off");
                    bluetoothButton.setBackgroundResource(R.drawable.bluetooth);
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException from the Bluetooth manager leaves the speaker and Bluetooth
            // images as they were and only logs.
            Log.e("Bluetooth: Audio routes menu disabled on tablets for now (4)");
        }

        if (muted) {
            muteButton.setBackgroundResource(R.drawable.mute_on);
        } else {
            muteButton.setBackgroundResource(R.drawable.mute_normal);
        }

        LinphoneCore lc = CoreManager.getCore();
        int nbCall = lc.getCallsNb();
        // With more than one call, the hold button is left unchanged, because one image cannot
        // describe several calls.
        if (nbCall > 1) {
            return;
        }

        // Counts calls whose state is Paused; exactly one such call selects the "pause_on" image,
        // and any other count selects "pause_normal".
        int callPausedByRemote = BugReporter.filterCallsByState(CoreManager.getCore(), Arrays.asList(LinphoneCall.State.Paused)).size();
        if (callPausedByRemote == 1) {
            pauseButton.setBackgroundResource(R.drawable.pause_on);
        } else {
            pauseButton.setBackgroundResource(R.drawable.pause_normal);
        }
    }

    /**
     * Does nothing unless the keypad exists and is visible. The dial button image is reset at
     * once, while the keypad itself disappears after the slide-out ends.
     */
    void hideNumpad() {
        if (numpadLayout != null && numpadLayout.getVisibility() == View.VISIBLE) {
            dialButton.setBackgroundResource(R.drawable.dial_normal);

            if (animationsDisabled) {
                numpadLayout.setVisibility(View.GONE);
            } else {
                Animation animation = slideOutAnimation;
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        numpadLayout.setVisibility(View.GONE);
                        // The listener removes itself because the slide-out animation object is
                        // shared between all hide calls.
                        animation.setAnimationListener(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                numpadLayout.startAnimation(animation);
            }
        }
    }

    /**
     * Returns RESULT_FIRST_USER with "Transfer" set to false to the activity that started this
     * screen, then finishes.
     */
    private void returnToCaller() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Transfer", false);
        setResult(RESULT_FIRST_USER, returnIntent);
        finish();
    }

    /**
     * Re-registers the proximity sensor and the core listener, then redraws the call state so
     * changes made while paused are picked up.
     */
    public void onResume() {
        instance = this;
        super.onResume();

        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        try {
            LinphoneCore core = CoreManager.getCore();
            if (core != null) {
                // Must stay paired with removeListener in onPause; adding without removing would
                // deliver each state change to more than one listener.
                core.addListener(coreListener);
                refreshCallState();
            }
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }

    /**
     * Detaches the core listener and sensor. It also releases the wake lock so the display can
     * come back on while the screen is hidden.
     */
    public void onPause() {
        super.onPause();

        try {
            LinphoneCore core = CoreManager.getCore();
            if (core != null) {
                core.removeListener(coreListener);
            }
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }

        sensorManager.unregisterListener(this);
        // The display comes back on while the screen is away; the sensor's next "near" after
        // onResume turns it off again.
        if (wakeLock.isHeld()) wakeLock.release();
        // Removes a pending callback so it cannot run after the screen has left the foreground.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = null;

    }

    /**
     * The proximity listener is unregistered again, and the dialer's input and stored "pos" value
     * are reset when the dialer is shown.
     */
    public void onStop() {
        super.onStop();

        sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));

        if (AppConfig.dialerShown) {
            AppConfig.inputField.setText("");
            // Stores the dialer preference "pos" as "0" when the call screen stops.
            DialerFragment.savePreference("pos", "0", this);
        }

    }

    /**
     * Releases the wake lock, cancels the timer, then records the call and opens Home.
     */
    @Override
    public void onDestroy() {
        Log.e("On Destroy Calling", "");
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Any exception inside this block silently skips the remaining steps, including the log
        // write and starting Home.
        try {
            if (handler != null && pendingRunnable != null)
                handler.removeCallbacks(pendingRunnable);

            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            pendingRunnable = null;
            handler = null;
            instance = null;
            super.onDestroy();
            System.gc();


            /// Overhead timer
            durationText = clockText.getText().toString();
            // For the number "111", the stored name and avatar are replaced by a fixed label and a
            // bundled drawable resource URI.
            if (normalizedNumber.equals("111")) {
                shortName = "VoxLine Support";
                try {
                    imageUrl = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.admin_vector_avatar).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Nothing is logged when no number was known, for example when txtPhone was hidden.
            if (normalizedNumber.trim().length() > 0) {

                callLogDb = new CallLogDatabase(this);
                ContentValues values = new ContentValues();
                values.put("name", shortName);
                values.put("phonenumber", normalizedNumber);
                values.put("datetime", timestampText);
                values.put("image", imageUrl);
                values.put("duration", durationText);
                callLogDb.getWritableDatabase().insert("call_log", null, values);

                // After the insert, one row with the lowest calllog_id is deleted when the table
                // holds more than 50 rows; 51 rows become 50.
                if (callLogDb.getCallCount() > 50) {

                    SQLiteDatabase db = callLogDb.getReadableDatabase();
                    String countQuery = "select calllog_id from call_log order by calllog_id ASC limit 1";
                    Cursor cursor = db.rawQuery(countQuery, null);
                    if (cursor != null) {
                        if ((cursor.getCount() > 0 && cursor.moveToFirst())) {
                            int oldestId = cursor.getInt(cursor.getColumnIndex("calllog_id"));
                            callLogDb.deleteCallLog(oldestId);
                        }
                        cursor.close();
                    }
                }
                // Clears the static chronometer reference along with the database helper.
                callTimer = null;
                callLogDb.close();
            }


            if (normalizedNumber.trim().length() > 0) {
                // Days since the call started select the label: 0 gives "HH:mm", such as "09:05";
                // 1 gives "Yesterday"; 3 gives "3 days ago".
                int dateDiff = Math.abs(FormatUtils.daysSince(callStartTime));

                String displayTime = "";

                switch (dateDiff) {
                    case 0:
                        displayTime = FormatUtils.format2("00", callStartTime.get(Calendar.HOUR_OF_DAY)) +
                                ":" + FormatUtils.format2("00", callStartTime.get(Calendar.MINUTE));
                        break;

                    case 1:
                        displayTime = "Yesterday";
                        break;

                    default:
                        displayTime = dateDiff + " days ago";
                        break;
                }


                CallLogEntry callLogItem = new CallLogEntry();
                callLogItem.name = shortName;
                callLogItem.phoneNumber = normalizedNumber;
                callLogItem.displayTime = displayTime;
                callLogItem.duration = durationText;
                callLogItem.image = imageUrl;
                callLogItem.timestamp = timestampText;

                // MAX(calllog_id), read right after the insert, becomes the in-memory entry's id,
                // so a later delete by id targets the matching row.
                CallLogDatabase lastIdDb = new CallLogDatabase(this);
                SQLiteDatabase db = lastIdDb.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT MAX(calllog_id) FROM call_log", null);
                int lastId = 0;

                if (cursor != null) {
                    cursor.moveToFirst();
                    lastId = cursor.getInt(0);
                }
                cursor.close();
                db.close();
                lastIdDb.close();

                // Use the id of the row just inserted
                callLogItem.id = lastId;

                // The new entry goes to the front of the shared list, so index 0 is the most
                // recent call.
                LauncherActivity.callLogs.add(0, callLogItem);

                // With more than 50 entries, the database row of the entry at index 50 is deleted
                // by id.
                if (LauncherActivity.callLogs.size() > 50) {
                    CallLogEntry lastCallLog = LauncherActivity.callLogs.get(50);

                    callLogDb = new CallLogDatabase(getApplicationContext());
                    callLogDb.deleteCallLog(lastCallLog.id);
                    callLogDb.close();
                }
            }

            // Home is started after the screen is destroyed, so the user lands there when the call
            // ends.
            final Intent intent = new Intent(this, Home.class);
            startActivity(intent);
        } catch (Exception e) {
        }


    }

    /**
     * Volume keys are always consumed on supported builds, but the volume moves one step only
     * while the audio service runs. A first, non-repeated Back press opens the home screen without
     * ending the call.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean volumeEventHandled = false;
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && (Hacks.needSoftvolume() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            if (OdioLibService.isRunning()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    CoreManager.getAudioRouter().adjustVolume(1);
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    CoreManager.getAudioRouter().adjustVolume(-1);
                }
            }
            volumeEventHandled = true;
        }
        if (volumeEventHandled) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // home shortcut
            Intent setIntent = new Intent().setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME);
            startActivity(setIntent);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the chronometer for a call whose streams run or whose duration is already non-zero;
     * otherwise it returns without touching the view.
     */
    private void showCallTimer(LinphoneCall call) {
        // Show timer
        String remoteAddr = call.getRemoteAddress().asStringUriOnly();
        try {
            // Parses the remote URI only to check it; the parsed address is not used, and a parse
            // failure is just logged.
            LinphoneCoreFactory.instance().createLinphoneAddress(remoteAddr);
        } catch (LinphoneCoreException e) {
            Log.e("Incall activity cannot parse remote address", e);
            LinphoneCoreFactory.instance().createLinphoneAddress("uknown", "unknown", "unkonown");
        }
        int duration = call.getDuration();

        // A zero-second call is shown only once its streams run, so no timer appears while the
        // call is still ringing.
        if (duration == 0
                && call.getState() != LinphoneCall.State.StreamsRunning) { // Display duration only if
            // stream is running
            return;
        }

        callTimer = findViewById(R.id.callTimer);
        if (callTimer == null) {
            throw new IllegalArgumentException("no callee_duration view found");
        }
        // Backdates the chronometer base by the call's seconds, so a 65-second call starts at
        // 01:05 rather than 00:00.
        callTimer.setBase(SystemClock.elapsedRealtime() - 1000 * duration);
        callTimer.start();
    }


    /**
     * With zero calls, it returns a result to the caller and finishes. Otherwise every call
     * restarts the same chronometer, so the last call in the list sets the time shown.
     */
    public void refreshCallState() {
        if (CoreManager.getCore().getCallsNb() == 0) {
            returnToCaller();
            return;
        }

        for (LinphoneCall call : CoreManager.getCore().getCalls()) {
            showCallTimer(call);
        }

    }


    /**
     * A reading below the sensor's maximum range counts as near. The isHeld checks keep acquire
     * and release balanced, since a counted wake lock needs one release per acquire.
     */
    @Override
    public void onSensorChanged(SensorEvent se) {
        float[] values = se.values;
        Log.e("onSensorChanged", "");

        // Handle display on/off mode for proximity sensor (if available): near, a distance below
        // the sensor's range, turns the display off, and far turns it on again.
        boolean near = values[0] < se.sensor.getMaximumRange();
        if (near && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!near && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int i) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Asks the remote endpoint for the delay before CallDurationTask runs, asynchronously and only
     * while the network is connected.
     */
    private void fetchTimerDelay() {

        SettingsStore settingsStore = new SettingsStore(getApplicationContext());
        NetworkChecker connectivityChecker = new NetworkChecker(getApplicationContext());
        String number = "";

        // Uses only the digits of the shown number, so "+1 555" is sent as "1555".
        number = txtPhone.getText().toString().replaceAll("[^0-9]", "");

        if (connectivityChecker.isConnected()) {
            try {
                if (settingsStore.getOverHeadStatus()) {
                    if (settingsStore.getOverHeadDomain() != null && !settingsStore.getOverHeadDomain().trim().isEmpty()) {

                        // The query is appended to the stored domain as given, so that setting has
                        // to end where parameters can follow directly.
                        String overHeadURL = settingsStore.getOverHeadDomain() + "username=" + settingsStore.getUsername() + "&dialedNumber=" + number;

                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(overHeadURL)
                                .build();

                        okhttp3.Call call = client.newCall(request);
                        // The request is sent off the UI thread. Both callbacks move back to the
                        // UI thread before touching fields or retrying.
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each failure retries on the UI thread until
                                        // requestRetries reaches 3, so there are at most four
                                        // attempts per screen.
                                        if (requestRetries < 3) {
                                            requestRetries++;
                                            fetchTimerDelay();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                                // The body is read and the response closed here, on the network
                                // thread; the UI thread only parses the text.
                                final String body = response.isSuccessful() ? response.body().string() : null;
                                response.close();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            if (response.isSuccessful()) {


                                                String responseFinal = "";
                                                String responseString = "";
                                                try {
                                                    responseString = body;
                                                    // Removes tabs and line breaks from the body before
                                                    // parsing; a null body makes replaceAll throw, which
                                                    // is logged, and parsing then fails.
                                                    responseFinal = responseString.replaceAll("[\\t\\n\\r]+", "");
                                                    Log.d("responseFinal", responseFinal);
                                                    Log.d("responseString", responseString);
                                                } catch (Exception e) {
                                                    Log.d("Exception", e.getLocalizedMessage());
                                                    e.printStackTrace();
                                                }

                                                try {


                                                    // Expects a JSON array whose first object has an
                                                    // integer "minInSeconds"; any other shape leaves
                                                    // timerDelayMillis unchanged.
                                                    JSONArray jsonArray = new JSONArray(responseFinal);

                                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                                    if (jsonObject != null) {
                                                        int duration = jsonObject.getInt("minInSeconds");
                                                        // Integer math: 120 gives 120*1000/60 = 2000 ms, and
                                                        // 90 gives 1500 ms.
                                                        timerDelayMillis = duration * 1000 / 60;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        } catch (Exception e) {
                                            try {
                                                e.printStackTrace();
                                            } catch (Exception er) {
                                            }
                                        }

                                    }
                                });
                            }

                        });

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Each button has its own listener set in onCreate, so this class-level handler has nothing to
     * do.
     */
    @Override
    public void onClick(View v) {

    }
}
