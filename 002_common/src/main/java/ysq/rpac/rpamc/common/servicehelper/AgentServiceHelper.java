/*
 * Registers RPA agents and answers their heartbeats. saveAgent copies a client's reported details
 * into the agent entity, issues or keeps a communication token, saves the entity and caches a
 * CdaAgentVO under that token. checkCommonToken turns a token back into that cached object,
 * falling back to the database. robotsHeartNew records heartbeat and status changes, then branches
 * on the reported status: a free agent is handed a queued job, and a running agent is told whether
 * to stop. The robotCache and agentChangeOffer singletons are shared by all of these static
 * methods, so a token must be issued by saveAgent before heartbeats can resolve it.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.cache.RobotCache;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.HkWinStatusEnums;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotTypeEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.message.model.JobQueueBean;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.model.rpai.BaseRapiResultVO;
import ysq.rpac.rpamc.common.model.rpai.PendingRapiResultVO;
import ysq.rpac.rpamc.common.model.rpai.RunningRapiResultVO;
import ysq.rpac.rpamc.common.status.agent.AgentChangeOffer;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCacheOffer;
import ysq.rpac.rpamc.common.status.stop.core.JobStopOffer;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.PermOrgsUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

public class AgentServiceHelper {
    private static Log log = LogFactory.getLog(AgentServiceHelper.class);
    /**
     * Receives the agent id, last heartbeat time and status each time robotsHeartNew decides a
     * heartbeat is worth recording.
     */
    private static AgentChangeOffer agentChangeOffer = AgentChangeOffer.getInstance();
    /**
     * Maps a communication token to its CdaAgentVO; saveAgent fills and evicts entries,
     * checkCommonToken reloads them on a miss, and robotsHeartNew rewrites them.
     */
    private static RobotCache robotCache = RobotCache.getInstance();

    /**
     * 24 * 3600 = 86400 seconds.
     */
    public static final int EXPIRE_ONE_DAY = 24 * 3600; // 一天时间

    /**
     * Returns true when any agent of the robot or standard robot type in FREE status exists among
     * the child orgs of orgId; a null or zero orgId passes null, not a child-org list, to the org
     * filter.
     */
    public static boolean checkRobotStatus(Long orgId) {
        List<Long> childOrg = null;
        if (orgId == null || orgId == 0L) {
            childOrg = null;
        }
        else {
            childOrg = UserUtils.getChildOrg(orgId);
        }
        String[] agentType = {RobotTypeEnums.STANDARD_ROBOT.getCode(), RobotTypeEnums.ROBOT.getCode()};
        QFilter typeFilter = new QFilter("ysq_agent_type", "in", agentType);
        QFilter statusFilter = new QFilter("ysq_data_status", "=", RoborDataStatusEnums.FREE.getCode());
        QFilter orgFilter = new QFilter("org", "in", childOrg);
        return QueryServiceHelper.exists("ysq_rpa_agent", new QFilter[] {typeFilter, statusFilter, orgFilter});
    }

    /**
     * Returns the map sent back to the client, whose commtoken the agent then presents to
     * checkCommonToken; rpaRobotVo is modified in place, and any failure from mapping, org lookup
     * or save propagates as an exception.
     */
    public static Map<String, Object> saveAgent(DynamicObject agent, Map<String, Object> userVo, Map<String, Object> rpaRobotVo) throws Exception {

        String agentIp = ObjectUtils.isNotEmpty(rpaRobotVo.get("agentIp")) ? rpaRobotVo.get("agentIp").toString() : "";
        String agentAlias = ObjectUtils.isNotEmpty(rpaRobotVo.get("agentAlias")) ? rpaRobotVo.get("agentAlias").toString() : "";

        // These three values are read before the mapping replaces the agent object and are written
        // back after it, defaulting to unbind, no and no when the stored field is null.
        String winStatus = agent.get("ysq_win_status") == null ? HkWinStatusEnums.UNBIND.getCode() : agent.get("ysq_win_status").toString();
        String underManagerment = agent.get("ysq_under_managerment") == null ? "no" : agent.get("ysq_under_managerment").toString();
        String autoLogin = agent.get("ysq_auto_login") == null ? "no" : agent.get("ysq_auto_login").toString();

        // An IP string over 512 characters is cut to its first 500 plus "...", e.g. 600 characters
        // become 503; it is written back so the mapping stores the shortened value.
        if (agentIp.length() > 512) {
            agentIp = agentIp.substring(0, 500) + "...";
            rpaRobotVo.put("agentIp", agentIp);
        }
        // 前端没传agentAlias字段则取数据库中原值
        if (StringUtils.isEmpty(agentAlias)) {
            agentAlias = ObjectUtils.isNotEmpty(agent.get("ysq_agent_alias")) ? agent.get("ysq_agent_alias").toString() : "";
            // Written back into rpaRobotVo because the mapping reads from it, so an empty alias
            // from the client keeps the stored alias.
            rpaRobotVo.put("agentAlias", agentAlias);
        }
        // 是否是托管状态，用于组装下发数据
        boolean isManager = false;
        // The two lists are paired by position: each key in mapKeys is added at the same index as
        // the entity field it fills.
        List<String> mapKeys = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        agent.set("ysq_user_name", rpaRobotVo.get("agentUser"));

        // Assistant and studio agents are unmanaged and map nine fields without id; agent types
        // outside both branches leave the lists empty.
        if (agent.get("ysq_agent_type") != null && ("assistant".equals(agent.getString("ysq_agent_type")) || "studio".equals(agent.getString("ysq_agent_type")))) {
            agent.set("ysq_is_manager", "no");
            mapKeys.add("agentDcode");
            mapKeys.add("agentAlias");
            mapKeys.add("agentDomain");
            mapKeys.add("agentIp");
            mapKeys.add("agentName");
            mapKeys.add("agentOs");
            mapKeys.add("agentVersion");
            mapKeys.add("agentUncode");
            mapKeys.add("agentUser");

            fields.add("ysq_agent_dcode");
            fields.add("ysq_agent_alias");
            fields.add("ysq_user_domain");
            fields.add("ysq_agent_ip");
            fields.add("ysq_agent_name");
            fields.add("ysq_agent_os");
            fields.add("ysq_agent_version");
            fields.add("ysq_agent_uncode");
            fields.add("ysq_user_name");
        }

        // Robot types are managed and also map the id key, so an id in rpaRobotVo reaches the
        // entity and decides update versus insert below.
        if ("robot".equals(agent.getString("ysq_agent_type")) || "standardRobot".equals(agent.getString("ysq_agent_type"))) {
            isManager = true;
            agent.set("ysq_is_manager", "yes");
            mapKeys.add("agentAlias");
            mapKeys.add("agentDcode");
            mapKeys.add("agentDomain");
            mapKeys.add("agentIp");
            mapKeys.add("agentName");
            mapKeys.add("agentOs");
            mapKeys.add("agentUncode");
            mapKeys.add("agentVersion");
            mapKeys.add("id");
            mapKeys.add("agentUser");

            fields.add("ysq_agent_alias");
            fields.add("ysq_agent_dcode");
            fields.add("ysq_user_domain");
            fields.add("ysq_agent_ip");
            fields.add("ysq_agent_name");
            fields.add("ysq_agent_os");
            fields.add("ysq_agent_uncode");
            fields.add("ysq_agent_version");
            fields.add("id");
            fields.add("ysq_user_name");
        }

        // The returned object replaces agent, so every later read and the save use it.
        agent = BaseVO.mapTODynamicObject(agent, rpaRobotVo, fields, mapKeys);

        // Studio agents get a "-" status; every other type becomes FREE, which makes it countable
        // by checkRobotStatus and eligible for free-heartbeat dispatch.
        if ("studio".equals(agent.get("ysq_agent_type"))) {
            agent.set("ysq_data_status", "-");
        }
        else {
            agent.set("ysq_data_status", RoborDataStatusEnums.FREE.getCode());
        }

        // 设置最后登录时间
        agent.set("ysq_last_login_time", new Date());

        if (!"studio".equals(agent.get("ysq_agent_type"))) {
            agent.set("ysq_last_login_time", new Date());
        }

        agent.set("ysq_win_status", winStatus); // HK 窗口状态
        agent.set("ysq_under_managerment", underManagerment); // 是否是托管状态

        agent.set("ysq_auto_login", autoLogin);
        // Robots keep an existing token across re-registration and only receive a new UUID when
        // the field is empty.
        if (("robot".equals(agent.get("ysq_agent_type")) || "standardRobot".equals(agent.get("ysq_agent_type"))) && ObjectUtils.isEmpty(agent.get("ysq_comm_token"))) {
            agent.set("ysq_comm_token", UUID.randomUUID());
        }
        // Assistants get a fresh token on every save; the old token is evicted from the cache
        // first so it no longer resolves there.
        if ("assistant".equals(agent.get("ysq_agent_type"))) {
            if (ObjectUtils.isNotEmpty(agent.get("ysq_comm_token"))) {
                robotCache.remove(agent.get("ysq_comm_token").toString());
            }
            agent.set("ysq_comm_token", UUID.randomUUID());
        }
        // The org is recomputed from the user id and the stored org; the result replaces orgIdDb
        // even when null, so the returned orgId can be null while the entity keeps its old org.
        Long orgIdDb = BaseVO.getOrgId(agent);
        Long orgFid = null;
        Long userId = MapUtils.getLong(userVo, "id");

        orgFid = PermOrgsUtils.agentNewOrgId(userId, orgIdDb);

        orgIdDb = orgFid;
        // Built before saving, so for a new agent the id is not yet known and is filled in after
        // the save.
        CdaAgentVO agentToCache = null;
        if (!"studio".equals(agent.get("ysq_agent_type"))) {
            agentToCache = new CdaAgentVO().fromDynamicObject(agent);
            if(null != orgFid)
                agentToCache.setOrgFid(orgFid);
        }
        if(null != orgFid)
            agent.set("org", orgFid);

        // A non-null id other than "0" means an existing row to update; otherwise a new row is
        // inserted.
        if (null != agent.get("id") && !"0".equals(agent.get("id").toString())) {
            SaveServiceHelper.update(agent);
        }
        else {
            SaveServiceHelper.save(new DynamicObject[] {agent});
        }
        // Studio agents are never cached; others are cached under the token with the id assigned
        // by the save.
        if (!"studio".equals(agent.get("ysq_agent_type"))) {
            if (null != agentToCache) {
                agentToCache.setFid(agent.getLong("id"));
                robotCache.put(agent.get("ysq_comm_token").toString(), agentToCache);
            }
        }
        String agentRoleName = "";

        // Only isManager, agentAlias, orgId and commtoken carry data; the remaining entries are
        // placeholders with empty values.
        Map<String, Object> rpaRobot = new HashMap<>();

        rpaRobot.put("agentRoleName", agentRoleName);
        rpaRobot.put("isManager", isManager);

        rpaRobot.put("agentAlias", agentAlias);
        rpaRobot.put("orgId", orgIdDb);
        rpaRobot.put("orgCode", "");
        rpaRobot.put("orgName", "");

        rpaRobot.put("licTypeDesc", "");
        rpaRobot.put("licType", "");
        rpaRobot.put("applyTime", "");
        rpaRobot.put("applyUser", "");
        rpaRobot.put("custAgentName", "");
        rpaRobot.put("custName", "");
        rpaRobot.put("deviceCode", "");
        rpaRobot.put("procudtModel", "");
        rpaRobot.put("trialEndDate", "");

        rpaRobot.put("commtoken", agent.get("ysq_comm_token").toString());

        return rpaRobot;
    }



    /**
     * Returns the agent for a token, or null when neither cache nor database has one; a cached
     * entry with a null or zero id counts as a miss, and errors from either lookup are logged and
     * treated as not found.
     */
    public static CdaAgentVO checkCommonToken(String commonToken) {
        CdaAgentVO agentVo = null;
        try {
            agentVo = robotCache.get(commonToken);
        }
        catch (Exception e) {
            log.warn(e);
            agentVo = null;
        }
        if (null == agentVo || null == agentVo.getFid() || 0 == agentVo.getFid()) {
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("ysq_comm_token", "=", commonToken);
            DynamicObject agentDb = null;
            try {
                agentDb = BusinessDataServiceHelper.loadSingle("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), filters);
            }
            catch (Exception e) {
                log.debug(e.getMessage());
                agentDb = null;
            }
            if (null != agentDb) {
                agentVo = new CdaAgentVO().fromDynamicObject(agentDb);
                // A database hit is cached so later heartbeats with the same token skip the query.
                robotCache.put(commonToken, agentVo);
            }
        }
        if (null != agentVo) {
            return agentVo;
        }

        return null;
    }

    /**
     * The cache and change queue are written only when no heartbeat is recorded yet, when
     * DateUtils.getIntervals reports at least 2 * 60 since the last one, or when the status
     * differs ignoring case; repeated heartbeats with an unchanged status inside that window only
     * update the status on agentVo.
     */
    public static BaseRapiResultVO robotsHeartNew(CdaAgentVO agentVo, String dataStatus, String jobNo) {
        Date lastHeartTime = agentVo.getLastHeartTime();
        Date now = new Date();
        boolean isHeartbeatUpdate = false;
        boolean isStatusUpdate = false;
        if (ObjectUtils.isEmpty(agentVo.getLastHeartTime()) || ObjectUtils.isNotEmpty(agentVo.getLastHeartTime()) && DateUtils.getIntervals(now, lastHeartTime) >= 2 * 60) {
            isHeartbeatUpdate = true;
        }
        if (!dataStatus.equalsIgnoreCase(agentVo.getDataStatus())) {
            isStatusUpdate = true;
        }
        // Set unconditionally so job dispatch below branches on the status just reported.
        agentVo.setDataStatus(dataStatus);
        if (isHeartbeatUpdate || isStatusUpdate) {
            agentVo.setLastHeartTime(now);
            robotCache.put(agentVo.getCommToken(), agentVo);
            // 机器人信息变更更改至延时队列
            agentChangeOffer.addDatas(agentVo.getFid(), agentVo.getLastHeartTime(), agentVo.getDataStatus());
        }

        // The same now is used for the heartbeat time, queue operations and the returned start
        // time.
        return getRobotNextJobNew(jobNo, agentVo, now);
    }

    /**
     * FREE agents may be handed a job, RUNNING agents may be told to stop one, and any other
     * status gets "nothing".
     */
    private static BaseRapiResultVO getRobotNextJobNew(String jobNo, CdaAgentVO agentVo, Date now) {
        BaseRapiResultVO parentHeartVo = new BaseRapiResultVO();
        if (RoborDataStatusEnums.FREE.getCode().equals(agentVo.getDataStatus())) {
            log.debug("free心跳doThingByStatusFree  start:" + System.currentTimeMillis());
            parentHeartVo = doThingByStatusFree(jobNo, agentVo, parentHeartVo, now);
            log.debug("free心跳doThingByStatusFree end:" + System.currentTimeMillis());
            String stopJobNo = null;
            // Every result from doThingByStatusFree whose action is not "nothing" comes from
            // buildReturnData, so the cast holds; the handed-out job number is then passed to
            // JobStopOffer.
            if (!"nothing".equals(parentHeartVo.getAction())) {
                PendingRapiResultVO heartVo = (PendingRapiResultVO)parentHeartVo;
                stopJobNo = heartVo.getJob_no();
                JobStopOffer.getInstance().addDatas(agentVo.getExtendAgentNo(), stopJobNo);
            }
        }
        else if (RoborDataStatusEnums.RUNNING.getCode().equals(agentVo.getDataStatus())) {
            log.debug("busy心跳doThingByStatusBusy  start:" + System.currentTimeMillis());
            parentHeartVo = doThingByStatusBusy(jobNo, agentVo, parentHeartVo);
            log.debug("busy心跳doThingByStatusBusy  end:" + System.currentTimeMillis());
        }
        else {
            parentHeartVo.setAction("nothing");
        }
        return parentHeartVo;
    }

    /**
     * Three cases: with nothing in the agent's pending queue, the next general job is taken, put
     * in that queue and returned; when the pending job equals the jobNo echoed by the heartbeat,
     * it is recorded and passed on, and the next job is handed out; when they differ, the pending
     * job is sent again.
     */
    private static BaseRapiResultVO doThingByStatusFree(String jobNo, CdaAgentVO agentVo, BaseRapiResultVO parentHeartVo, Date now) {
        JobQueueBean robotPendingJob = null;
        log.debug("获取待机器人运行任务popLikeJob  start:" + System.currentTimeMillis());
        // Looks up by the agent's extended number together with the heartbeat's jobNo and time.
        robotPendingJob = RobotPendingJobProducer.getInstance().popLikeJob(agentVo.getExtendAgentNo(), jobNo, now);
        log.debug("获取待机器人运行任务popLikeJob  end:" + System.currentTimeMillis());
        if (null == robotPendingJob) {// 前面没有pending的任务。
            JobQueueBean pendingJob = null;
            log.debug("获取待运行任务popJob  start:" + System.currentTimeMillis());
            // The general queue is filtered by agent number, org, the manager flag ("yes" means
            // true) and agent type.
            pendingJob = JobQueueProducer.getInstance().popJob(agentVo.getExtendAgentNo(), agentVo.getOrgFid(), "yes".equals(agentVo.getIsManager()), agentVo.getAgentType());
            log.debug("获取待运行任务popJob  end:" + System.currentTimeMillis());
            if (pendingJob == null) {
                // Job为空返回 nothing
                parentHeartVo.setAction("nothing");
            }
            else {
                // job存在，放入待机器人运行队列，然后返回
                log.debug("把待运行任务放入待机器人运行队列pushJob  start:" + System.currentTimeMillis());
                RobotPendingJobProducer.getInstance().pushJob(agentVo.getExtendAgentNo(), agentVo.getAgentAlias(), pendingJob.getJobNo(), pendingJob, now);
                log.debug("把待运行任务放入待机器人运行队列pushJob  end:" + System.currentTimeMillis());
                // 组装返回数据
                log.debug("组装返回数据buildReturnData  start:" + System.currentTimeMillis());
                PendingRapiResultVO heartVo = buildReturnData(pendingJob, now);
                log.debug("组装返回数据buildReturnData  end:" + System.currentTimeMillis());
                parentHeartVo = heartVo;
            }
        }
        else {// 存在待运行job。
            // Compared with equals on the stored number, so a null jobNo from the heartbeat falls
            // into the resend branch.
            if (robotPendingJob.getJobNo().equals(jobNo)) {// 心跳JobNo和存的一样。
                // 修改新的JobStatus 添加进待终止列队
                JobStatusCacheOffer.getInstance().addDatas(robotPendingJob.getJobId(), robotPendingJob.getJobNo(), agentVo.getExtendAgentNo(), agentVo.getAgentAlias(), robotPendingJob.getJobTime(),
                    robotPendingJob.getJobStartTime());
                // The acknowledged job goes to the stop queue before a new job is taken.
                JobStopOffer.getInstance().addDatas(agentVo.getExtendAgentNo(), robotPendingJob.getJobNo());
                JobQueueBean pendingJob = null;
                log.debug("获取待运行任务popJob  start:" + System.currentTimeMillis());
                pendingJob = JobQueueProducer.getInstance().popJob(agentVo.getExtendAgentNo(), agentVo.getOrgFid(), "yes".equals(agentVo.getIsManager()), agentVo.getAgentType());
                log.debug("获取待运行任务popJob  end:" + System.currentTimeMillis());
                if (pendingJob == null) {
                    // Job为空返回 nothing
                    parentHeartVo.setAction("nothing");
                }
                else {
                    // 放入待运行，返回job
                    RobotPendingJobProducer.getInstance().pushJob(agentVo.getExtendAgentNo(), agentVo.getAgentAlias(), pendingJob.getJobNo(), pendingJob, now);
                    PendingRapiResultVO heartVo = buildReturnData(pendingJob, now);
                    parentHeartVo = heartVo;
                }
            }
            else {// 心跳JobNo和存的不一样，重新返回已存的任务
                // 组装返回数据
                PendingRapiResultVO heartVo = buildReturnData(robotPendingJob, now);
                parentHeartVo = heartVo;
                log.debug("组装返回数据buildReturnData  start:" + System.currentTimeMillis());
                // Pushed back after popLikeJob so it stays pending for this agent until a
                // heartbeat echoes its number.
                RobotPendingJobProducer.getInstance().pushJob(agentVo.getExtendAgentNo(), agentVo.getAgentAlias(), robotPendingJob.getJobNo(), robotPendingJob, now);
                log.debug("组装返回数据buildReturnData  end:" + System.currentTimeMillis());
            }

        }
        return parentHeartVo;
    }

    /**
     * For a running agent, a pending entry matching the echoed jobNo is taken and recorded, then
     * the job queue is asked whether that job has a stop request; if so, a proc_stop reply with
     * file size 0 is returned.
     */
    private static BaseRapiResultVO doThingByStatusBusy(String jobNo, CdaAgentVO agentVo, BaseRapiResultVO parentHeartVo) {
        JobQueueBean robotPendingJob = RobotPendingJobProducer.getInstance().popJob(agentVo.getExtendAgentNo(), jobNo);
        // 终止任务返回侦测
        if (robotPendingJob != null) {
            // 修改新的JobStatus 添加进待终止列队
            JobStatusCacheOffer.getInstance().addDatas(robotPendingJob.getJobId(), robotPendingJob.getJobNo(), agentVo.getExtendAgentNo(), agentVo.getAgentAlias(), robotPendingJob.getJobTime(),
                robotPendingJob.getJobStartTime());
            JobStopOffer.getInstance().addDatas(agentVo.getExtendAgentNo(), robotPendingJob.getJobNo());

        }

        log.debug("无待机器人运行任务获取待停止任务returnJobStopping  start:" + System.currentTimeMillis());
        RpaJobVO job = JobQueueProducer.getInstance().returnJobStopping(jobNo);
        log.debug("无待机器人运行任务获取待停止任务returnJobStopping  end:" + System.currentTimeMillis());
        if (job != null) { // 机器人有一个在运行，并且需要返回结果
            RunningRapiResultVO heartVo = new RunningRapiResultVO();
            heartVo.setAction("proc_stop");
            heartVo.setJob_id("" + job.getFid());
            heartVo.setJob_no(job.getJobNo());
            heartVo.setProc_code(job.getProcCode());
            heartVo.setProc_name(job.getProcName());
            heartVo.setProc_ver(job.getProcVer());
            heartVo.setProc_path(job.getProcFile());
            heartVo.setFile_size(0L);
            parentHeartVo = heartVo;
        }
        else {
            parentHeartVo.setAction("nothing");
        }

        return parentHeartVo;
    }

    /**
     * Builds a proc_run reply; the start time is the heartbeat time, and the pending time is whole
     * seconds since the scheduled time, e.g. now 10:05:30.400 and schedule 10:00:00 give 330400 ms
     * and then 330.
     */
    private static PendingRapiResultVO buildReturnData(JobQueueBean pendingJob, Date nowStamp) {

        String nowStr = DateUtils.formatDate(nowStamp);
        Date startTime = nowStamp;
        PendingRapiResultVO heartVo = new PendingRapiResultVO();
        heartVo.setAction("proc_run");
        heartVo.setJob_id("" + pendingJob.getJobId());
        heartVo.setJob_no(pendingJob.getJobNo());
        heartVo.setProc_code(pendingJob.getProcCode());
        heartVo.setProc_name(pendingJob.getProcName());
        heartVo.setProc_ver(pendingJob.getProcVer());
        heartVo.setProc_path(pendingJob.getProcFile());
        heartVo.setProc_plan_time(DateUtils.formatDate(pendingJob.getScheduleTime()));
        heartVo.setProc_start_time(nowStr);
        // 只返回param参数
        heartVo.setParameter(pendingJob.getParameter());

        // 设置一个pending的时间
        long pendingTime = 0;
        Date planTime = pendingJob.getScheduleTime();
        // With no schedule time the pending time stays 0; a schedule later than now gives a
        // negative value.
        if (planTime != null) {
            pendingTime = startTime.getTime() - planTime.getTime();
            pendingTime = pendingTime / 1000;
        }
        heartVo.setProc_pending_time(pendingTime);
        // 设置预估的计划执行时间
        heartVo.setProc_hand_duration_min(pendingJob.getProcHandDoMin());
        heartVo.setProChange(pendingJob.getProChange());
        // 流程下载地址
        List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", pendingJob.getProcFid(), "attachmentpanel");
        if (attachmentpanel.size() > 0) {
            String url = attachmentpanel.get(0).get("url").toString();
            heartVo.setFileUrl(url);
        }
        else {
            attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_process", pendingJob.getProcFid(), "attachmentpanel");
            if (attachmentpanel.size() > 0) {
                String url = attachmentpanel.get(0).get("url").toString();
                heartVo.setFileUrl(url);
            }
        }
        heartVo.setFile_size(0L);
        // The publish time is only formatted and set when the job has one.
        if (null != pendingJob.getPublishTime())
            heartVo.setPublish(DateUtils.formatDate(pendingJob.getPublishTime()));

        return heartVo;
    }
}
