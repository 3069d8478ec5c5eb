// Stand-in for the maker's date helpers.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The date as text in the pattern (null: yyyy-MM-dd HH:mm:ss); blank for no date. */
    public static String date2str(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).format(date);
    }

    /**
     * The date of the text in the pattern; with no pattern the text may be yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or
     * Date.toString()'s form. Null for blank or unreadable text.
     */
    public static Date string2date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat[] formats = pattern != null ? new SimpleDateFormat[] { new SimpleDateFormat(pattern) }
                : new SimpleDateFormat[] { new SimpleDateFormat(DEFAULT_PATTERN), new SimpleDateFormat("yyyy-MM-dd"),
                        new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US) };
        for (SimpleDateFormat format : formats) {
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                continue;
            }
        }
        return null;
    }

    /** The date the given number of months earlier. */
    public static Date getPreviousSomeMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, -months);
        return c.getTime();
    }

    /** The day the given number of months earlier, as yyyy-MM-dd. */
    public static String getPreviousSomeMonthStingDate(Date date, int months) {
        return date2str(getPreviousSomeMonth(date, months), "yyyy-MM-dd");
    }

    /** The last millisecond of the date's day. */
    public static Date getFormatDateEndMaxDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
