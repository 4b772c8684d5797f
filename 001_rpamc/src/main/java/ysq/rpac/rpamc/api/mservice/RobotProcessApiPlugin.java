/*
 * Serves three robot-facing web API calls, chosen by request URL: starting a process run,
 * recording a job result that a robot reports, and creating a job by hand. Every call must carry a
 * commtoken header. Each handler resolves that token to an agent through
 * AgentServiceHelper.checkCommonToken and fails with a robot-not-found result when no agent
 * matches. Result reports are validated field by field, then the job is loaded by its number and
 * passed to AgentProcessServiceHelper, and failed jobs are queued for retry. Hand-created jobs are
 * saved, the agent is marked running and cached again, and a running-status event is published.
 */
package ysq.rpac.rpamc.api.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.ApiParamsEnums;
import ysq.rpac.rpamc.common.enums.ItemQueueStatusEnums;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.HandSaveJobVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentProcessServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.status.redo.JobRedoOffer;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * isearch接口服务 启动作业
 */
public class RobotProcessApiPlugin implements IBillWebApiPlugin {

    private static Log log = LogFactory.getLog(RobotProcessApiPlugin.class);


    /**启动流程*/
    public static final String runURL = "/app/ysq_rpamc/run";
    /**机器人上送作业执行结果*/
    public static final String jobresultURL = "/app/ysq_rpamc/jobresult";
    /**手动添加JOB*/
    public static final String handSaveJobURL = "/app/ysq_rpamc/handSaveJob";

