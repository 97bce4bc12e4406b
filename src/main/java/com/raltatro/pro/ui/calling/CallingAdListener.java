/*
 * Switches the call screen's ad container between visible and gone as loads succeed or fail.
 */
package com.raltatro.pro.ui.calling;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.raltatro.pro.R;

/** Shows the call screen's banner only while it has an ad. */
final class CallingAdListener extends AdListener {
    private final CallingScreen screen;

    CallingAdListener(CallingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onAdLoaded() {
        screen.findViewById(R.id.container_google_ad).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // A failed load hides the container, so no empty banner space is left.
        screen.findViewById(R.id.container_google_ad).setVisibility(View.GONE);
    }
}
