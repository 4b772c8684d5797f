package ysq.rpac.rpamc.common.constant;

import java.util.ArrayList;
import java.util.List;

import ysq.rpac.rpamc.common.utils.DateUtils;

/**
 * 机器人运行日志实体(ysq_ueba_log)
 */
public abstract class YsqUebaLogConstant implements YsqBaseConstant {

    /**
     * 表单
     */
    public static final String YSQ_UEBA_LOG = "ysq_ueba_log";

    /**
     * 任务编号
     */
    public static final String YSQ_JOB_NO = "ysq_job_no";

    /**
     * 日志时间
     */
    public static final String YSQ_LOG_TIME = "ysq_log_time";

    /**
     * 日志内容
     */
    public static final String YSQ_MESSAGE_TAG = "ysq_message_tag";

    /**
     * 动作，如 window
     */
    public static final String YSQ_ACTION = "ysq_action";

    /**
     * Type tags for the third element of a paramsKeyList entry. Entries are matched on this text,
     * so changing a value changes how each entry is read.
     */
    public static final String T_STRING = "string";
    public static final String T_INTEGER = "integer";
    public static final String T_DATE = "date";

    /**
     * Each entry is {key in the robot's log item, field key, type tag, date pattern}; the pattern
     * is read only for "date". The robot sends the log time as "yyyy-MM-dd HH:mm:ss,SSS". A new
     * list is built per call.
     */
    public static List<String[]> paramsKeyList() {
        // A null fourth element means the entry has no pattern. Only the date entry carries one.
        List<String[]> paramsKeyList = new ArrayList<String[]>();
        paramsKeyList.add(new String[]{"jobNo", YSQ_JOB_NO, T_STRING, null});
        // The pattern must match the robot's log time text, for example "2024-01-31 08:15:02,347".
        paramsKeyList.add(new String[]{"logTime", YSQ_LOG_TIME, T_DATE, DateUtils.LOGTIME_FORMATTER});
        paramsKeyList.add(new String[]{"message", YSQ_MESSAGE_TAG, T_STRING, null});
        paramsKeyList.add(new String[]{"action", YSQ_ACTION, T_STRING, null});
        return paramsKeyList;
    }
}