    /**
     * Singleton cache whose entries are keyed by commtoken and hold the agent resolved for that
     * token.
     */
    private RobotCache robotCache = RobotCache.getInstance();
    @Override
    public String getVersion() {
        // Reports this plugin's API version to the IBillWebApiPlugin host.
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // Dispatch is an exact string match of the request URL against the three constants, so any
        // other path, such as one with a trailing slash, falls to the 404 branch.
        String url = ctx.getRequestURL();
        Object commtoken = ctx.getRequestHeaders().get("commtoken");
        // This header check runs before dispatch, so all three endpoints reject a missing or empty
        // token with code 1; ObjectUtils.isEmpty also treats an empty string as missing.
        if(ObjectUtils.isEmpty(commtoken)){
            return ISearchApiResultVO.fail("commtoken is none!", 1);
        }
        switch (url) {
            case runURL:
                //启动作业
                return run(ctx);
            case handSaveJobURL:
                return handSaveJob(ctx,commtoken.toString());
            case jobresultURL:
                return jobresult(ctx,commtoken.toString());
            default:
                return ISearchApiResultVO.fail("404", 1);
        }
    }
    private ApiResult jobresult(WebApiContext ctx,String commToken) {
        Map<String, Object> params = ctx.getData();
        // MapUtils.getString yields null for absent keys, so the checks below see missing fields
        // as null.
        String jobNo = MapUtils.getString(params, ApiParamsEnums.JOB_NO.getParamKey());
        String result = MapUtils.getString(params, ApiParamsEnums.RESULT.getParamKey());
        String resultDesc = MapUtils.getString(params, ApiParamsEnums.RESULT_DESC.getParamKey());
        String procEndTime = MapUtils.getString(params, ApiParamsEnums.PROC_END_TIME.getParamKey());
        String procStartTime = MapUtils.getString(params, ApiParamsEnums.PROC_START_TIME.getParamKey());
        String exceName = MapUtils.getString(params, ApiParamsEnums.EXCE_NAME.getParamKey());
        String exceDesc = MapUtils.getString(params, ApiParamsEnums.EXCE_DESC.getParamKey());
        // Blank exception fields become null so that whitespace-only values are stored as absent.
        // Over-long exception descriptions are cut rather than rejected: a 2500-character text
        // keeps characters 0 to 1999.
        if (StringUtils.isBlank(exceName)) {
            exceName = null;
        }
        if (StringUtils.isBlank(exceDesc)) {
            exceDesc = null;
        } else if (exceDesc.length() > 2000) {
            exceDesc = exceDesc.substring(0, 2000);
        }
        // Token and agent are checked before the job fields, so a request with an unknown token
        // and no job number gets the robot error, not the missing-job-number error.
        if (StringUtils.isEmpty(commToken)) {
            return ISearchApiResultVO.fail(BaseVO.PARAMNONE, 1);
        }
        CdaAgentVO cdaAgent = AgentServiceHelper.checkCommonToken(commToken);
        if (null == cdaAgent) {
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }
        if (StringUtils.isEmpty(jobNo)) {
            return ISearchApiResultVO.fail(BaseVO.RPA_JOB_CODE_ISNULL);
        }
        if (StringUtils.isEmpty(result)) {
            return ISearchApiResultVO.fail(BaseVO.RPA_JOB_RUN_ISNULL);
        }

        // Only the nine listed status codes are accepted; any other value, including one that
        // differs only in case, is rejected before the cache is touched.
        if (!(result.equals(RpaJobStatusEnums.PENDING.getCode()) ||
                result.equals(RpaJobStatusEnums.RUNNING.getCode()) ||
                result.equals(RpaJobStatusEnums.STOPPING.getCode()) ||
                result.equals(RpaJobStatusEnums.SUCCESS.getCode()) ||
                result.equals(RpaJobStatusEnums.FAILED.getCode()) ||
                result.equals(RpaJobStatusEnums.STOPPED.getCode()) ||
                result.equals(RpaJobStatusEnums.CANCELLED.getCode()) ||
                result.equals(RpaJobStatusEnums.PEND_OUTTIME.getCode()) ||
                result.equals(RpaJobStatusEnums.RUN_OUTTIME.getCode()))) {
            return ISearchApiResultVO.fail(BaseVO.RPA_JOB_RUN_NO);
        }
        //刷新commtoken失效时间

        robotCache.put(commToken,cdaAgent);
        // Unlike the exception description, a result description over 254 characters is rejected
        // rather than truncated. This check runs after the cache put, so the token is re-cached
        // even when the request then fails here.
        if (StringUtils.isNotEmpty(resultDesc)&&resultDesc.length()>254) {
            return ISearchApiResultVO.fail(BaseVO.RPA_JOB_RUN_DESC_LONG);
        }
        // The end time is checked only when it is given, and a value DateUtils.parseDate cannot
        // parse fails the call; the start time is passed on without any check.
        if (StringUtils.isNotEmpty(procEndTime) && DateUtils.parseDate(procEndTime) == null) {
            return ISearchApiResultVO.fail(BaseVO.RPA_JOB_RUN_ENDTIME_ERR, 1);
        }
        DynamicObject rpaJob = null;
        QFilter rpaJobFilter = new QFilter("ysq_job_no", "=",
                jobNo);
        QFilter[] filters = new QFilter[] { rpaJobFilter };

        // Any lookup error is logged at debug level and handled exactly like a missing job, so
        // callers get job-not-exists in both cases.
        try {
            rpaJob = BusinessDataServiceHelper.loadSingle(
                    "ysq_rpa_job",YsqRpaJobConstant.selAllFileds(),filters);
        } catch (Exception e) {
            log.debug(e.getMessage());
            rpaJob = null;
        }
        if (null == rpaJob) {
            return ISearchApiResultVO.fail(BaseVO.JOB_NOT_EXITS, 1);
        }
        // The helper receives the validated values. The status is then also set on the loaded
        // object, which is the same instance queued for retry below.
        AgentProcessServiceHelper.robotsJobResult(cdaAgent,rpaJob,result,resultDesc,procEndTime,procStartTime,exceName,exceDesc);
        rpaJob.set("ysq_status",result);

        // Only FAILED adds a retry entry; other end states such as STOPPED or RUN_OUTTIME are not
        // queued.
        if (RpaJobStatusEnums.FAILED.getCode().equals(result)){
            //将异常JOB信息，添加到队列中待系统重试。-重试线程处理过程中单独管理
            JobRedoOffer.getInstance().addDatas(rpaJob);
        }
        return ISearchApiResultVO.ok();
    }


    /**
     * 启动作业
     * @param ctx
     * @return
     */
    private ApiResult run(WebApiContext ctx) {
        // The starting user is the current request user, not the robot. A user id with no user
        // record fails with USERNONE before the token is checked.
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        if (CollectionUtils.isEmpty(userInfoList)) {
            return ISearchApiResultVO.fail(BaseVO.USERNONE, 1);
        }
        Map<String, Object> user = userInfoList.get(0);

        // doCustomService has already verified this header is non-empty, so toString is reached
        // only when a value is present.
        Object commtoken  = ctx.getRequestHeaders().get("commtoken");
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }

