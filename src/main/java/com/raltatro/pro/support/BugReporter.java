package com.raltatro.pro.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.raltatro.pro.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.util.ArrayList;
import java.util.List;

public final class BugReporter {
    /** Opens the user's mail app with a report about this device addressed to the given e-mail. */
    public static void sendReport(Activity activity, String email) {
        // ACTION_SENDTO with a mailto URI is handled only by mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " bug report");
        intent.putExtra(Intent.EXTRA_TEXT, "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        // The chooser is shown even when a default mail app exists.
        activity.startActivity(Intent.createChooser(intent, "Send bug report"));
    }

    /** The core's calls that are in one of the given states. */
    public static List<LinphoneCall> filterCallsByState(LinphoneCore core, List<LinphoneCall.State> states) {
        // A new list in the core's order; it is empty when no call is in the given states.
        List<LinphoneCall> calls = new ArrayList<>();
        for (LinphoneCall call : core.getCalls()) {
            if (states.contains(call.getState())) {
                calls.add(call);
            }
        }
        return calls;
    }
}
