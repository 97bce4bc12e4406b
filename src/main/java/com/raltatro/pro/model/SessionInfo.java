/*
 * Bundles a title, message, icon URI, flag and URL as mutable fields.
 */
package com.raltatro.pro.model;

import android.net.Uri;

public final class SessionInfo {
    public String title;
    public String message;
    public Uri iconUri;
    public Boolean networkType = false;
    public String url;
}
