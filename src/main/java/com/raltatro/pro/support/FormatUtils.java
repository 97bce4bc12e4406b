package com.raltatro.pro.support;

import java.text.DecimalFormat;
import java.util.Calendar;

public final class FormatUtils {
    /** Calendar days from the given time to today; negative for a day still to come. */
    public static int daysSince(Calendar time) {
        // Rounding absorbs 23- or 25-hour days at clock changes. For example, yesterday at 23:59
        // gives 1.
        return (int) Math.round((startOfDay(Calendar.getInstance()) - startOfDay(time)) / 86400000.0);
    }

    private static long startOfDay(Calendar time) {
        // A clone, so the caller's Calendar is not changed.
        Calendar day = (Calendar) time.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** The number in the given DecimalFormat pattern, e.g. ("00", 7) gives "07". */
    public static String format2(String pattern, int value) {
        return new DecimalFormat(pattern).format(value);
    }
}
