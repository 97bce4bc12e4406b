/*
 * Manages the running SIP core's accounts and its configuration store, reaching the core through
 * CoreManager.getCore() each time. Only getAccountCount copes with a missing core; every other
 * method needs the core to exist. Engine settings such as audio quality and the tunnel's servers
 * are written as keys into sections of the core's LpConfig. STUN and media encryption are set on
 * the core directly. The three default-account setters all go through one private helper, which
 * rebuilds the proxy and identity addresses and commits them in a single edit/done block.
 */
package com.raltatro.pro.Libs;

import android.content.Context;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneNatPolicy;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.LpConfig;
import org.linphone.mediastream.Log;

/**
 * The SIP accounts and the engine settings of the running core.
 */
public final class AccountManager {
    /**
     * Lazily created by getInstance; the class keeps no per-instance fields, so every setting
     * lives in the core.
     */
    private static AccountManager instance;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public static int getAccountCount() {
        LinphoneCore lc = CoreManager.getCore();
        // Zero when the service has not created the core, otherwise one per proxy configuration.
        return lc == null ? 0 : lc.getProxyConfigList().length;
    }

    /** Removes the account at the index with the credentials that were added with it. */
    public static void removeAccount(int index) {
        LinphoneCore lc = CoreManager.getCore();
        // The credentials list is read with the same index as the proxy list.
        LinphoneAuthInfo[] authInfos = lc.getAuthInfosList();
        // The credentials entry is removed only if one exists at that index.
        if (index < authInfos.length) {
            lc.removeAuthInfo(authInfos[index]);
        }
        // The proxy config at the index is always removed, so an index outside the proxy list
        // throws ArrayIndexOutOfBoundsException.
        lc.removeProxyConfig(lc.getProxyConfigList()[index]);
    }

    /** The core's configuration. */
    public LpConfig getPreferences() {
        return CoreManager.getCore().getConfig();
    }

    public void setHighQualityMode(boolean highQuality) {
        getPreferences().setBool("audio", "high_quality", highQuality);
    }

    public void setStunServer(String server) {
        CoreManager.getCore().setStunServer(server);
    }

    public LinphoneNatPolicy createNatPolicy() {
        return CoreManager.getCore().createNatPolicy();
    }

    public void setMediaEncryption(LinphoneCore.MediaEncryption encryption) {
        CoreManager.getCore().setMediaEncryption(encryption);
    }

    // The tunnel's servers and mode, kept in the core's "tunnel" section.

    public void clearTunnel() {
        // Setting each key to null removes the primary and secondary servers and the dual-mode
        // flag; the "mode" key written by setTunnelMode is not in this list, so it survives a
        // clear.
        for (String key : new String[]{"host", "port", "host2", "port2", "dual_mode"}) {
            getPreferences().setString("tunnel", key, null);
        }
    }

    public void setTunnelHost(String host) {
        getPreferences().setString("tunnel", "host", host);
    }

    public void setTunnelPort(int port) {
        getPreferences().setInt("tunnel", "port", port);
    }

    public void setTunnelSecHost(String host) {
        getPreferences().setString("tunnel", "host2", host);
    }

    public void setTunnelSecPort(int port) {
        getPreferences().setInt("tunnel", "port2", port);
    }

    public void enableTunnelDualMode() {
        getPreferences().setBool("tunnel", "dual_mode", true);
    }

    /** "enable" or "disable". */
    public void setTunnelMode(String mode) {
        getPreferences().setString("tunnel", "mode", mode);
    }

    // The default account's proxy host, identity domain and transport.

    public void setProxyHost(String host) {
        updateDefaultAccount(host, null, null);
    }

    public void setDomain(String domain) {
        updateDefaultAccount(null, domain, null);
    }

    /** "udp", "tcp" or "tls". */
    public void setTransport(String transport) {
        updateDefaultAccount(null, null, transport);
    }

    /**
     * A null argument keeps the current value, so each public setter changes exactly one part.
     * Both addresses are parsed from the default account's current strings, edited, then written
     * back between edit() and done() so the changes are committed together. The proxy URI is also
     * set as the route. A parse failure is logged and leaves the account untouched. The method
     * needs a default account to exist.
     */
    private void updateDefaultAccount(String host, String domain, String transport) {
        LinphoneProxyConfig cfg = CoreManager.getCore().getDefaultProxyConfig();
        try {
            LinphoneAddress proxy = LinphoneCoreFactory.instance().createLinphoneAddress(cfg.getProxy());
            LinphoneAddress identity = LinphoneCoreFactory.instance().createLinphoneAddress(cfg.getIdentity());
            if (host != null) {
                proxy.setDomain(host);
            }
            if (domain != null) {
                identity.setDomain(domain);
            }
            if (transport != null) {
                // Matching ignores case; any value other than "tcp" or "tls", e.g. "UDP" or
                // "sctp", falls back to UDP.
                proxy.setTransport(transport.equalsIgnoreCase("tcp") ? LinphoneAddress.TransportType.LinphoneTransportTcp
                        : transport.equalsIgnoreCase("tls") ? LinphoneAddress.TransportType.LinphoneTransportTls
                        : LinphoneAddress.TransportType.LinphoneTransportUdp);
            }
            cfg.edit();
            cfg.setIdentity(identity.asString());
            // The proxy is stored as a bare URI without a display name, while the identity keeps
            // its full form.
            cfg.setProxy(proxy.asStringUriOnly());
            cfg.setRoute(proxy.asStringUriOnly());
            cfg.done();
        } catch (LinphoneCoreException e) {
            Log.e("Cannot update the account", e);
        }
    }

    /** What a new account is made of; ProvisioningCallback fills it in and adds it to mLc. */
    public static final class AccountBuilder {
        /**
         * Captured from the running core at construction, so it is null if no core exists then.
         */
        public final LinphoneCore mLc;
        public String mUsername, mUserId, mPassword, mHA1, mDisplayName, mDomain, mProxy, mRealm, mPrefix;
        public String mContactParams, mExpire, mQualityReportingCollector;
        public LinphoneAddress.TransportType mTransport;
        public boolean mOutboundProxy, mEnabled, mAvpf, mQualityReporting, mDefault;
        /**
         * Registration starts on; every other flag starts false and both intervals start at zero.
         */
        public boolean mReg = true;
        public int mAvpfRRInterval, mQualityReportingInterval;

        public AccountBuilder(Context context) {
            mLc = CoreManager.getCore();
        }
    }
}
