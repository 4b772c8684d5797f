/*
 * Holds the fixed strings for schedule plans and the jobs they start: a task class path, name and
 * number prefixes, the "yes" and "no" status values, two schedule type values and the field keys
 * of a schedule record. The class has only a private constructor and static members, so it is used
 * through its constants and through selAllFileds, which joins a subset of those keys into one
 * comma-separated field list. Keys used while building an expression (minute and hour split,
 * times, weekdays, month start and day), the process schedule key, the job class path key, the two
 * kd ids and the dept-all marker are declared here but are not in that list, so code that needs
 * them must name them itself.
 */
package ysq.rpac.rpamc.common.constant;

/**
 * 调度计划
 *
 */
public class YsqScheduleConstant implements YsqBaseConstant {

    /**
     * Private so that no other class can create an instance; every member is static and is reached
     * by class name, which keeps the class a holder of shared final strings.
     */
    private YsqScheduleConstant() {
    }

    /**
     * Job作业 定时任务参数范例
     */
    public static final String JOB_TASK_CLASS_PATH = "ysq.rpac.rpamc.plugin.task.RpaJobTask";
    /**
     * Job名称参数范例
     */
    public static final String JOB_NAME_HEADER = "RPA任务作业_";
    /**
     * Job编码参数范例
     */
    public static final String JOB_NUMBER_HEADER = "rpaJobTask_";

    //------------------------------------------------------------------------------------------------------------------

    /**
     * 调度计划名称
     */
    public static final String SCHEDULE_NAME_HEADER = "RPA调度计划_";
    /**
     * 调度计划编码
     */
    public static final String SCHEDULE_NUMBER_HEADER = "rpaSchedule_";
    /**
     * 最新
     */
    public static final String LATEST = "latest";
    /**
     * 状态：已启用
     */
    public static final String STATUS_ENABLE = "yes";
    /**
     * 状态：已停用
     */
    public static final String STATUS_DISABLE = "no";
    /**
     * 调度类型，标准调度
     */
    public static final String SCHEDULE_TYPE_STANDARD = "standard";
    /**
     * 调度类型，通用调度
     */
    public static final String SCHEDULE_TYPE_COMMON = "common";


