/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry reachable here
 * serves. Ads are not rebuilt: no ad is ever served, see AdView.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
