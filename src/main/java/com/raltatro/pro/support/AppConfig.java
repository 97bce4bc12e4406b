package com.raltatro.pro.support;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * State shared between the screens, and the backend's addresses. The addresses are settings:
 * the Java system property "backend.url" gives the server the domain list and the domain check
 * are fetched from, and "backend.key" the API key sent with the provisioning requests.
 */
public final class AppConfig {
    /**
     * Used when the property is not set.
     */
    public static String baseUrl = System.getProperty("backend.url", "https://localhost:8443/");
    public static String domainListPath = "domain_list.json";
    /**
     * Null when the property is not set.
     */
    public static String keyData = System.getProperty("backend.key");

    /** The brand name the last provisioning reply gave. */
    public static String brandName = "";
    /** "Wi_Fi" or "3G", sent with the provisioning requests. */
    public static String networkType;
    public static int countryCode;

    /** Home's balance text, the contacts search field, the dialer's number field and backspace key. */
    public static TextView balanceText;
    public static EditText searchInput;
    public static EditText inputField;
    public static LinearLayout backspaceKey;

    /** Set when the dialer's call button places a call; the call screen then looks the number up. */
    public static boolean calledFromDialer;
    /** The dialer's cursor index. */
    public static int cursorIndex;
    /** The dialer has been shown. */
    public static boolean dialerShown;
    public static boolean loginPending;
}
