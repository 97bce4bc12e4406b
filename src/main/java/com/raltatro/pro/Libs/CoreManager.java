/*
 * Holds the single LinphoneCore, built from the .linphonerc file in the app's files directory,
 * along with the app context and an audio router. create and destroy are package-private and
 * synchronized. A second create does nothing until destroy has released the core and cleared the
 * instance. The static getters read the volatile instance; only isCoreReady and getCore tolerate
 * its absence. placeCall and terminateCall act on the core directly, and the inner Config and
 * AudioRouter use the outer context and core.
 */
package com.raltatro.pro.Libs;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.raltatro.pro.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;

/**
 * Owns the SIP core while OdioLibService runs: the core is created when the service starts and
 * destroyed when it stops.
 */
public final class CoreManager {
    /**
     * Volatile so readers on other threads see create and destroy without taking the lock.
     */
    private static volatile CoreManager instance;
    public LinphoneCore core;
    private final Context context;
    private final AudioRouter audioRouter;

    private CoreManager(Context context) {
        this.context = context;
        this.audioRouter = new AudioRouter();
        // The second argument is the path of the user config file in private files storage.
        this.core = LinphoneCoreFactory.instance().createLinphoneCore(null, context.getFilesDir() + "/.linphonerc", null, null, context);
    }

    static synchronized void create(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to a service.
            instance = new CoreManager(context.getApplicationContext());
        }
    }

    static synchronized void destroy() {
        if (instance != null) {
            // The core is destroyed before the instance is cleared; afterwards getCore returns
            // null and create may build a fresh one.
            instance.core.destroy();
            instance = null;
        }
    }

    public static CoreManager getInstance() {
        return instance;
    }

    public static boolean isCoreReady() {
        return instance != null;
    }

    /** The core, or null while the service is not running. */
    public static LinphoneCore getCore() {
        return instance == null ? null : instance.core;
    }

    public static Context getContext() {
        return instance.context;
    }

    public static Config getConfig() {
        // A new inner Config on each call, bound to the current instance.
        return instance.new Config();
    }

    public static AudioRouter getAudioRouter() {
        return instance.audioRouter;
    }

    /** Calls the number through the default account's domain, showing the given name. */
    public void placeCall(String number, String displayName) {
        LinphoneProxyConfig account = core.getDefaultProxyConfig();
        // The callee address is built from the number, the default account's domain and the
        // display name; with no default account the domain passed is null.
        LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(number,
                account == null ? null : account.getDomain(), displayName);
        try {
            core.invite(address);
        } catch (LinphoneCoreException e) {
            // A rejected invite is only logged; the caller gets no result.
            Log.e("Cannot call", number, e);
        }
    }

    public void terminateCall() {
        LinphoneCall call = core.getCurrentCall();
        // Does nothing when there is no current call.
        if (call != null) {
            core.terminateCall(call);
        }
    }

    /** The app's side of the core's settings. */
    public final class Config {
        public String getUserAgent() {
            // For example, an app name "Dialer" on Android 13 gives "Dialer (Android 13)".
            return context.getString(R.string.app_name) + " (Android " + Build.VERSION.RELEASE + ")";
        }
    }

    /** Where the call's sound goes: earpiece or speaker, and its volume. */
    public final class AudioRouter {
        public void setSpeakerRoute(boolean speaker) {
            // Both the core and the system audio manager are switched, so the core's speaker state
            // and the platform routing agree.
            core.enableSpeaker(speaker);
            audioManager().setSpeakerphoneOn(speaker);
        }

        public void adjustVolume(int direction) {
            // Any positive direction raises the voice-call volume one step; zero or negative
            // lowers it. The system volume panel is shown.
            audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }

        private AudioManager audioManager() {
            return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }
}
