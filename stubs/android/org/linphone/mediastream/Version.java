/*
 * Stand-in for Linphone's mediastream Version helper (org.linphone.mediastream.Version), not
 * served here: answers from the running Android version and processor count.
 */
package org.linphone.mediastream;

import android.os.Build;

public final class Version {
    public static boolean sdkStrictlyBelow(int sdk) {
        return Build.VERSION.SDK_INT < sdk;
    }

    public static boolean hasFastCpu() {
        return Runtime.getRuntime().availableProcessors() > 1;
    }
}
