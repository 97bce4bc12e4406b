/*
 * Acts only on the end callback: it reads the numpad layout through the CallingScreen it was built
 * with, then unhooks itself.
 */
package com.raltatro.pro.ui.calling;

import android.view.View;
import android.view.animation.Animation;

/** Leaves the in-call numpad shown once its slide-in animation ends. */
final class NumpadAnimationListener implements Animation.AnimationListener {
    private final CallingScreen screen;

    NumpadAnimationListener(CallingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        screen.numpadLayout.setVisibility(View.VISIBLE);
        // Unhooking stops a later run of the same Animation object from calling back into this
        // listener.
        animation.setAnimationListener(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
