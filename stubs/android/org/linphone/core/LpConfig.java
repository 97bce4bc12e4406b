/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The core's configuration file: sections of keys, and the accounts it holds. */
public class LpConfig {
    private final Map<String, String> values = new HashMap<>();
    final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    final List<LinphoneAuthInfo> authInfos = new ArrayList<>();

    public void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        String value = getString(section, key, null);
        return value == null ? defaultValue : value.equals("1");
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    public void setString(String section, String key, String value) {
        values.put(section + "/" + key, value);
    }

    public String getString(String section, String key, String defaultValue) {
        String value = values.get(section + "/" + key);
        return value == null ? defaultValue : value;
    }
}
