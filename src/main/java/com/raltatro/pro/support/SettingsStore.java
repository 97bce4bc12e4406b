/*
 * Wraps one private SharedPreferences file named "settings" with a getter and setter per key.
 * Strings and booleans go through two private put helpers that write and commit at once, so later
 * reads see the value. Getters return null for a missing string and false for the one boolean flag
 * that has a getter. Some stored key names differ from their accessors, such as getApiDomain
 * reading "gaeapiNew"; renaming a key string would lose values already saved under it.
 */
package com.raltatro.pro.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: account, provisioning results and flags, one key each.
 */
public final class SettingsStore {
    public SharedPreferences prefs;
    /**
     * One editor is created with the store and reused by every put.
     */
    public SharedPreferences.Editor editor;

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private String get(String key) {
        // Null when the key was never set.
        return prefs.getString(key, null);
    }

    private void put(String key, String value) {
        editor.putString(key, value);
        // commit is synchronous, so a setter returns only after the write.
        editor.commit();
    }

    private void put(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getUsername() { return get("username"); }
    public void setUsername(String value) { put("username", value); }
    public String getAuthKey() { return get("authKey"); }
    public void setAuthKey(String value) { put("authKey", value); }
    public String getServiceCode() { return get("serviceCode"); }
    public void setServiceCode(String value) { put("serviceCode", value); }
    public String getAccountNo() { return get("accountNo"); }
    public void setAccountNo(String value) { put("accountNo", value); }
    /** The API domain the provisioning requests go to. */
    public String getApiDomain() { return get("gaeapiNew"); }
    public void setApiDomain(String value) { put("gaeapiNew", value); }
    /** The balance URL, to which the username is appended. */
    public String getBalanceLink() { return get("blink"); }
    public void setBalanceLink(String value) { put("blink", value); }
    public void setBalance(String value) { put("balance", value); }
    public void setBrandName(String value) { put("brandName", value); }
    public String getDomain() { return get("domain"); }
    public void setDomain(String value) { put("domain", value); }
    public String getProxy() { return get("proxy"); }
    public void setProxy(String value) { put("proxy", value); }
    public String getTransport() { return get("transport"); }
    public void setTransport(String value) { put("transport", value); }
    public String getStunServer() { return get("stunServer"); }
    public void setStunServer(String value) { put("stunServer", value); }
    public String getTunnelHost() { return get("tunnelHost"); }
    public void setTunnelHost(String value) { put("tunnelHost", value); }
    /**
     * Tunnel ports are stored as strings here, while AccountManager.setTunnelPort takes an int, so
     * callers must convert.
     */
    public String getTunnelPort() { return get("tunnelPort"); }
    public void setTunnelPort(String value) { put("tunnelPort", value); }
    public String getTunnelMode() { return get("tunnelMode"); }
    public void setTunnelMode(String value) { put("tunnelMode", value); }
    public void setTunnelDualMode(String value) { put("tunnelDualMode", value); }
    public String getTunnelSecHost() { return get("tunnelSecHost"); }
    public void setTunnelSecHost(String value) { put("tunnelSecHost", value); }
    /**
     * False until set.
     */
    public boolean getOverHeadStatus() { return prefs.getBoolean("overHeadStatus", false); }
    public void setOverHeadStatus(boolean value) { put("overHeadStatus", value); }
    /** The overhead timer URL, ending where the query parameters go. */
    public String getOverHeadDomain() { return get("overHeadDomain"); }
    public void setOverHeadDomain(String value) { put("overHeadDomain", value); }
    public void setLaunchStatus(boolean value) { put("launchStatus", value); }
    public void setIsLoginFirst(boolean value) { put("isLoginFirst", value); }
    public void setExit(boolean value) { put("exit", value); }
    public void setShowFacebookAD(boolean value) { put("showFacebookAD", value); }
    public void setPermissionPhoneState(String value) { put("permissionPhoneState", value); }
    public void setPermissionAudio(String value) { put("permissionAudio", value); }
    public void setPermissionContact(String value) { put("permissionContact", value); }
}
