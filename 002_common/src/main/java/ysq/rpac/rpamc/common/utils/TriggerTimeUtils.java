package ysq.rpac.rpamc.common.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;

/**
 * Quartz cron checks and fire times.
 */
public class TriggerTimeUtils {

    private static Log log = LogFactory.getLog(TriggerTimeUtils.class);

    private TriggerTimeUtils() {
    }

    /**
     * True when the text is a valid Quartz cron expression.
     */
    public static boolean checkCronStr(String cron) {
        if (StringUtils.isBlank(cron)) {
            return false;
        }
        // The text is trimmed, so surrounding spaces are accepted. findNextTimes builds its
        // expression from the same trimmed text.
        return CronExpression.isValidExpression(cron.trim());
    }

    /**
     * The next count fire times strictly after from (now when from is null), in order; fewer
     * when the expression stops firing, and empty (never null) for an invalid expression.
     */
    public static List<Date> findNextTimes(String cron, int count, Date from) {
        List<Date> times = new ArrayList<>();
        if (count <= 0 || !checkCronStr(cron)) {
            return times;
        }
        CronExpression expression;
        try {
            expression = new CronExpression(cron.trim());
        } catch (ParseException e) {
            log.warn("cron表达式解析失败：" + cron + "，" + e.getMessage());
            return times;
        }
        Date current = from == null ? new Date() : from;
        for (int i = 0; i < count; i++) {
            // Each search starts from the previous fire time and returns a strictly later one, so
            // the list is increasing with no repeats. Null means the expression never fires again.
            Date next = expression.getNextValidTimeAfter(current);
            if (next == null) {
                break;
            }
            times.add(next);
            current = next;
        }
        return times;
    }
}
