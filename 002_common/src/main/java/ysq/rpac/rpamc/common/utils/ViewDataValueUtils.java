package ysq.rpac.rpamc.common.utils;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Reads view values as text for the schedule forms. The time field ysq_sch_time holds the time
 * of day as an Integer number of seconds since midnight; getValHourMinStr and
 * parseStrToHourMinVal convert between that value and "HH:mm" text.
 */
public class ViewDataValueUtils {

    /**
     * Each part takes one or two digits and seconds are optional, so "9:5" reads as 09:05. The
     * pattern alone allows values up to 99.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?$");

    /**
     * 86400, used as an exclusive upper bound.
     */
    private static final int SECONDS_OF_DAY = 24 * 3600;

    private ViewDataValueUtils() {
    }

    /**
     * The value as text, "" when it is null.
     */
    public static String getValStr(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The time field as "HH:mm" ("HH:mm:ss" when it has seconds), "" when empty or unreadable.
     */
    public static String getValHourMinStr(IDataModel model, String key) {
        Integer seconds = toSecondsOfDay(model.getValue(key));
        return seconds == null ? "" : formatSecondsOfDay(seconds);
    }

    /**
     * The value to set into the time field for "HH:mm" (or "HH:mm:ss") text: seconds since
     * midnight, or null when the text is blank or not a time of day.
     */
    public static Integer parseStrToHourMinVal(String hourMin) {
        if (hourMin == null) {
            return null;
        }
        Matcher matcher = TIME_PATTERN.matcher(hourMin.trim());
        if (!matcher.matches()) {
            return null;
        }
        int hour = Integer.parseInt(matcher.group(1));
        int minute = Integer.parseInt(matcher.group(2));
        int second = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        // The range check rejects what the pattern lets through, such as "24:00" or "12:60".
        if (hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        // For example, "08:30" gives 30600 and "08:30:15" gives 30615.
        return hour * 3600 + minute * 60 + second;
    }

    /**
     * Seconds since midnight as "HH:mm", or "HH:mm:ss" when the seconds are not zero.
     */
    static String formatSecondsOfDay(int seconds) {
        // Expects a value from 0 to 86399. 30615 gives "08:30:15"; 30600 gives "08:30".
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        if (second == 0) {
            return String.format("%02d:%02d", hour, minute);
        }
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private static Integer toSecondsOfDay(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            long seconds = ((Number) value).longValue();
            // Numbers outside a single day give null rather than wrapping around.
            return seconds >= 0 && seconds < SECONDS_OF_DAY ? (int) seconds : null;
        }
        if (value instanceof Date) {
            // Only the time of day in the default time zone is kept. The date part and the
            // milliseconds are dropped.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60
                    + calendar.get(Calendar.SECOND);
        }
        if (value instanceof LocalTime) {
            return ((LocalTime) value).toSecondOfDay();
        }
        String text = value.toString().trim();
        // Digit-only text goes through the number path. Text too long for a Long gives null.
        if (text.matches("\\d+")) {
            try {
                return toSecondsOfDay(Long.valueOf(text));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Anything else is read as "HH:mm" or "HH:mm:ss" text.
        return parseStrToHourMinVal(text);
    }
}
