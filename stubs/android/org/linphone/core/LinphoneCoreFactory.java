/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();
    /** The configuration files by path: a core created again on the same file finds its accounts. */
    private static final Map<String, LpConfig> CONFIG_FILES = new HashMap<>();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public synchronized LinphoneCore createLinphoneCore(LinphoneCoreListenerBase listener, String userConfig,
                                                        String factoryConfig, Object userData, Object context) {
        LpConfig config = CONFIG_FILES.get(userConfig);
        if (config == null) {
            config = new LpConfig();
            CONFIG_FILES.put(userConfig, config);
        }
        LinphoneCore core = new LinphoneCore(config);
        if (listener != null) {
            core.addListener(listener);
        }
        return core;
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        LinphoneAddress address = new LinphoneAddress();
        address.userName = username;
        address.domain = domain;
        address.displayName = displayName;
        return address;
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userId, String password, String ha1,
                                           String realm, String domain) {
        // userId, ha1, realm and domain are dropped; the real auth info keeps them.
        return new LinphoneAuthInfo(username, password);
    }
}
