/*
 * Stand-in for Linphone's mediastream logger (org.linphone.mediastream.Log), not served here:
 * joins its arguments and hands them to android.util.Log.
 */
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "Linphone";

    private static String join(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(text.length() > 0 ? " " : "").append(part);
        }
        return text.toString();
    }

    public static void d(Object... parts) {
        android.util.Log.d(TAG, join(parts));
    }

    public static void w(Object... parts) {
        android.util.Log.w(TAG, join(parts));
    }

    public static void e(Object... parts) {
        android.util.Log.e(TAG, join(parts));
    }
}
