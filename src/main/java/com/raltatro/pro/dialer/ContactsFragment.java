/*
 * Reads every phone entry from the device's contacts provider into the shared Home.callLogList,
 * then shows a filtered subset through a static adapter. Each view creation reloads the shared
 * list and starts with an empty query, so every entry shows. Typing in the search field filters
 * again, and a tap passes the row's number, name and photo URI to Home.placeCall. twoLineRow
 * builds the rows here and on the call log page.
 */
package com.raltatro.pro.dialer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltatro.pro.R;
import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.support.AppConfig;
import com.raltatro.pro.ui.home.Home;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's contacts, searchable; a tap calls the contact. The contacts are also kept in
 * Home.callLogList, where the call screen finds the name and picture of a dialled number.
 */
public final class ContactsFragment extends Fragment {
    /**
     * Static so other code can reach the current adapter; each onCreateView replaces it.
     */
    public static ContactsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, group, false);
        // Must run before filter, which reads Home.callLogList.
        loadContacts();
        adapter = new ContactsAdapter();
        // An empty query matches every contact.
        adapter.filter("");
        ListView list = view.findViewById(R.id.list_contacts);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position indexes the filtered list, not Home.callLogList.
                CallLogEntry contact = adapter.getItem(position);
                Home.getInstance().placeCall(contact.phoneNumber, contact.name, contact.image);
            }
        });
        // Published in AppConfig so other screens can reach the search field.
        AppConfig.searchInput = view.findViewById(R.id.edt_search);
        AppConfig.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Filters again on every edit, scanning the whole contact list each time.
                adapter.filter(text.toString());
            }
        });
        return view;
    }

    private void loadContacts() {
        // Clearing first keeps entries from doubling when the view is recreated; if the query
        // returns null the list stays empty.
        Home.callLogList.clear();
        // Only name, number and photo URI are requested, in that order, which is why the columns
        // are read as 0, 1 and 2. Rows come sorted by display name, and a contact with several
        // numbers gives one entry per number.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            CallLogEntry contact = new CallLogEntry();
            contact.name = cursor.getString(0);
            contact.phoneNumber = cursor.getString(1);
            contact.image = cursor.getString(2);
            Home.callLogList.add(contact);
        }
        cursor.close();
    }

    /** The contacts whose name or number holds the search text. */
    public static final class ContactsAdapter extends BaseAdapter {
        private final List<CallLogEntry> shown = new ArrayList<>();

        public void filter(String search) {
            // Locale.ROOT keeps the lowercasing independent of the device language. The name is
            // matched ignoring case but the number as typed, e.g. "ann" matches "Anna" and "555"
            // matches "+1 555 0100".
            String query = search.toLowerCase(Locale.ROOT);
            shown.clear();
            for (CallLogEntry contact : Home.callLogList) {
                if (contact.name.toLowerCase(Locale.ROOT).contains(query) || contact.phoneNumber.contains(query)) {
                    shown.add(contact);
                }
            }
            // Tells the ListView to redraw with the new rows.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public CallLogEntry getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position in the filtered list serves as the id, so ids change with every filter.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            return twoLineRow(parent.getContext(), row, parent, getItem(position).name, getItem(position).phoneNumber);
        }
    }

    /** A list row with a title and a line under it. */
    static View twoLineRow(Context context, View row, ViewGroup parent, String title, String subtitle) {
        // Reuses the recycled row when the list passes one in; the platform two-line layout is
        // inflated only otherwise.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(subtitle);
        return row;
    }
}
