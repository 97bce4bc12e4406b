/*
 * Builds a white, vertical list of text entries inside a focusable PopupWindow sized to its
 * content. addItem appends entries, and show drops the window below an anchor view. A click on an
 * entry dismisses the window, then passes the entry's id to whatever listener is set at that
 * moment.
 */
package com.raltatro.pro.utils.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A small menu shown under a view; a tap on an entry closes it and tells the listener the entry's id. */
public final class ClipboardPopup {
    public interface PopupListener {
        void onItemSelected(int id);
    }

    /**
     * Read at click time, so it can be set after the entries are added; when it is null, a tap
     * only closes the menu.
     */
    public PopupListener listener;
    private final Context context;
    private final LinearLayout items;
    private final PopupWindow window;

    public ClipboardPopup(Context context) {
        this.context = context;
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        items.setBackgroundColor(Color.WHITE);
        window = new PopupWindow(items, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void addItem(final ClipboardMenuItem item) {
        // An id of 0 asks for the entry's place counted from 1: the third entry added with id 0
        // gets 2 + 1 = 3.
        if (item.id == 0) {
            item.id = items.getChildCount() + 1;
        }
        TextView entry = new TextView(context);
        entry.setText(item.title);
        entry.setTextColor(Color.BLACK);
        entry.setPadding(32, 24, 48, 24);
        entry.setCompoundDrawablePadding(24);
        entry.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first, so a listener that opens another screen or popup finds this one
                // already closed.
                hide();
                if (listener != null) {
                    listener.onItemSelected(item.id);
                }
            }
        });
        items.addView(entry);
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void hide() {
        window.dismiss();
    }
}
