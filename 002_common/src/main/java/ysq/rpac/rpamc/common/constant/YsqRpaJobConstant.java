/*
 * Names the RPA job bill and gives one constant per property key, then joins all of those keys
 * into the select list that selAllFileds returns. Callers use the constants in place of literal
 * keys, so each key is spelled in one place. A property declared here is loaded only once it is
 * also appended in selAllFileds, and that list follows the order of the declarations.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * RPA 任务(作业)
 */
public class YsqRpaJobConstant implements YsqBaseConstant {

    /**
     * Private, so the holder is used only through its static constants and method.
     */
    private YsqRpaJobConstant() {
    }

    /**
     * 任务单据标识
     */
    public static final String YSQ_RPA_JOB = "ysq_rpa_job";

    /**
     * Primary key of the bill. selAllFileds writes it first, with no leading comma.
     */
    public static final String ID = "id";
    /**
     * 组织
     */
    public static final String ORG = "org";
    /**
     * Job number. JobQueueProducer keys its queue and its stopping set by a job's jobNo, and a
     * queued entry with a blank job number is given its hash key instead.
     */
    public static final String YSQ_JOB_NO = "ysq_job_no";
    /**
     * Holds a RpaJobStatusEnums code, such as "pending" or "run_outtime".
     */
    public static final String YSQ_STATUS = "ysq_status";
    /**
     * Holds a ProcessesStatusEnums code. "release" is the only one defined.
     */
    public static final String YSQ_WORK_STATUS = "ysq_work_status";
    /**
     * 调度计划id
     */
    public static final String YSQ_SCH_FID = "ysq_sch_fid";
    public static final String YSQ_SCH_NAME = "ysq_sch_name";
    public static final String YSQ_SCH_TYPE = "ysq_sch_type";
    public static final String YSQ_JOB_TYPE = "ysq_job_type";
    /**
     * 工作包类型：流程类型 standard/common
     */
    public static final String YSQ_COM_JOB_TYPE = "ysq_com_job_type";
    /**
     * 产生方式：manual_run/task_scheduling
     */
    public static final String YSQ_PRODUCE_TYPE = "ysq_produce_type";
    /**
     * JobQueueProducer sorts queued jobs by this order after priority and before job time. When
     * the order is missing it uses the job time, and when both are missing the job goes last.
     */
    public static final String YSQ_JOB_ORDER = "ysq_job_order";
    /**
     * 当前执行机器人编号，"-编号-"
     */
    public static final String YSQ_CURR_ROBOT_NO = "ysq_curr_robot_no";
    public static final String YSQ_CURR_ROBOT_NAME = "ysq_curr_robot_name";
    /**
     * 可执行机器人，"-编号-,-编号-"
     */
    public static final String YSQ_EXEC_ROBOTS_NO = "ysq_exec_robots_no";
    public static final String YSQ_EXEC_ROBOTS_NAMES = "ysq_exec_robots_names";
    public static final String YSQ_EXEC_ROBOTS_ALIAS = "ysq_exec_robots_alias";
    /**
     * 流程(版本)id
     */
    public static final String YSQ_PROC_FID = "ysq_proc_fid";
    public static final String YSQ_PROC_CODE = "ysq_proc_code";
    public static final String YSQ_PROC_NAME = "ysq_proc_name";
    public static final String YSQ_PROC_FILE = "ysq_proc_file";
    public static final String YSQ_PROC_VER = "ysq_proc_ver";
    public static final String YSQ_PUBLISH_TIME = "ysq_publish_time";
    public static final String YSQ_OWNER_USER_FID = "ysq_owner_user_fid";
    public static final String YSQ_OWNER_USER_ALIAS = "ysq_owner_user_alias";
    public static final String YSQ_DEVELOPER_USER_FID = "ysq_developer_user_fid";
    public static final String YSQ_DEVELOPER_USER_ALIAS = "ysq_developer_user_alias";
    /**
     * 计划执行时间
     */
    public static final String YSQ_SCHEDULE_TIME = "ysq_schedule_time";
    /**
     * 任务产生时间
     */
    public static final String YSQ_JOB_TIME = "ysq_job_time";
    public static final String YSQ_PENDING_TIMEOUT = "ysq_pending_timeout";
    public static final String YSQ_RUNNING_TIMEOUT = "ysq_running_timeout";
    public static final String YSQ_AUTO_STOP_TIME = "ysq_auto_stop_time";
    public static final String YSQ_FAIL_TRY_TIMES = "ysq_fail_try_times";
    public static final String YSQ_RUN_TIMES = "ysq_run_times";
    public static final String YSQ_PROC_HAND_DO_MIN = "ysq_proc_hand_do_min";
    /**
     * 流程参数(Base64)
     */
    public static final String YSQ_PARAMETER = "ysq_parameter";
    /**
     * JobQueueProducer ranks "higher" first, then "high", then "middle". Every other value, null
     * included, gets rank 3 and comes after those three.
     */
    public static final String YSQ_PRIORITY = "ysq_priority";
    public static final String YSQ_DESCRIPTION = "ysq_description";
    public static final String YSQ_APPLY_USERS_FIDS = "ysq_apply_users_fids";
    public static final String YSQ_APPLY_USERS_DESC = "ysq_apply_users_desc";
    public static final String YSQ_START_TIME = "ysq_start_time";
    public static final String YSQ_END_TIME = "ysq_end_time";
    public static final String YSQ_EXCEPTION_NAME = "ysq_exception_name";
    public static final String YSQ_EXCEPTION_CONTENT_TAG = "ysq_exception_content_tag";
    public static final String YSQ_STUDIO_VER = "ysq_studio_ver";
    public static final String YSQ_PROC_VER_DESC = "ysq_proc_ver_desc";