        Map<String, Object> data = ctx.getData();

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // procCode and procVer are read with toString on the raw map values. Whatever the helper
        // returns becomes the response result, sent with code 0.
        apiResult.setResult(AgentProcessServiceHelper.run(user, agent, data.get("procCode").toString(),data.get("procVer").toString()));
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /***
     * 手动添加JOB
     * @param ctx
     * @return
     */
    private ApiResult handSaveJob(WebApiContext ctx,String commToken){

        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commToken);
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }
        Map<String, Object> data = ctx.getData();
        HandSaveJobVO handSaveJobVo = new HandSaveJobVO();
        // Fields are read under snake_case keys, unlike the camelCase keys that run reads.
        handSaveJobVo.setJob_no(MapUtils.getString(data, "job_no"));
        handSaveJobVo.setProc_code(MapUtils.getString(data, "proc_code"));
        handSaveJobVo.setProc_ver(MapUtils.getString(data, "proc_ver"));
        handSaveJobVo.setStart_time(MapUtils.getString(data, "start_time"));
        if (StringUtils.isBlank(handSaveJobVo.getProc_code())) {
            return ISearchApiResultVO.fail(ResultStatusEnums.PROCVERS_PROCCODE_NULL.getCodeMsg()
                    , ResultStatusEnums.PROCVERS_PROCCODE_NULL.getCode());
        }
        String agentType  = agent.getAgentType();
        // Only agents of type standardRobot need a license for the process code; other agent types
        // skip this check.
        if (agentType.equals("standardRobot")&&!LicenseUtils.checkStdAppLicense(handSaveJobVo.getProc_code())){
            return ISearchApiResultVO.fail("无可用许可，请联系您的管理员。", ResultStatusEnums.LIC_PLATFORM_NO_LICENSE.getCode());
        }
        // When no version is given, the process's versions are loaded in ascending id order and
        // the version of the lowest id is used. If none exist, the version stays blank and saveJob
        // receives it that way.
        if (StringUtils.isBlank(handSaveJobVo.getProc_ver())){
            //若无版本号，获取第一个版本
            QFilter[] procVerfilterArr = new QFilter[1];
            procVerfilterArr[0] = new QFilter("ysq_proc_code","=",handSaveJobVo.getProc_code());
            DynamicObject[] processVerArr = BusinessDataServiceHelper.load("ysq_rpa_process_ver",YsqProcessVerConstant.selAllFileds(),procVerfilterArr,"id asc");
            if (null != processVerArr && processVerArr.length>0){
                handSaveJobVo.setProc_ver(processVerArr[0].getString("ysq_proc_ver"));
            }
        }
        // saveJob returning null is reported as process-not-found. Otherwise the job is persisted
        // here with SaveServiceHelper.save before the agent is touched.
        DynamicObject job = AgentProcessServiceHelper.saveJob(handSaveJobVo,agent);
        if (null ==job){
            return ISearchApiResultVO.fail("流程不存在", ResultStatusEnums.PROC_NOT_EXIT.getCode());
        }
        SaveServiceHelper.save(new DynamicObject[]{job});

        // Agents without an agent uncode keep their stored status. Others are set to RUNNING,
        // written back with SaveServiceHelper.update, and put into the cache again under their own
        // token.
        if(agent != null && StringUtils.isNotBlank(agent.getAgentUncode())) {
            //机器人JOB开始执行；状态改为执行中
            agent.setDataStatus(RoborDataStatusEnums.RUNNING.getCode());
            SaveServiceHelper.update(agent.buildDynamicObject());
            robotCache.put(agent.getCommToken(),agent);
        }
        // The event is published only after the job is saved, and its failures are caught inside
        // sendStatusToKD, so they never change the API response.
        sendStatusToKD(job);
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setResult(job);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /**
     * 通过事件订阅发送作业运行状态
     *
     * @param job
     */
    private void sendStatusToKD(DynamicObject job) {
        try {
            String procName = job.getString("ysq_proc_name");
            String procVer = job.getString("ysq_proc_ver");
            Long jobId = job.getLong("id");
            // The status sent is always the queue RUNNING code, because this method is called only
            // when a job is started by hand.
            String jobStatus = ItemQueueStatusEnums.RUNNING.getCode();
            JSONObject data = new JSONObject();
            data.put("rpa_processname" , procName);
            data.put("rpa_processversion" , procVer);
            data.put("rpa_taskid" , jobId);
            data.put("rpa_status" , jobStatus);
            EventServiceHelper.triggerEventSubscribe ("RPA_status_event", data.toJSONString());
            log.info("流程：{}，jobNO:{}开始手动运行。",procName,jobId);
        }catch (Exception e){
            // Any failure while building or publishing the event is logged and swallowed, so the
            // caller carries on.
            log.error("错误信息：{}",e);
        }
    }
}
