/*
 * Checks the schedule form inputs per mode in buildCommands and produces the normalized
 * command/time pair that is stored. getCronExpression later reads such a pair back, with the same
 * private parsers, into a Quartz expression and a Chinese description. Numeric ranges are checked
 * in parseInt, and lists are collected into sorted, duplicate-free sets. Times of day go through
 * ViewDataValueUtils, which converts text to seconds of day and formats seconds back to text.
 */
package ysq.rpac.rpamc.common.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.ScheduleModelEnums;

/**
 * Turns the schedule form inputs into the stored command/time pair and into a Quartz cron
 * expression (seconds minutes hours day-of-month month day-of-week [year]) with a readable
 * description.
 *
 * <p>Stored command and time per mode:
 * <ul>
 * <li>cron: the expression / ""</li>
 * <li>time (run once): "yyyy-MM-dd HH:mm" / "HH:mm"</li>
 * <li>min: minute interval / ""</li>
 * <li>hour: hour interval / minute of the hour</li>
 * <li>day: "" / "HH:mm"</li>
 * <li>week: week days as a multi-select value, e.g. ",1,3," (1 = Monday ... 7 = Sunday) / "HH:mm"</li>
 * <li>month: days + " " + months, e.g. ",1,15, ,3,6," / "HH:mm"</li>
 * </ul>
 * Lists are read from the multi-select form (",1,3,") or plain ("1,3") and stored in the
 * multi-select form. Times of day may carry seconds ("HH:mm:ss").
 */
public class CronExpressionUtils {

    /**
     * Indexed by week day minus one, so day 1 maps to MON and day 7 to SUN; WEEK_NAMES follows the
     * same order.
     */
    private static final String[] WEEK_CRON = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    private static final String[] WEEK_NAMES = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    /**
     * Longest length of each month, with February at 29, so day 29 is accepted for a February
     * schedule.
     */
    private static final int[] MONTH_DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * uuuu is needed because STRICT resolving of yyyy would also require an era, and STRICT also
     * rejects impossible dates such as February 30. The hour may have one digit and the seconds
     * are optional, so an input ending in 9:30 parses to 09:30:00.
     */
    private static final DateTimeFormatter ONCE_PARSER =
            DateTimeFormatter.ofPattern("uuuu-MM-dd H:mm[:ss]").withResolverStyle(ResolverStyle.STRICT);

    private static final DateTimeFormatter ONCE_MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static final DateTimeFormatter ONCE_SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private CronExpressionUtils() {
    }

    /**
     * Returns {command, time} for the mode, or null when an input the mode needs is missing or
     * invalid.
     */
    public static String[] buildCommands(String schModel, String cronExpression, String minSplit, String hourSplit,
                                         String schTime, String week, String monthSelMonth, String monthSelDay) {
        // A null or unknown mode matches no branch and ends with null.
        String mode = StringUtils.trimToEmpty(schModel);
        if (ScheduleModelEnums.CRON.getCode().equals(mode)) {
            String cron = StringUtils.trimToEmpty(cronExpression);
            return cron.isEmpty() ? null : new String[]{cron, ""};
        }
        if (ScheduleModelEnums.TIME.getCode().equals(mode)) {
            // The run-once time may be a full date and time, or only a time of day, which is then
            // placed at its next occurrence.
            LocalDateTime once = parseOnce(schTime);
            if (once == null) {
                Integer seconds = ViewDataValueUtils.parseStrToHourMinVal(schTime);
                if (seconds == null) {
                    return null;
                }
                once = nextOccurrence(seconds);
            }
            // The time field is rebuilt from the resolved moment, so it matches the stored
            // date-time even when only a time of day was given.
            int seconds = once.getHour() * 3600 + once.getMinute() * 60 + once.getSecond();
            return new String[]{formatOnce(once), ViewDataValueUtils.formatSecondsOfDay(seconds)};
        }
        if (ScheduleModelEnums.MIN.getCode().equals(mode)) {
            Integer minutes = parseInt(minSplit, 1, 59);
            return minutes == null ? null : new String[]{String.valueOf(minutes), ""};
        }
        if (ScheduleModelEnums.HOUR.getCode().equals(mode)) {
            Integer hours = parseInt(hourSplit, 1, 23);
            // A blank minute means minute 0 of the hour.
            Integer minute = StringUtils.isBlank(minSplit) ? Integer.valueOf(0) : parseInt(minSplit, 0, 59);
            if (hours == null || minute == null) {
                return null;
            }
            return new String[]{String.valueOf(hours), String.valueOf(minute)};
        }
        // The time of day is checked before the mode, so day, week and month all need a valid
        // time, and an unknown mode with a bad time also gives null.
        String time = normalizeTime(schTime);
        if (time == null) {
            return null;
        }
        if (ScheduleModelEnums.DAY.getCode().equals(mode)) {
            return new String[]{"", time};
        }
        if (ScheduleModelEnums.WEEK.getCode().equals(mode)) {
            TreeSet<Integer> days = parseList(week, CronExpressionUtils::parseWeekDay);
            return days == null ? null : new String[]{toComboValue(days), time};
        }
        if (ScheduleModelEnums.MONTH.getCode().equals(mode)) {
            TreeSet<Integer> days = parseList(monthSelDay, s -> parseInt(s, 1, 31));
            TreeSet<Integer> months = parseList(monthSelMonth, s -> parseInt(s, 1, 12));
            // The smallest day must exist in some chosen month: days 30 and 31 with only February
            // give null, while day 31 with February and March passes.
            if (days == null || months == null || !dayInMonths(days, months)) {
                return null;
            }
            // Days given as 31,1 with month 4 are stored as ,1,31, ,4, because the sets are
            // sorted.
            return new String[]{toComboValue(days) + " " + toComboValue(months), time};
        }
        return null;
    }

