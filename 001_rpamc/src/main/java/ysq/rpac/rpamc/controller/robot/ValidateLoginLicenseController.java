/*
 * Handles login licensing and removal for "standardRobot" agents. validateLicenseForLogin first
 * runs AgentChangeTask, then asks LicenseUtils whether a licence remains and how many exist. When
 * no licence remains, it lists the standard robots that are not running. unbindAgent deletes an
 * agent record and its RobotCache entry unless the agent is running. changeStatus takes one queued
 * AgentChangeBean from Redis, writes its status and heartbeat to the database and cache, and
 * re-queues it on failure up to MAX_FAILED_TIMES attempts.
 */
package ysq.rpac.rpamc.controller.robot;

import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RedisCache;
import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RedisKeyItemsEnums;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.model.dto.AgentDTO;
import ysq.rpac.rpamc.common.model.dto.ValidationVO;
import ysq.rpac.rpamc.common.status.agent.model.AgentChangeBean;
import ysq.rpac.rpamc.common.task.AgentChangeTask;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * 验证是否有许可证可登录
 */
@ApiController(value = "standardRobot", desc = "通用场景机器人")
public class ValidateLoginLicenseController {
    /**
     * Token-keyed agent cache: changeStatus replaces entries in it and unbindAgent removes them.
     */
    private RobotCache robotCache = RobotCache.getInstance();
    /**
     * Holds the Redis queue of status changes that changeStatus consumes and refills.
     */
    private RedisCache redisCache = RedisCache.getInstance();
    /**
     * Attempt limit for one queued change; attempts counted 1 to 10 may write, and a change whose
     * count reaches 11 is dropped.
     */
    private static final Integer MAX_FAILED_TIMES = 10;

    @ApiGetMapping(value = "/std-robot/license/validate", desc = "通用场景机器人登录许可验证")
    public CustomApiResult<ISearchCustomApiResultVO> validateLicenseForLogin() {
        // 每次检验机器人之前都任务内改变dbValue
        new AgentChangeTask().doTask();
        ValidationVO res = new ValidationVO();
        // 检验是否有可用剩余数
        Boolean remain = LicenseUtils.remainingLicCheck("standardRobot");
        // getCsRobot gives the total licence count that drives the single/multiple decision below.
        LicenseVO licenseVO = LicenseUtils.licenseNums();
        // 总数
        Integer totalLic = licenseVO.getCsRobot();
        // Stays empty whenever a licence remains, because it is filled only in the !remain branch.
        ArrayList<AgentDTO> list = new ArrayList<>();
        // 无可用
        if (totalLic == 0) {
            // With zero licences the call returns code 1 before any agent query, whatever remain
            // says.
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("无可用许可，请联系您的管理员。", 1));
        }
        // 过滤出状态不为运行中的机器人
        if (!remain) {
            // Selects standardRobot agents whose data status is anything other than RUNNING.
            QFilter typeFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
            QFilter statusFilter = new QFilter("ysq_data_status", "!=", RoborDataStatusEnums.RUNNING.getCode());
            DynamicObject[] models = BusinessDataServiceHelper.load("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), new QFilter[]{typeFilter, statusFilter});
            for (DynamicObject model : models) {
                AgentDTO agentDTO = new AgentDTO(model.getLong("id"), model.getString("ysq_agent_alias"));
                list.add(agentDTO);
            }
        }
        // 单
        if (totalLic == 1) {
            // With one licence, more than one idle robot is a 5002 error: for example, total 1,
            // remain false and two non-running robots gives 5002, while one such robot sets single
            // to true.
            if (list.size() > 1) {
                return CustomApiResult.success(ISearchCustomApiResultVO.fail("服务器出错", 5002));
            }
            res.setSingle(true);
        }
        // 多
        else if (totalLic > 1) {
            res.setSingle(false);
        }
        // hasLic carries the remaining-licence check unchanged.
        res.setHasLic(remain);
        // 状态不为 RUNNING 的robot列表
        res.setAgentList(list);
        return CustomApiResult.success(ISearchCustomApiResultVO.success(res));
    }

    @ApiGetMapping(value = "/std-robot/agent/unbind", desc = "解绑机器人")
    public CustomApiResult<ISearchCustomApiResultVO> unbindAgent(@ApiParam("机器人id") Long agentId) {
        if (agentId == null) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("参数机器人id为空", 1));
        }
        DynamicObject dynamicObject = null;
        // Any exception while loading is reported as a nonexistent terminal.
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(agentId, "ysq_rpa_agent");
        } catch (Exception e) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("解绑失败,不存在此终端", 1));
        }

        // Pending status changes are applied first, so the running check below sees current
        // statuses.
        new AgentChangeTask().doTask();
        QFilter typeFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
        QFilter statusFilter = new QFilter("ysq_data_status", "=", RoborDataStatusEnums.RUNNING.getCode());
        QFilter idFilter = new QFilter("id", "=", agentId);
        DynamicObject[] models = BusinessDataServiceHelper.load("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), new QFilter[]{idFilter, typeFilter, statusFilter});
        // All three filters must match, so only a running standardRobot with this id blocks the
        // unbind; an agent of another type is deleted regardless of its status.
        if (models.length > 0) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("解绑失败,此终端正在运行中", 1));
        }

        String commtoken = dynamicObject.get("ysq_comm_token").toString();
        // A blank token skips cache removal, but the database record is still deleted.
        if (StringUtils.isNotBlank(commtoken)) {
            robotCache.remove(commtoken);
        }
        QFilter qFilter = new QFilter("id", "=", agentId);
        DeleteServiceHelper.delete("ysq_rpa_agent", new QFilter[]{qFilter});
        return CustomApiResult.success(ISearchCustomApiResultVO.ok());
    }

    private void changeStatus() {
        // Takes one entry from the ROBOT_STATUS_MODIFY_H queue; entries are JSON-serialized beans,
        // as the re-push below shows.
        AgentChangeBean cacheBean = redisCache.pop(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey(), AgentChangeBean.class);
        Long agentId = cacheBean.getAgentId();
        Date lastHeartTime = cacheBean.getLastHeartTime();
        String dataStatus = cacheBean.getDataStatus();
        // The count is raised before the attempt, so a bean's first attempt runs with failedTimes
        // 1.
        cacheBean.addFailedTimes();
        int failedTimes = cacheBean.getFailedTimes();
        boolean succeeded = false;
        try {
            if (failedTimes <= MAX_FAILED_TIMES) {
                DynamicObject agentObj = BusinessDataServiceHelper.loadSingle(agentId, "ysq_rpa_agent", YsqAgentConstant.selAllFileds());
                agentObj.set("ysq_data_status", dataStatus);
                agentObj.set("ysq_last_heart_time", lastHeartTime);
                SaveServiceHelper.save(new DynamicObject[] {agentObj});
                // After saving, the cache entry under the record's token is rebuilt from the saved
                // object.
                robotCache.put(agentObj.getString("ysq_comm_token"), new CdaAgentVO().fromDynamicObject(agentObj));
                succeeded = true;
            }
        } catch (Exception e) {
            // 失败时由下方放回Redis重试
        } finally {
            // 如果当前次数还没超过最大，且还未成功
            // 则放回到Redis中
            if (failedTimes <= MAX_FAILED_TIMES && !succeeded) {
                // The bean goes to the right end of the queue with its raised count in the JSON,
                // so it is retried after the entries already waiting.
                redisCache.rightPush(RedisKeyItemsEnums.ROBOT_STATUS_MODIFY_H.getKey(), SerializationUtils.toJsonString(cacheBean));
            }
        }
    }
}
