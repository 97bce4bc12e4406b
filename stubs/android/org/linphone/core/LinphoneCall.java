/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

import android.os.SystemClock;

/** One call of the core, outgoing or incoming. */
public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased
    }

    final LinphoneAddress remote;
    State state = State.Idle;
    long connectedAt;
    Reason reason = Reason.None;

    LinphoneCall(LinphoneAddress remote) {
        this.remote = remote;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }

    /** Seconds since the call was answered. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - connectedAt) / 1000);
    }

    public ErrorInfo getErrorInfo() {
        return new ErrorInfo(reason);
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return new LinphoneCallParams();
    }

    /**
     * Fixed false: no video here; the real call reports its camera state.
     */
    public boolean cameraEnabled() {
        return false;
    }

    public boolean isInConference() {
        return false;
    }
}
