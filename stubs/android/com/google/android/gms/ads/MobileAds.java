/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry reachable here
 * serves. Ads are not rebuilt: no ad is ever served, see AdView.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