    // Columns written by the status change task, not held by RpaJobVO.
    public static final String YSQ_PENDING_TIME = "ysq_pending_time";
    public static final String YSQ_RUN_TIME_SEC = "ysq_run_time_sec";
    public static final String YSQ_ROBOT_START_TIME = "ysq_robot_start_time";
    public static final String YSQ_ROBOT_END_TIME = "ysq_robot_end_time";
    public static final String YSQ_RESULT_CHANGE_TYPE = "ysq_result_change_type";
    public static final String YSQ_FILE_REF_COUNT = "ysq_file_ref_count";

    /**
     * Every ysq_rpa_job column: those RpaJobVO maps, then those the status change task writes.
     */
    public static String selAllFileds() {
        // Every key after ID is appended with a "," prefix. A key added here needs that prefix, or
        // it fuses with the key before it.
        StringBuilder allFileds = new StringBuilder();
        // Each key constant except the bill name YSQ_RPA_JOB appears exactly once, 52 keys in all.
        // For example, the first three appends give "id,org,ysq_job_no".
        allFileds.append(ID);
        allFileds.append("," + ORG);
        allFileds.append("," + YSQ_JOB_NO);
        allFileds.append("," + YSQ_STATUS);
        allFileds.append("," + YSQ_WORK_STATUS);
        allFileds.append("," + YSQ_SCH_FID);
        allFileds.append("," + YSQ_SCH_NAME);
        allFileds.append("," + YSQ_SCH_TYPE);
        allFileds.append("," + YSQ_JOB_TYPE);
        allFileds.append("," + YSQ_COM_JOB_TYPE);
        allFileds.append("," + YSQ_PRODUCE_TYPE);
        allFileds.append("," + YSQ_JOB_ORDER);
        allFileds.append("," + YSQ_CURR_ROBOT_NO);
        allFileds.append("," + YSQ_CURR_ROBOT_NAME);
        allFileds.append("," + YSQ_EXEC_ROBOTS_NO);
        allFileds.append("," + YSQ_EXEC_ROBOTS_NAMES);
        allFileds.append("," + YSQ_EXEC_ROBOTS_ALIAS);
        allFileds.append("," + YSQ_PROC_FID);
        allFileds.append("," + YSQ_PROC_CODE);
        allFileds.append("," + YSQ_PROC_NAME);
        allFileds.append("," + YSQ_PROC_FILE);
        allFileds.append("," + YSQ_PROC_VER);
        allFileds.append("," + YSQ_PUBLISH_TIME);
        allFileds.append("," + YSQ_OWNER_USER_FID);
        allFileds.append("," + YSQ_OWNER_USER_ALIAS);
        allFileds.append("," + YSQ_DEVELOPER_USER_FID);
        allFileds.append("," + YSQ_DEVELOPER_USER_ALIAS);
        allFileds.append("," + YSQ_SCHEDULE_TIME);
        allFileds.append("," + YSQ_JOB_TIME);
        allFileds.append("," + YSQ_PENDING_TIMEOUT);
        allFileds.append("," + YSQ_RUNNING_TIMEOUT);
        allFileds.append("," + YSQ_AUTO_STOP_TIME);
        allFileds.append("," + YSQ_FAIL_TRY_TIMES);
        allFileds.append("," + YSQ_RUN_TIMES);
        allFileds.append("," + YSQ_PROC_HAND_DO_MIN);
        allFileds.append("," + YSQ_PARAMETER);
        allFileds.append("," + YSQ_PRIORITY);
        allFileds.append("," + YSQ_DESCRIPTION);
        allFileds.append("," + YSQ_APPLY_USERS_FIDS);
        allFileds.append("," + YSQ_APPLY_USERS_DESC);
        allFileds.append("," + YSQ_START_TIME);
        allFileds.append("," + YSQ_END_TIME);
        allFileds.append("," + YSQ_EXCEPTION_NAME);
        allFileds.append("," + YSQ_EXCEPTION_CONTENT_TAG);
        allFileds.append("," + YSQ_STUDIO_VER);
        allFileds.append("," + YSQ_PROC_VER_DESC);
        // The six status-change columns close the list, in the order they are declared.
        allFileds.append("," + YSQ_PENDING_TIME);
        allFileds.append("," + YSQ_RUN_TIME_SEC);
        allFileds.append("," + YSQ_ROBOT_START_TIME);
        allFileds.append("," + YSQ_ROBOT_END_TIME);
        allFileds.append("," + YSQ_RESULT_CHANGE_TYPE);
        // The last key adds no trailing comma, so the string ends with "ysq_file_ref_count".
        allFileds.append("," + YSQ_FILE_REF_COUNT);
        return allFileds.toString();
    }
}