    /**
     * Returns {mode, cron expression, description} for a stored command and time, or null when
     * they do not fit the mode.
     */
    public static String[] getCronExpression(String schModel, String command, String time) {
        String mode = StringUtils.trimToEmpty(schModel);
        String cron;
        String desc;
        if (ScheduleModelEnums.CRON.getCode().equals(mode)) {
            cron = StringUtils.trimToEmpty(command);
            if (cron.isEmpty()) {
                return null;
            }
            desc = "按Cron表达式执行：" + cron;
        } else if (ScheduleModelEnums.TIME.getCode().equals(mode)) {
            LocalDateTime once = parseOnce(command);
            if (once == null) {
                return null;
            }
            // These are the Quartz fields with the year added; day-of-week is ? because the day of
            // month is set. Day 1 of month 5 at 09:30:00 gives 0 30 9 1 5 ? followed by the year.
            cron = once.getSecond() + " " + once.getMinute() + " " + once.getHour() + " " + once.getDayOfMonth()
                    + " " + once.getMonthValue() + " ? " + once.getYear();
            desc = "在" + formatOnce(once) + "执行一次";
        } else if (ScheduleModelEnums.MIN.getCode().equals(mode)) {
            Integer minutes = parseInt(command, 1, 59);
            if (minutes == null) {
                return null;
            }
            // 0/N counts from minute 0 of each hour, so an interval of 25 fires at :00, :25 and
            // :50, and then again at the next :00.
            cron = "0 0/" + minutes + " * * * ?";
            desc = "每隔" + minutes + "分钟执行一次";
        } else if (ScheduleModelEnums.HOUR.getCode().equals(mode)) {
            Integer hours = parseInt(command, 1, 23);
            Integer minute = StringUtils.isBlank(time) ? Integer.valueOf(0) : parseInt(time, 0, 59);
            if (hours == null || minute == null) {
                return null;
            }
            // Fires at the given minute every N hours from midnight: 6 hours at minute 10 gives 0
            // 10 0/6 * * ?, firing at 00:10, 06:10, 12:10 and 18:10.
            cron = "0 " + minute + " 0/" + hours + " * * ?";
            desc = "每隔" + hours + "小时执行一次，在第" + minute + "分钟";
        } else {
            Integer seconds = ViewDataValueUtils.parseStrToHourMinVal(time);
            if (seconds == null) {
                return null;
            }
            // Splits the seconds of day into the Quartz second, minute and hour fields: 34215
            // (09:30:15) gives 15 30 9.
            String timeCron = (seconds % 60) + " " + (seconds % 3600 / 60) + " " + (seconds / 3600);
            String timeText = ViewDataValueUtils.formatSecondsOfDay(seconds);
            if (ScheduleModelEnums.DAY.getCode().equals(mode)) {
                cron = timeCron + " * * ?";
                desc = "每天" + timeText + "执行";
            } else if (ScheduleModelEnums.WEEK.getCode().equals(mode)) {
                TreeSet<Integer> days = parseList(command, CronExpressionUtils::parseWeekDay);
                if (days == null) {
                    return null;
                }
                List<String> cronDays = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (Integer day : days) {
                    cronDays.add(WEEK_CRON[day - 1]);
                    names.add(WEEK_NAMES[day - 1]);
                }
                // Day of month is ? because day-of-week is set; days 1 and 3 give ? * MON,WED.
                cron = timeCron + " ? * " + String.join(",", cronDays);
                desc = "每" + String.join("、", names) + " " + timeText + "执行";
            } else if (ScheduleModelEnums.MONTH.getCode().equals(mode)) {
                // The stored month command has its days and months separated by whitespace, so
                // exactly two parts are required.
                String[] dayAndMonth = StringUtils.trimToEmpty(command).split("\\s+");
                if (dayAndMonth.length != 2) {
                    return null;
                }
                TreeSet<Integer> days = parseList(dayAndMonth[0], s -> parseInt(s, 1, 31));
                TreeSet<Integer> months = parseList(dayAndMonth[1], s -> parseInt(s, 1, 12));
                if (days == null || months == null) {
                    return null;
                }
                // Days 1 and 15 in months 3 and 6 at 09:30 give 0 30 9 1,15 3,6 ?.
                cron = timeCron + " " + joinInts(days, ",", "") + " " + joinInts(months, ",", "") + " ?";
                desc = "每年" + joinInts(months, "、", "月") + "的" + joinInts(days, "、", "日") + " " + timeText + "执行";
            } else {
                return null;
            }
        }
        return new String[]{mode, cron, desc};
    }

