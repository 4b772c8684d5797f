/*
 * Builds the answer of a job-status open API as an ordered map taken from one ysq_rpa_job record.
 * The class has a private constructor and one static method, so it serves as a helper and is never
 * instantiated. Field names come from YsqRpaJobConstant, and the status label comes from
 * RpaJobStatusEnums.
 */
package ysq.rpac.rpamc.common.model.response;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.utils.DateUtils;

/**
 * 任务状态查询(开放接口)的返回内容
 */
public class KingRpaJobRes {

    private KingRpaJobRes() {
    }

    /**
     * The state of one ysq_rpa_job row as a map with camelCase keys; times are
     * "yyyy-MM-dd HH:mm:ss" text, null when not set.
     */
    public static Map<String, Object> objToKingRpaJobRes(DynamicObject job) {
        // A LinkedHashMap keeps keys in insertion order, so the serialized response lists them in
        // the order the put calls run.
        Map<String, Object> res = new LinkedHashMap<>();
        // A null job yields an empty map rather than null, so callers can serialize the result
        // without a null check.
        if (null == job) {
            return res;
        }
        // The status is read once and used twice: as the raw code and as the key for looking up
        // its display name.
        String status = job.getString(YsqRpaJobConstant.YSQ_STATUS);
        res.put("taskId", job.getLong(YsqRpaJobConstant.ID));
        res.put("jobNo", job.getString(YsqRpaJobConstant.YSQ_JOB_NO));
        res.put("status", status);
        res.put("statusName", RpaJobStatusEnums.getValue(status));
        res.put("procCode", job.getString(YsqRpaJobConstant.YSQ_PROC_CODE));
        res.put("procName", job.getString(YsqRpaJobConstant.YSQ_PROC_NAME));
        res.put("procVer", job.getString(YsqRpaJobConstant.YSQ_PROC_VER));
        res.put("robotNo", job.getString(YsqRpaJobConstant.YSQ_CURR_ROBOT_NO));
        res.put("robotName", job.getString(YsqRpaJobConstant.YSQ_CURR_ROBOT_NAME));
        // Each time passes through DateUtils.formatDate with the full pattern; for example, a job
        // time of 14:03:07 appears as the date part followed by 14:03:07.
        res.put("jobTime", DateUtils.formatDate(job.getDate(YsqRpaJobConstant.YSQ_JOB_TIME), DateUtils.FORMART_FULL));
        res.put("startTime", DateUtils.formatDate(job.getDate(YsqRpaJobConstant.YSQ_START_TIME), DateUtils.FORMART_FULL));
        res.put("endTime", DateUtils.formatDate(job.getDate(YsqRpaJobConstant.YSQ_END_TIME), DateUtils.FORMART_FULL));
        res.put("description", job.getString(YsqRpaJobConstant.YSQ_DESCRIPTION));
        res.put("exceptionName", job.getString(YsqRpaJobConstant.YSQ_EXCEPTION_NAME));
        // The exception content is read from the YSQ_EXCEPTION_CONTENT_TAG field.
        res.put("exceptionContent", job.getString(YsqRpaJobConstant.YSQ_EXCEPTION_CONTENT_TAG));
        return res;
    }
}