    /**
     * 表达式分钟时间
     */
    public static final String YSQ_MIN_SPLIT = "ysq_min_split";
    /**
     * 表达式小时时间
     */
    public static final String YSQ_HOUR_SPLIT = "ysq_hour_split";
    /**
     * 表达式时刻集合
     */
    public static final String YSQ_SCH_TIME = "ysq_sch_time";
    /**
     * 表达式星期集合
     */
    public static final String YSQ_WEEK = "ysq_week";
    /**
     * 表达式月份开始下标
     */
    public static final String YSQ_MONTH_SELM = "ysq_month_selm";
    /**
     * 表达式每月几号
     */
    public static final String YSQ_MONTH_SELD = "ysq_month_seld";
    /**
     * 调度流程
     */
    public static final String YSQ_PROCESS_SCHEDULE = "ysq_process_schedule";
    /**
     * 调度计划名称
     */
    public static final String YSQ_SCH_NAME = "ysq_sch_name";
    /**
     * 流程编码
     */
    public static final String YSQ_PROC_CODE = "ysq_proc_code";
    /**
     * 流程版本
     */
    public static final String YSQ_PROC_VER = "ysq_proc_ver";
    /**
     * 作业优先级
     */
    public static final String YSQ_PRIORITY = "ysq_priority";
    /**
     * 执行机器人
     */
    public static final String YSQ_EXEC_ROBOTS_NAMES = "ysq_exec_robots_names_tag";
    /**
     * 机器人别称名称
     */
    public static final String YSQ_EXEC_ROBOTS_ALIAS = "ysq_exec_robots_alias";
    /**
     * 手工执行时间间隔(分钟)
     */
    public static final String YSQ_HAND_DO_MIN = "ysq_hand_do_min";
    /**
     * 自动停止时间（设置停止作业的时间）
     */
    public static final String YSQ_AUTO_STOP_TIME = "ysq_auto_stop_time";
    /**
     * 调度作业执行总次数(次)
     */
    public static final String YSQ_SCH_JOB_NUMS = "ysq_sch_job_nums";
    /**
     * 开始时间
     */
    public static final String YSQ_START_TIME = "ysq_start_time";
    /**
     * 结束时间
     */
    public static final String YSQ_END_TIME = "ysq_end_time";
    /**
     * 调度表达式
     */
    public static final String YSQ_SCHEDULE_EXPRE = "ysq_schedule_expre";
    /**
     * 失败重试次数
     */
    public static final String YSQ_FAIL_TRY_TIMES = "ysq_fail_try_times";
    /**
     * 状态
     */
    public static final String YSQ_STATUS = "ysq_status";
    /**
     * 调度参数
     */
    public static final String YSQ_SCH_PARAM = "ysq_sch_param_tag";
    /**
     * 等待时间(分钟)
     */
    public static final String YSQ_PENDING_TIMEOUT = "ysq_pending_timeout";
    /**
     * 超时限制(分钟)
     */
    public static final String YSQ_RUNNING_TIMEOUT = "ysq_running_timeout";
    /**
     * 计划下次执行时间
     */
    public static final String YSQ_NEXT_EXE_TIME = "ysq_next_exe_time";
    /**
     * 定时任务参数范例
     */
    public static final String YSQ_JOB_CLASS_PATH = "ysq_job_class_path";
    /**
     * 表达式描述
     */
    public static final String YSQ_SCH_EXPRE_DESC = "ysq_sch_expre_desc";
    /**
     * 来源于快点的计划id
     */
    public static final String YSQ_KD_PLANID = "ysq_kd_planid";
    /**
     * 来源于快点的jobid
     */
    public static final String YSQ_KD_JOBID = "ysq_kd_jobid";
    /**
     * 【存储】执行机器人id
     */
    public static final String YSQ_EXEC_ROBOTS_NO_SEL = "ysq_exec_robots_no_sel";
    /**
     * 【显示】执行机器人id
     */
    public static final String YSQ_EXEC_ROBOTS_NO = "ysq_exec_robots_no_tag";
    /**
     * 部门全选标记
     */
    public static final String YSQ_EXEC_ROBOT_DEPTALL = "-deptall-";
    /**
     * 日历fid
     */
    public static final String YSQ_CALENDAR_FID = "ysq_calendar_fid";
    /**
     * 流程fid
     */
    @Deprecated
    public static final String YSQ_PROC_FID = "ysq_proc_fid";
    /**
     * 所有者id
     */
    public static final String YSQ_OWNER_USER_FID = "ysq_owner_user_fid";
    /**
     * 所有者名称
     */
    public static final String YSQ_OWNER_USER_ALIAS = "ysq_owner_user_alias";
    /**
     * 修改内容
     */
    public static final String YSQ_SCRIPT = "ysq_script";
    /**
     * 重新下发类型
     */
    public static final String YSQ_START_REISSUE = "ysq_start_reissue";
    /**
     * 流程名称
     */
    public static final String YSQ_PROC_NAME = "ysq_proc_name";
    /**
     * 开发者名称
     */
    public static final String YSQ_DEV_USER_ALIAS = "ysq_dev_user_alias";
    /**
     * 开发者id
     */
    public static final String YSQ_DEV_USER_FID = "ysq_dev_user_fid";
    /**
     * 调度方式 --- 标记
     * RPA 调度方式
     */
    public static final String YSQ_SCHEDULE_MODE = "ysq_schedule_mode";
    /**
     * 软件版本
     */
    public static final String YSQ_STUDIO_VER = "ysq_studio_ver";
    /**
     * 机器人类型
     */
    public static final String YSQ_ROBOTS_SEL = "ysq_robots_sel";
    /**
     * 调度命令
     */
    public static final String YSQ_SCHEDULE_COMMAND = "ysq_schedule_command";
    /**
     * 配置时间
     */
    public static final String YSQ_SCHEDULE_TIME = "ysq_schedule_time";
    /**
     * 调度类型
     */
    public static final String YSQ_SCH_TYPE = "ysq_sch_type";
    /**
     * App运行类型
     */
    public static final String YSQ_APP_RUN_TYPE = "ysq_app_run_type";

