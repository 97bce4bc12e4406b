/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

/**
 * An account: identity and proxy, registered with the credentials of its user. Route, expiry,
 * AVPF, quality reporting, dial prefix and realm are taken and have nothing to act on here.
 */
public class LinphoneProxyConfig {
    String identity, proxy;
    boolean register;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(String identity, String proxy, boolean register) {
        this.identity = identity;
        this.proxy = proxy;
        this.register = register;
    }

    public void edit() {
    }

    public void done() {
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setRoute(String route) {
    }

    public String getDomain() {
        try {
            return LinphoneAddress.parse(identity).getDomain();
        } catch (LinphoneCoreException e) {
            return null;
        }
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public void setContactUriParameters(String params) {
    }

    public void setExpires(int seconds) {
    }

    public void enableAvpf(boolean enable) {
    }

    public void enableRegister(boolean enable) {
        register = enable;
    }

    public void enableQualityReporting(boolean enable) {
    }

    public void setQualityReportingCollector(String collector) {
    }

    public void setQualityReportingInterval(int interval) {
    }

    public void setDialPrefix(String prefix) {
    }

    public void setRealm(String realm) {
    }
}
