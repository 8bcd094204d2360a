/*
 * Formats durations given in seconds as "m:ss" or "h:mm:ss" text and formats Calendar dates with
 * locale-aware patterns. It also parses "/Date(ms)/" JSON timestamps and converts between seconds,
 * minutes and milliseconds.
 */
package com.renbenor.androidclient.util;

import android.text.format.DateFormat;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RenbenorTimeUtils {
    private static final int SECONDS_IN_HOUR = 3600;
    private static final int SECONDS_IN_MINUTE = 60;

    public static String formatDoubleTime (double seconds, boolean round) {
    	return formatTimeStr(seconds, round, false);
    }
    
    public static String formatDoubleTimeHHMM00 (double seconds, boolean round) {
    	return formatTimeStr(seconds, round, true);
    }
    
    private static String formatTimeStr(double seconds, boolean round, boolean roundSeconds) {
    	// With round set, Math.round is used; otherwise the cast truncates toward zero. For
    	// example, 59.6 gives 60 or 59.
    	int seconds_i = (int) (round ? Math.round(seconds) : seconds);
    	// For example, 3725 s gives h=1, m=2 and s=5, which prints " 1:02:05"; the HHMM00 variant
    	// prints " 1:02:00".
    	int h = (seconds_i / SECONDS_IN_HOUR);
    	int m = (seconds_i % SECONDS_IN_HOUR) / SECONDS_IN_MINUTE;
    	int s = roundSeconds ? 0 : seconds_i % SECONDS_IN_MINUTE;
    	return formatHMS(h, m, s);
    }
    
    private static String formatHMS(int h, int m, int s) {
        if(h != 0) {
            // The leading field is padded with a space rather than a zero, so 65 s prints " 1:05".
            // The hour part appears only when it is non-zero.
            return String.format(Locale.US, "%2d:%02d:%02d", h, m, s); 
        } else {
            return String.format(Locale.US, "%2d:%02d", m, s);
        }
    }

    public static String calendarToFormattedDate(Calendar c) {

        // Tablets get the long written date and phones get the short numeric date, both following
        // the device locale settings.
        java.text.DateFormat utcDateFormat = RenbenorEnvironment.instance().isTablet()?
                DateFormat.getLongDateFormat(ActivityBase.getAppContext()) :
                DateFormat.getDateFormat(ActivityBase.getAppContext());

        return utcDateFormat.format(c.getTime());
    }

    public static String calendarToFormattedYearMonth(Calendar c) {
        // The pattern comes from a string resource and is applied in the default locale.
        SimpleDateFormat utcDateFormat = new SimpleDateFormat(
                RenbenorEnvironment.instance().getStringFromResources(R.string.util_year_month_format));
        return utcDateFormat.format(c.getTime());
    }
    
    /**
     * Expects the "/Date(ms)/" form, so "/Date(1000)/" gives epoch plus 1000 ms. A time-zone offset
     * after the number, as in "/Date(1000+0100)/", is dropped, since the number is already in UTC.
     * Any other text makes Long.valueOf throw.
     */
    public static Calendar parseJSONTime(String s){
    	Calendar cal = Calendar.getInstance();
    	// The lookbehind splits only at a sign that follows a digit, so a leading minus for dates
    	// before the epoch is kept: "/Date(-1000)/" gives -1000.
    	cal.setTimeInMillis(Long.valueOf(s.replace("/Date(", "").replace(")/", "").split("(?<=\\d)[+-]")[0]));
    	return cal;
    }

    public static int doubleTimeToMinutes(double timeDoubleSeconds){
        // Truncates partial minutes, e.g. 119.9 s gives 1.
        return (int) (timeDoubleSeconds / SECONDS_IN_MINUTE);
    }

    public static long minutesToMillis(int minutes){
        // The long literal makes the final multiplication use long arithmetic, e.g. 60000 minutes
        // gives 3,600,000,000 ms, which is beyond int range.
        return minutes * SECONDS_IN_MINUTE * 1000L;
    }
    
}
