/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

public class LinphoneNatPolicy {
    public void enableUpnp(boolean enable) {
    }
}
