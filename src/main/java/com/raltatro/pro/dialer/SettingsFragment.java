/*
 * Lists LauncherActivity.callLogs in that list's own order, through a static adapter that holds
 * the shared list itself. onResume refreshes the rows and shows the empty note only when the list
 * has no entries. A tap places a call with the entry's number, name and photo. Rows reuse
 * ContactsFragment.twoLineRow and show the name, or the number when there is no name, above the
 * time and duration.
 */
package com.raltatro.pro.dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.raltatro.pro.R;
import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.ui.home.Home;
import com.raltatro.pro.ui.launcher.LauncherActivity;

import java.util.List;

/**
 * The call log page: the recent calls, newest first, or a note when there are none; a tap calls
 * the number again.
 */
public final class SettingsFragment extends Fragment {
    /**
     * Static so other code can reach them; onResume relies on onCreateView having set both.
     */
    public static CallLogAdapter listHolder;
    public static View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_log, group, false);
        listHolder = new CallLogAdapter();
        emptyView = view.findViewById(R.id.text_empty);
        ListView list = view.findViewById(R.id.list_call_log);
        list.setAdapter(listHolder);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                CallLogEntry call = listHolder.getItem(position);
                Home.getInstance().placeCall(call.phoneNumber, call.name, call.image);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter holds the shared list by reference, so notifying is enough to show calls
        // added since the page was last visible.
        listHolder.notifyDataSetChanged();
        // Zero entries make the note VISIBLE; one or more make it GONE.
        emptyView.setVisibility(listHolder.list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Shows the launcher's list of recent calls. */
    public static final class CallLogAdapter extends BaseAdapter {
        /**
         * The same list object as LauncherActivity.callLogs, so changes there appear here after
         * the next notify.
         */
        public final List<CallLogEntry> list = LauncherActivity.callLogs;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CallLogEntry getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the entry's own id, so the id stays with the entry when the list shifts.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            CallLogEntry call = getItem(position);
            // Falls back to the number when the name is null or empty.
            String title = call.name == null || call.name.isEmpty() ? call.phoneNumber : call.name;
            // The subtitle joins the display time and the duration with three spaces.
            return ContactsFragment.twoLineRow(parent.getContext(), row, parent, title, call.displayTime + "   " + call.duration);
        }
    }
}
