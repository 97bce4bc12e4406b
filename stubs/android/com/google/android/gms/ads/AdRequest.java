/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry reachable here
 * serves. Ads are not rebuilt: no ad is ever served, see AdView.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
