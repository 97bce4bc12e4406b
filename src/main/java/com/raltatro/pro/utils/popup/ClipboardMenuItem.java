package com.raltatro.pro.utils.popup;

import android.graphics.drawable.Drawable;

/** One entry of a ClipboardPopup. */
public final class ClipboardMenuItem {
    /**
     * Not final: ClipboardPopup.addItem replaces an id of 0 with the entry's place, counted from
     * 1.
     */
    int id;
    final String title;
    final Drawable icon;

    public ClipboardMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    /** An entry whose id is its place in the popup, counted from 1. */
    public ClipboardMenuItem(String title) {
        this(0, title, null);
    }
}
