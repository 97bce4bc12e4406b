/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

/** The credentials of a user; only its name and password matter to registration here. */
public class LinphoneAuthInfo {
    final String username, password;

    LinphoneAuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
