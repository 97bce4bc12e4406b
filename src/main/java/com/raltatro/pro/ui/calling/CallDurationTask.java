package com.raltatro.pro.ui.calling;

import android.os.Handler;
import android.os.SystemClock;

import java.util.TimerTask;

/**
 * Starts the call screen's clock once the overhead delay has passed: from then on, every second,
 * tv_clock shows how long the clock has run, as mm:ss. Run again (after a resume), the clock goes
 * on from where it was.
 */
final class CallDurationTask extends TimerTask {
    private final CallingScreen screen;

    CallDurationTask(CallingScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        final Handler handler = screen.handler;
        // Without a handler on the screen, this run does nothing.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The previous runnable is removed first, so running again never starts a second
                // chain that would tick twice as often.
                if (screen.pendingRunnable != null) {
                    handler.removeCallbacks(screen.pendingRunnable);
                }
                // Restarting from now means time spent stopped is not counted, while elapsedMillis
                // carries the earlier total forward.
                screen.lastTickMillis = SystemClock.elapsedRealtime();
                screen.pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // elapsedRealtime does not jump when the wall clock is changed.
                        long now = SystemClock.elapsedRealtime();
                        screen.elapsedMillis += now - screen.lastTickMillis;
                        screen.lastTickMillis = now;
                        long seconds = screen.elapsedMillis / 1000;
                        // Minutes are not capped at 59. For example, 3725 s gives minutes 62 and
                        // seconds 5.
                        screen.clockText.setText(screen.twoDigitFormat.format(seconds / 60) + ":" + screen.twoDigitFormat.format(seconds % 60));
                        // Reschedules itself every second until its callbacks are removed.
                        handler.postDelayed(this, 1000);
                    }
                };
                screen.pendingRunnable.run();
            }
        });
    }
}
