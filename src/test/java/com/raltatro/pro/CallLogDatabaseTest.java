/*
 * Checks that deleting one call-log row reloads LauncherActivity's static call list, newest first.
 * Today's entries show a clock time, and older ones show a day label.
 */
package com.raltatro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.data.database.CallLogDatabase;
import com.raltatro.pro.ui.launcher.LauncherActivity;

import host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallLogDatabaseTest {
    private final CallLogDatabase db = new CallLogDatabase(AppHost.app());

    /**
     * Writes a raw call_log row with the time as a string of epoch milliseconds, and returns the
     * row id that insert gives.
     */
    private long insert(String number, Calendar when) {
        ContentValues row = new ContentValues();
        row.put("phonenumber", number);
        row.put("datetime", Long.toString(when.getTimeInMillis()));
        return db.getWritableDatabase().insert("call_log", null, row);
    }

    private static Calendar daysAgo(int days) {
        Calendar when = Calendar.getInstance();
        // Noon keeps the time away from midnight, so going back whole days stays on the intended
        // calendar day even across a daylight-saving shift.
        when.set(Calendar.HOUR_OF_DAY, 12);
        when.add(Calendar.DAY_OF_YEAR, -days);
        return when;
    }

    @Test
    public void deletingACallReloadsTheNewestFirstWithTheirDays() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        insert("1", daysAgo(3));
        long gone = insert("2", daysAgo(2));
        insert("3", daysAgo(1));
        insert("4", today);

        // Deletes by the id that insert returned, here the row for number 2.
        db.deleteCallLog((int) gone);

        assertEquals(3, db.getCallCount());
        assertEquals(3, LauncherActivity.callLogs.size());
        CallLogEntry newest = LauncherActivity.callLogs.get(0);
        assertEquals("4", newest.phoneNumber);
        // Today's entry shows the 09:05 set above, while the entries 1 and 3 days back show day
        // labels instead of times.
        assertEquals("09:05", newest.displayTime);
        assertEquals("Yesterday", LauncherActivity.callLogs.get(1).displayTime);
        assertEquals("3 Days Ago", LauncherActivity.callLogs.get(2).displayTime);
        assertTrue(LauncherActivity.callLogs.stream().noneMatch(entry -> entry.phoneNumber.equals("2")));
    }

    @After
    public void close() {
        db.close();
        LauncherActivity.callLogs.clear();
    }
}