    private static Integer parseInt(String text, int min, int max) {
        String value = StringUtils.trimToEmpty(text);
        // At most nine digits and no sign are allowed, so Integer.parseInt cannot overflow, and
        // values such as -1 or +5 are refused.
        if (!value.matches("\\d{1,9}")) {
            return null;
        }
        int number = Integer.parseInt(value);
        return number < min || number > max ? null : number;
    }

    /**
     * Week day 1 = Monday ... 7 = Sunday (0 is also Sunday), or MON ... SUN.
     */
    private static Integer parseWeekDay(String text) {
        String value = StringUtils.trimToEmpty(text).toUpperCase(Locale.ROOT);
        for (int i = 0; i < WEEK_CRON.length; i++) {
            if (WEEK_CRON[i].equals(value)) {
                return i + 1;
            }
        }
        Integer day = parseInt(value, 0, 7);
        if (day == null) {
            return null;
        }
        // 0 is mapped to 7, so both Sunday forms give the same day.
        return day == 0 ? 7 : day;
    }

    /**
     * The distinct values of a comma-separated list in ascending order; null when the list is
     * empty or has a value the parser refuses.
     */
    private static TreeSet<Integer> parseList(String text, Function<String, Integer> parser) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        TreeSet<Integer> values = new TreeSet<>();
        // Blank items from leading, trailing or doubled commas are skipped, so ,1,3, and 1,3 give
        // the same set.
        for (String item : text.split(",")) {
            if (StringUtils.isBlank(item)) {
                continue;
            }
            Integer value = parser.apply(item);
            if (value == null) {
                // One refused item fails the whole list rather than being dropped.
                return null;
            }
            // The TreeSet sorts and removes repeats: 3,1,3 gives {1, 3}.
            values.add(value);
        }
        return values.isEmpty() ? null : values;
    }

    /**
     * True when at least one of the days exists in at least one of the months.
     */
    private static boolean dayInMonths(TreeSet<Integer> days, TreeSet<Integer> months) {
        for (Integer month : months) {
            // Checking the smallest day is enough: if it fits a month, at least one day exists
            // there.
            if (days.first() <= MONTH_DAYS[month - 1]) {
                return true;
            }
        }
        return false;
    }

    private static String toComboValue(TreeSet<Integer> values) {
        // {1, 3} becomes ,1,3, which is the multi-select form.
        return "," + joinInts(values, ",", "") + ",";
    }

    private static String joinInts(TreeSet<Integer> values, String separator, String suffix) {
        List<String> items = new ArrayList<>();
        for (Integer value : values) {
            // With suffix 月 and separator 、, {3, 6} becomes 3月、6月.
            items.add(value + suffix);
        }
        return String.join(separator, items);
    }

    private static String normalizeTime(String text) {
        Integer seconds = ViewDataValueUtils.parseStrToHourMinVal(text);
        // Parsing and then formatting back puts the time into ViewDataValueUtils' output form
        // before it is stored.
        return seconds == null ? null : ViewDataValueUtils.formatSecondsOfDay(seconds);
    }

    private static LocalDateTime parseOnce(String text) {
        String value = StringUtils.trimToEmpty(text);
        if (value.isEmpty()) {
            return null;
        }
        try {
            return LocalDateTime.parse(value, ONCE_PARSER);
        } catch (DateTimeParseException e) {
            // Malformed or impossible date-times give null instead of an exception.
            return null;
        }
    }

    private static String formatOnce(LocalDateTime once) {
        // A moment at 09:30:00 is written without seconds as yyyy-MM-dd HH:mm, while 09:30:15
        // keeps its seconds.
        return once.getSecond() == 0 ? once.format(ONCE_MINUTE) : once.format(ONCE_SECOND);
    }

    /**
     * The next moment at this time of day: today when it is still ahead, otherwise tomorrow.
     */
    private static LocalDateTime nextOccurrence(int secondsOfDay) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        LocalDateTime today = now.toLocalDate().atStartOfDay().plusSeconds(secondsOfDay);
        // isAfter is strict and the nanos are cleared first, so a time equal to now is moved to
        // tomorrow; at 14:00, an input of 09:30 gives tomorrow at 09:30.
        return today.isAfter(now) ? today : today.plusDays(1);
    }
}
