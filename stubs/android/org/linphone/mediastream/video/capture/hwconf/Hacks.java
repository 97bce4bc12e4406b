/*
 * Stand-in for Linphone's per-device workarounds (org.linphone.mediastream.video.capture.hwconf
 * .Hacks), not served here: no device this runs on needs software volume.
 */
package org.linphone.mediastream.video.capture.hwconf;

public final class Hacks {
    public static boolean needSoftvolume() {
        return false;
    }
}
