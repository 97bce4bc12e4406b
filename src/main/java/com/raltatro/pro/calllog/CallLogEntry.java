package com.raltatro.pro.calllog;

import java.util.Locale;

/**
 * A class to represent a call log entry.
 */
public final class CallLogEntry {
    public String name = "", phoneNumber = "", duration = "", displayTime = "", timestamp="";
    public String image;
    public int id;
    private String label = "", subtitle = "", type = "", tag = "";
    private int flags = 0;

    @Override
    public final boolean equals(Object o) {
        boolean b;
        // Any non-CallLogEntry, including null, is unequal.
        if (o == null || !(o instanceof CallLogEntry)) b = false;
        else {
            CallLogEntry c = (CallLogEntry) o;
            // Equality compares only phone numbers, ignoring case, so two entries with different
            // names, times or ids still count as equal.
            b = (this.phoneNumber.equalsIgnoreCase(c.phoneNumber));
        }
        return b;
    }

    /** Equal entries, by phone number ignoring case, hash alike. */
    @Override
    public final int hashCode() {
        return phoneNumber.toLowerCase(Locale.ROOT).hashCode();
    }
}
