package ysq.rpac.rpamc.common.utils;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;

/**
 * Creates and removes the platform scheduler's job (sch_job, runs RpaJobTask for one schedule)
 * and plan (sch_schedule, fires the job by cron) that belong to an RPA schedule.
 */
public class ScheduleUtils {

    private static Log log = LogFactory.getLog(ScheduleUtils.class);

    private static final String JOB_ENTITY = "sch_job";

    private static final String PLAN_ENTITY = "sch_schedule";

    private ScheduleUtils() {
    }

    /**
     * Creates an enabled job and plan for the schedule and returns {jobId, planId}, both numeric.
     * A null start time means now; a null end time means no end.
     */
    public static String[] addTaskJob(Long schId, Date startTime, Date endTime, String cron, String schName) {
        // Both ids are generated before saving so the plan can point at the job and both can be
        // returned.
        long jobId = ID.genLongId();
        JSONObject params = new JSONObject();
        // The job's only parameter is schId, stored as the JSON text {"schId":...}.
        params.put("schId", schId);

        DynamicObject job = BusinessDataServiceHelper.newDynamicObject(JOB_ENTITY);
        job.set("id", jobId);
        job.set("number", YsqScheduleConstant.JOB_NUMBER_HEADER + schId);
        job.set("name", YsqScheduleConstant.JOB_NAME_HEADER + schName);
        job.set("taskclassname", YsqScheduleConstant.JOB_TASK_CLASS_PATH);
        job.set("params", params.toJSONString());
        job.set("enable", Boolean.TRUE);
        // The job is saved first; the plan saved below refers to it through jobId.
        SaveServiceHelper.save(new DynamicObject[]{job});

        long planId = ID.genLongId();
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(PLAN_ENTITY);
        plan.set("id", planId);
        plan.set("number", YsqScheduleConstant.SCHEDULE_NUMBER_HEADER + schId);
        plan.set("name", YsqScheduleConstant.SCHEDULE_NAME_HEADER + schName);
        plan.set("job", jobId);
        plan.set("cron", cron);
        // Without a start time the plan starts from the moment it is created.
        plan.set("starttime", startTime == null ? new Date() : startTime);
        plan.set("endtime", endTime);
        plan.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{plan});

        return new String[]{String.valueOf(jobId), String.valueOf(planId)};
    }

    /**
     * Deletes the plan and the job; blank, "0" or unknown ids are skipped.
     */
    public static void delTaskJob(String jobId, String planId) {
        // The plan is removed before the job it points at.
        delete(PLAN_ENTITY, planId);
        delete(JOB_ENTITY, jobId);
    }

    private static void delete(String entity, String id) {
        // A blank id or "0" means nothing was created, so no delete is issued.
        if (StringUtils.isBlank(id) || "0".equals(id.trim())) {
            return;
        }
        int count = DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", id.trim())});
        // Finding no row is only logged, so deleting the same ids twice does not throw.
        if (count == 0) {
            log.info(entity + " 不存在，id=" + id);
        }
    }
}
