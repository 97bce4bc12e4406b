/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username, userId, password, ha1, realm, domain;

    LinphoneAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userId = userId;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }
}
