/*
 * Turns the schedule form's inputs into a Quartz expression with CronExpressionUtils. It then
 * checks the next two fire times TriggerTimeUtils gives from one fixed start, so each expected
 * value can be read off a calendar. Inputs out of range or missing must be refused before any
 * expression is built, and an invalid expression gives no times.
 */
package ysq.rpac.rpamc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import ysq.rpac.rpamc.common.utils.CronExpressionUtils;
import ysq.rpac.rpamc.common.utils.TriggerTimeUtils;

/** Each schedule mode gives a cron expression and the fire times the scheduler will use. */
class ScheduleTimeTest {
    /**
     * Parsing and formatting share this formatter and its default time zone, so the expected
     * strings are wall-clock times in that zone.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /** The next two fire times after 2026-03-04 10:07 (a Wednesday) for the form's inputs. */
    private List<String> next(String mode, String cron, String min, String hour, String time, String week, String months, String days) throws Exception {
        // The two command strings from buildCommands are passed on to getCronExpression, and
        // element 1 of its result is the cron text that gets checked and fired.
        String[] cmd = CronExpressionUtils.buildCommands(mode, cron, min, hour, time, week, months, days);
        String[] conf = CronExpressionUtils.getCronExpression(mode, cmd[0], cmd[1]);
        assertTrue(TriggerTimeUtils.checkCronStr(conf[1]), conf[1]);
        List<String> out = new ArrayList<>();
        // The fire times returned are strictly after 10:07, so a slot at exactly the start would
        // not appear.
        for (Date d : TriggerTimeUtils.findNextTimes(conf[1], 2, FMT.parse("2026-03-04 10:07"))) {
            out.add(FMT.format(d));
        }
        return out;
    }

    @Test
    void everyModeFiresWhenItsInputsSay() throws Exception {
        // A minute value of 30 fires at 10:30 and 11:00. Minute 15 with hour 12 fires at 12:15 and
        // then at 00:15. Daily 08:30 is already past at 10:07, so the first firing is the next
        // day.
        assertEquals(List.of("2026-03-04 10:30", "2026-03-04 11:00"), next("min", "", "30", "", "", "", "", ""));
        assertEquals(List.of("2026-03-04 12:15", "2026-03-05 00:15"), next("hour", "", "15", "12", "", "", "", ""));
        assertEquals(List.of("2026-03-05 08:30", "2026-03-06 08:30"), next("day", "", "", "", "08:30", "", "", ""));
        // Starting from Wednesday the 4th, ",1,5," fires on Friday the 6th and then Monday the
        // 9th, so 1 is Monday and 5 is Friday here.
        assertEquals(List.of("2026-03-06 09:00", "2026-03-09 09:00"), next("week", "", "", "", "09:00", ",1,5,", "", ""));
        // Months 3 and 6 with days 1 and 15 give March 15 first, since March 1 has passed, and
        // then June 1.
        assertEquals(List.of("2026-03-15 07:00", "2026-06-01 07:00"), next("month", "", "", "", "07:00", "", ",3,6,", ",1,15,"));
        assertEquals(List.of("2026-03-04 12:00", "2026-03-05 12:00"), next("cron", "0 0 12 * * ?", "", "", "", "", "", ""));
    }

    @Test
    void badInputsAreRefused() {
        // Refused in turn: minute 60, a day mode with no time, and February 31, a date that never
        // exists.
        assertNull(CronExpressionUtils.buildCommands("min", "", "60", "", "", "", "", ""));
        assertNull(CronExpressionUtils.buildCommands("day", "", "", "", "", "", "", ""));
        assertNull(CronExpressionUtils.buildCommands("month", "", "", "", "08:00", "", ",2,", ",31,"));
        // Hour 25 is out of range. An unparsable expression yields an empty list rather than null.
        assertFalse(TriggerTimeUtils.checkCronStr("0 0 25 * * ?"));
        assertTrue(TriggerTimeUtils.findNextTimes("not a cron", 3, new Date()).isEmpty());
    }
}
