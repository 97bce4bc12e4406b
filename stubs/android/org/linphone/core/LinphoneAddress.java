/*
 * Stand-in for the Linphone SIP library (org.linphone.core), which no registry reachable here
 * serves: only the members this app calls, see LinphoneCore for what it does.
 */
package org.linphone.core;

/** A SIP address such as "Name" <sip:user@host;transport=tcp>. */
public class LinphoneAddress {
    public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls }

    String displayName, userName, domain;
    TransportType transport = TransportType.LinphoneTransportUdp;

    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        LinphoneAddress address = new LinphoneAddress();
        String uri = text.trim();
        int open = uri.indexOf('<');
        if (open >= 0) {
            String name = uri.substring(0, open).trim().replace("\"", "");
            address.displayName = name.isEmpty() ? null : name;
            uri = uri.substring(open + 1, uri.lastIndexOf('>'));
        }
        if (!uri.startsWith("sip:") && !uri.startsWith("sips:")) {
            throw new LinphoneCoreException("Not a SIP address: " + text);
        }
        String[] parts = uri.substring(uri.indexOf(':') + 1).split(";");
        int at = parts[0].indexOf('@');
        address.userName = at < 0 ? null : parts[0].substring(0, at);
        // A port written after the host stays part of the domain in this stub, unlike Linphone,
        // which parses the port apart.
        address.domain = parts[0].substring(at + 1);
        if (address.domain.isEmpty()) {
            throw new LinphoneCoreException("No host in " + text);
        }
        for (String param : parts) {
            if (param.equalsIgnoreCase("transport=tcp")) address.transport = TransportType.LinphoneTransportTcp;
            if (param.equalsIgnoreCase("transport=tls")) address.transport = TransportType.LinphoneTransportTls;
        }
        return address;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String asStringUriOnly() {
        String uri = "sip:" + (userName == null ? "" : userName + "@") + domain;
        if (transport == TransportType.LinphoneTransportTcp) uri += ";transport=tcp";
        if (transport == TransportType.LinphoneTransportTls) uri += ";transport=tls";
        return uri;
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }
}
