/*
 * Stand-in for the Linphone SIP engine's core (org.linphone.core), which no registry reachable
 * here serves. There is no SIP network or media behind it. It keeps the accounts, codecs and
 * calls it is given and tells its listeners, on the main looper as the real core does from its
 * iterate loop:
 * - refreshRegisters(): each account that registers reports RegistrationOk when an auth info
 *   with a password is held for its user, RegistrationFailed otherwise;
 * - an outgoing call goes OutgoingInit, then OutgoingRinging, then the far end answers
 *   (Connected, StreamsRunning); terminating it gives CallEnd then CallReleased;
 * - pause and resume, mute and speaker; receiveCall() is where the network hands it an
 *   incoming call (IncomingReceived), which acceptCall() answers.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    public enum GlobalState { GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown }

    public enum FirewallPolicy { NoFirewall, UseNatAddress, UseStun, UseIce, UseUpnp }

    public enum MediaEncryption { None, SRTP, ZRTP, DTLS }

    public static class Transports {
        public int udp = 5060, tcp = 5060, tls = 5061;
    }

    /** How long the far end takes to ring, and then to answer. */
    static final long RING_DELAY_MS = 500, ANSWER_DELAY_MS = 1500;

    final LpConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<PayloadType> payloadTypes = Arrays.asList(new PayloadType("g729", 8000),
            new PayloadType("speex", 8000), new PayloadType("speex", 16000), new PayloadType("pcmu", 8000),
            new PayloadType("pcma", 8000), new PayloadType("silk", 16000), new PayloadType("opus", 48000));
    private LinphoneProxyConfig defaultProxyConfig;
    private Transports transports = new Transports();
    private boolean micMuted, speakerEnabled, rfc2833Dtmf;

    LinphoneCore(LpConfig config) {
        this.config = config;
        if (!config.proxyConfigs.isEmpty()) {
            defaultProxyConfig = config.proxyConfigs.get(0);
        }
    }

    public void addListener(LinphoneCoreListenerBase listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListenerBase listener) {
        listeners.remove(listener);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        calls.clear();
    }

    public LpConfig getConfig() {
        return config;
    }

    // Accounts

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException {
        // The route argument is ignored in this stub, unlike Linphone, which sets it as the
        // account's outbound route.
        LinphoneAddress.parse(identity);
        LinphoneAddress.parse(proxy);
        return new LinphoneProxyConfig(identity, proxy, enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) {
        config.proxyConfigs.add(cfg);
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) {
        config.proxyConfigs.remove(cfg);
        if (cfg == defaultProxyConfig) {
            defaultProxyConfig = null;
        }
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return config.proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        config.authInfos.add(info);
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        config.authInfos.remove(info);
    }

    public LinphoneAuthInfo[] getAuthInfosList() {
        return config.authInfos.toArray(new LinphoneAuthInfo[0]);
    }

    public void refreshRegisters() {
        for (final LinphoneProxyConfig cfg : config.proxyConfigs) {
            if (!cfg.register) {
                continue;
            }
            LinphoneAuthInfo credentials = null;
            try {
                String user = LinphoneAddress.parse(cfg.identity).getUserName();
                for (LinphoneAuthInfo info : config.authInfos) {
                    if (info.username.equals(user) && info.password != null && !info.password.isEmpty()) {
                        credentials = info;
                    }
                }
            } catch (LinphoneCoreException e) {
                credentials = null;
            }
            final RegistrationState result = credentials != null ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cfg.state = result;
                    for (LinphoneCoreListenerBase listener : listeners) {
                        listener.registrationState(LinphoneCore.this, cfg, result,
                                result == RegistrationState.RegistrationOk ? "Registration successful" : "Unauthorized");
                    }
                }
            });
        }
    }

    // Settings

    public PayloadType findPayloadType(String mime) {
        return findPayloadType(mime, -1);
    }

    public PayloadType findPayloadType(String mime, int rate) {
        for (PayloadType pt : payloadTypes) {
            if (pt.mime.equalsIgnoreCase(mime) && (rate == -1 || pt.rate == rate)) {
                return pt;
            }
        }
        return null;
    }

    /**
     * The enable flag is ignored in this stub, so no codec is ever turned on or off; Linphone
     * switches the codec.
     */
    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        if (pt == null) {
            throw new LinphoneCoreException("No such payload type");
        }
    }

    /**
     * Does nothing in this stub; Linphone puts the name and version in the User-Agent of its SIP
     * messages.
     */
    public void setUserAgent(String name, String version) {
    }

    public void setUseRfc2833ForDtmfs(boolean use) {
        rfc2833Dtmf = use;
    }

    public boolean getUseRfc2833ForDtmfs() {
        return rfc2833Dtmf;
    }

    /**
     * Ignored in this stub; Linphone turns its use of IPv6 on or off.
     */
    public void enableIpv6(boolean enable) {
    }

    public LinphoneNatPolicy createNatPolicy() {
        return new LinphoneNatPolicy();
    }

    public void setNatPolicy(LinphoneNatPolicy policy) {
    }

    public void setFirewallPolicy(FirewallPolicy policy) {
    }

    public Transports getSignalingTransportPorts() {
        Transports copy = new Transports();
        copy.udp = transports.udp;
        copy.tcp = transports.tcp;
        copy.tls = transports.tls;
        return copy;
    }

    public void setSignalingTransportPorts(Transports ports) {
        transports = ports;
    }

    /**
     * Ignored in this stub; Linphone uses the server for STUN address discovery.
     */
    public void setStunServer(String server) {
    }

    /**
     * Ignored in this stub; Linphone encrypts call media with the chosen scheme.
     */
    public void setMediaEncryption(MediaEncryption encryption) {
    }

    public void setDeviceRotation(int rotation) {
    }

    // Calls

    public LinphoneCall invite(LinphoneAddress to) throws LinphoneCoreException {
        if (to == null) {
            throw new LinphoneCoreException("No destination");
        }
        final LinphoneCall call = new LinphoneCall(to);
        calls.add(call);
        setState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        later(call, LinphoneCall.State.OutgoingRinging, RING_DELAY_MS);
        later(call, LinphoneCall.State.Connected, RING_DELAY_MS + ANSWER_DELAY_MS);
        return call;
    }

    /** The network hands the core an incoming call from the given SIP address. */
    public LinphoneCall receiveCall(String from) throws LinphoneCoreException {
        LinphoneCall call = new LinphoneCall(LinphoneAddress.parse(from));
        calls.add(call);
        setState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    public boolean isInComingInvitePending() {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.IncomingReceived) {
                return true;
            }
        }
        return false;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        setState(call, LinphoneCall.State.Connected, "Connected");
    }

    public void terminateCall(LinphoneCall call) {
        if (calls.remove(call)) {
            setState(call, LinphoneCall.State.CallEnd, "Call terminated");
            later(call, LinphoneCall.State.CallReleased, 0);
        }
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) {
            terminateCall(call);
        }
    }

    public void pauseCall(LinphoneCall call) {
        setState(call, LinphoneCall.State.Pausing, "Pausing call");
        later(call, LinphoneCall.State.Paused, 0);
    }

    public void resumeCall(LinphoneCall call) {
        setState(call, LinphoneCall.State.Resuming, "Resuming call");
        later(call, LinphoneCall.State.StreamsRunning, 0);
    }

    /**
     * Returns 0 and changes nothing in this stub; Linphone sends the new parameters to the far end
     * in a re-INVITE.
     */
    public int updateCall(LinphoneCall call, LinphoneCallParams params) {
        return 0;
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    public LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            if (call.state != LinphoneCall.State.Paused && call.state != LinphoneCall.State.Pausing) {
                return call;
            }
        }
        return null;
    }

    public boolean isInConference() {
        return false;
    }

    public int getConferenceSize() {
        return 0;
    }

    public void terminateConference() {
    }

    public void leaveConference() {
    }

    public void removeFromConference(LinphoneCall call) {
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    private void later(final LinphoneCall call, final LinphoneCall.State state, long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean ended = !calls.contains(call);
                if (ended == (state == LinphoneCall.State.CallReleased)) {
                    setState(call, state, state.name());
                }
            }
        }, delayMillis);
    }

    private void setState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        for (LinphoneCoreListenerBase listener : listeners) {
            listener.callState(this, call, state, message);
        }
        if (state == LinphoneCall.State.Connected) {
            call.connectedAt = SystemClock.elapsedRealtime();
            setState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }
}
