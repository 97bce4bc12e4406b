/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

/** An account: identity, proxy and route, registered with the credentials of its user. */
public class LinphoneProxyConfig {
    String identity, proxy, route, contactParams, dialPrefix, realm, qualityCollector;
    boolean register, avpf, qualityReporting;
    int expires = 3600, qualityInterval;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(String identity, String proxy, String route, boolean register) {
        this.identity = identity;
        this.proxy = proxy;
        this.route = route;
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
        this.route = route;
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
        contactParams = params;
    }

    public void setExpires(int seconds) {
        expires = seconds;
    }

    public void enableAvpf(boolean enable) {
        avpf = enable;
    }

    public void enableRegister(boolean enable) {
        register = enable;
    }

    public void enableQualityReporting(boolean enable) {
        qualityReporting = enable;
    }

    public void setQualityReportingCollector(String collector) {
        qualityCollector = collector;
    }

    public void setQualityReportingInterval(int interval) {
        qualityInterval = interval;
    }

    public void setDialPrefix(String prefix) {
        dialPrefix = prefix;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }
}