    /**
     * 查询分页数据时，查询的字段
     *
     * @return 字段集合
     */
    public static String selAllFileds() {
        // Appends "id" first and then each key with a leading comma, so the result has no leading
        // or trailing comma and no spaces; for example it starts as
        // "id,ysq_sch_name,ysq_proc_code,ysq_proc_ver,ysq_priority". The order follows the append
        // calls, not the order of declaration above, and code that splits the string or matches it
        // by position depends on that order. The deprecated YSQ_PROC_FID is still appended. The
        // stored robot id key is appended as the literal "ysq_exec_robots_no_sel", which equals
        // YSQ_EXEC_ROBOTS_NO_SEL, so changing that constant's value would not change this list.
        StringBuilder allFileds = new StringBuilder();
        //主键
        allFileds.append("id");
        //调度计划名称
        allFileds.append("," + YSQ_SCH_NAME);
        //流程编码
        allFileds.append("," + YSQ_PROC_CODE);
        //流程版本
        allFileds.append("," + YSQ_PROC_VER);
        //作业优先级
        allFileds.append("," + YSQ_PRIORITY);
        //【显示】执行机器人
        allFileds.append("," + YSQ_EXEC_ROBOTS_NO);
        //【名字集合】执行机器人
        allFileds.append("," + YSQ_EXEC_ROBOTS_NAMES);
        //机器人别称名称
        allFileds.append("," + YSQ_EXEC_ROBOTS_ALIAS);
        //手工执行时间间隔(分钟)
        allFileds.append("," + YSQ_HAND_DO_MIN);
        //自动停止时间（设置停止作业的时间）
        allFileds.append("," + YSQ_AUTO_STOP_TIME);
        //调度作业执行总次数(次)
        allFileds.append("," + YSQ_SCH_JOB_NUMS);
        //开始时间
        allFileds.append("," + YSQ_START_TIME);
        //结束时间
        allFileds.append("," + YSQ_END_TIME);
        //调度表达式
        allFileds.append("," + YSQ_SCHEDULE_EXPRE);
        //失败重试次数
        allFileds.append("," + YSQ_FAIL_TRY_TIMES);
        //状态
        allFileds.append("," + YSQ_STATUS);
        //调度参数
        allFileds.append("," + YSQ_SCH_PARAM);
        //等待时间(分钟)
        allFileds.append("," + YSQ_PENDING_TIMEOUT);
        //超时限制(分钟)
        allFileds.append("," + YSQ_RUNNING_TIMEOUT);
        //计划下次执行时间
        allFileds.append("," + YSQ_NEXT_EXE_TIME);
        //表达式描述
        allFileds.append("," + YSQ_SCH_EXPRE_DESC);
        // 流程fid
        allFileds.append("," + YSQ_PROC_FID);
        //日历fid
        allFileds.append("," + YSQ_CALENDAR_FID);
        //所有者id
        allFileds.append("," + YSQ_OWNER_USER_FID);
        //所有者名称
        allFileds.append("," + YSQ_OWNER_USER_ALIAS);
        //修改内容
        allFileds.append("," + YSQ_SCRIPT);
        //重新下发类型
        allFileds.append("," + YSQ_START_REISSUE);
        //流程名称
        allFileds.append("," + YSQ_PROC_NAME);
        //开发者名称
        allFileds.append("," + YSQ_DEV_USER_ALIAS);
        //开发者ID
        allFileds.append("," + YSQ_DEV_USER_FID);
        //调度方式 --- 标记
        allFileds.append("," + YSQ_SCHEDULE_MODE);
        // 软件版本
        allFileds.append("," + YSQ_STUDIO_VER);
        // 机器人类型
        allFileds.append("," + YSQ_ROBOTS_SEL);
        // 调度命令
        allFileds.append("," + YSQ_SCHEDULE_COMMAND);
        // 配置时间
        allFileds.append("," + YSQ_SCHEDULE_TIME);
        // 调度类型
        allFileds.append("," + YSQ_SCH_TYPE);
        //【存储】执行机器人
        allFileds.append("," + "ysq_exec_robots_no_sel");
        //APP流程运行类型
        allFileds.append("," + YSQ_APP_RUN_TYPE);
        // A new string is built on every call and nothing is cached; because every part is a
        // constant, each call returns the same text, ending in
        // ",ysq_sch_type,ysq_exec_robots_no_sel,ysq_app_run_type". The display key
        // ysq_exec_robots_no_tag, the names key and the alias key for the executing robots are all
        // in the result next to the stored id key, so a record read with this list has the robot
        // fields in each of these forms.
        return allFileds.toString();
    }

}
