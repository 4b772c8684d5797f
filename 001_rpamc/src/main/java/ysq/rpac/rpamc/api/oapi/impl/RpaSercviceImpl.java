/*
 * Exposes the RPA service operations over loosely typed request maps. It lists released processes
 * a user may see and robots under a process's organisation tree. It also returns a version's
 * parameter definitions, dispatches one manual job to a robot, reports job status, and creates or
 * updates cron-driven schedules. Data moves from request keys into QFilter conditions on the
 * process, process-version, agent, job and schedule entities, and back out as maps. addTask calls
 * checkParams, then resolves a version and a robot, then calls saveSchedulerJob, which saves the
 * job and pushes it to the shared queue producer. addSch calls saveSchedule, which calls
 * setSchName and ScheduleUtils and then saveDbSchdule and getNextExeTime; where no version is
 * named, the first released version after sorting with ProcVerComparator is used.
 */
package ysq.rpac.rpamc.api.oapi.impl;

import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.api.oapi.RpaService;
import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.model.response.KingRpaJobRes;
import ysq.rpac.rpamc.common.utils.CronExpressionUtils;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.IpkgUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.ObjectToMapListUtils;
import ysq.rpac.rpamc.common.utils.ProcVerComparator;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;
import ysq.rpac.rpamc.common.utils.TriggerTimeUtils;

/**
 * Holds no per-request state beyond the queue producer and logger fields. Every public method
 * reads its inputs by key from the passed map, so a missing key arrives as null and is handled by
 * the checks in each method.
 */
public class RpaSercviceImpl implements RpaService {

    /**
     * Singleton producer shared by all calls. saveSchedulerJob hands it a job only after the job
     * row is saved and its generated id is copied back, so queued jobs carry their database id.
     */
    private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();

    private static Log log = LogFactory.getLog(RpaSercviceImpl.class);

    @Override
    public List<Map<String, Object>> getProcessList(Map<String, Object> param) {
        ArrayList <Map<String, Object>> rtList = new ArrayList<>();

        Object userIdObj = param.get("userId");
        // Only a Long zero matches this equality; other representations of zero pass here and
        // reach the parse below.
        if (userIdObj == null || new Long(0L).equals(userIdObj)) {
            throw new KDException("用户不存在");
        }
        Long userId = 0L;
        try {
            // Parsing through toString accepts both numeric types and numeric strings; text such
            // as "abc" becomes a KDException rather than a NumberFormatException.
            userId = Long.valueOf(userIdObj.toString());
        } catch (Exception e) {
            log.error( "用户ID错误");
            throw new KDException("用户ID错误");
        }
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // The helper takes a list of ids, so a single-element list is built; an empty result
        // aborts the call.
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        if (CollectionUtils.isEmpty(userInfoList)) {
            log.error( "部门不存在");
            throw new KDException("部门不存在");
        }
        Map<String, Object> uservo = userInfoList.get(0);
        Object entryentity = uservo.get("entryentity");
        if (ObjectUtils.isEmpty(entryentity)) {
            log.error( "用户部门为空");
            return rtList;
        }
        // Only the first department entry is used, and its dpt reference supplies the org id
        // checked below.
        List<Map> list = ObjectToMapListUtils.castList(entryentity, Map.class);
        DynamicObject dpt = (DynamicObject)list.get(0).get("dpt");
        String curOrgId = dpt.get("id").toString();
        if (StringUtils.isBlank(curOrgId)) {
            log.error( "用户部门为空");
            return rtList;
        }

        String appIdName = "ysq_rpamc";
        String entityNum = "ysq_rpa_process";
        String appId = AppMetadataCache.getAppInfo(appIdName).getId();
        // Asks the permission service which orgs this user may access for the process entity of
        // this app. The result decides between the unrestricted and org-limited filter below.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, entityNum, "47156aff000000ac");
        QFilter orgFilter;
        if (allPermOrgs.hasAllOrgPerm()) {
            // An always-true base condition, so the optional conditions below can be chained with
            // and in either branch.
            orgFilter = new QFilter("1", "=", 1);
        }else {
            orgFilter = new QFilter("org", "in", allPermOrgs.getHasPermOrgs());
        }

        Object procObj = param.get("procCode");
        if(ObjectUtils.isNotEmpty(procObj)){
            String proc=procObj.toString();
            // Each optional key adds a substring match wrapped in % on both sides; for example
            // procCode "AP" matches "AP001" and "XAP1". Empty or null values add nothing.
            orgFilter.and(new QFilter("ysq_proc_code", "like", "%" + proc + "%"));
        }

        Object procNameObj = param.get("procName");
        if(ObjectUtils.isNotEmpty(procNameObj)){
            String procName=procNameObj.toString();
            orgFilter.and(new QFilter("ysq_proc_name", "like", "%" + procName + "%"));
        }

        Object procVerObj = param.get("procVer");
        if(ObjectUtils.isNotEmpty(procVerObj)){
            String procVer=procVerObj.toString();
            orgFilter.and(new QFilter("ysq_proc_ver", "like", "%" + procVer + "%"));
        }

        Object procDescObj = param.get("procDesc");
        if(ObjectUtils.isNotEmpty(procDescObj)){
            String procDesc=procDescObj.toString();
            orgFilter.and(new QFilter("ysq_proc_desc", "like", "%" + procDesc + "%"));
        }

        // Restricts the list to common processes; checkParams applies the same restriction, so
        // addTask accepts the codes this list can return.
        orgFilter.and(new QFilter("ysq_proc_type", "=", "common"));
        // createtime and modifytime are added to the selected fields because paramsEnca formats
        // them.
        DynamicObject[] query = BusinessDataServiceHelper.load("ysq_rpa_process",
            YsqProcessConstant.selAllFileds() + "," + "createtime" + "," + "modifytime",
                new QFilter[]{orgFilter});
        // Runs one released-version query per process, so the number of queries grows with the
        // number of matching processes.
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> process = paramsEnca(dynamicObject);
            String procCode = dynamicObject.getString("ysq_proc_code");
            QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
            codeFilter.and(new QFilter("ysq_work_status", "=", "release"));
            DynamicObjectCollection procVerList = QueryServiceHelper.query("ysq_rpa_process_ver",
                YsqProcessVerConstant.selAllFileds(), new QFilter[] { codeFilter });
            if( procVerList.size() > 0){
                // After sorting with ProcVerComparator the first element is taken as the version
                // to show. It overwrites the procVer that paramsEnca copied from the process
                // record.
                Collections.sort(procVerList, new ProcVerComparator());
                process.put("procVer",((DynamicObject)procVerList.get(0)).getString("ysq_proc_ver"));
                rtList.add(process);
            }
        }
        return rtList;
    }

    @Override
    public String addTask(Map<String, Object> param) {

        Object procCodeObj = param.get("procCode");
        Object procVerObj= param.get("procVer");
        Object performTerminalObj= param.get("performTerminal");
        Object procParObj = param.get("procPar");

        String procCode = "";
        String procVer = "";
        String performTerminal = "";
        String procPar = "";

        // checkParams throws for a blank code or terminal, non-JSON parameters, or a code with no
        // common process, so the toString calls just below cannot hit null.
        checkParams(procCodeObj, procVerObj, performTerminalObj, procParObj);
        procCode = procCodeObj.toString();
        performTerminal = performTerminalObj.toString();

        //处理可选参数

        if(ObjectUtils.isNotEmpty(procVerObj)){
            procVer = procVerObj.toString();
        }
        if(ObjectUtils.isNotEmpty(procParObj)){
            procPar = procParObj.toString();
        }
        if(ObjectUtils.isNotEmpty(performTerminalObj)){
            performTerminal = performTerminalObj.toString();
        }

        DynamicObject ver = null;
        // With no version given, the first released version after sorting is used. If none is
        // released, ver stays null and the exception is raised at the final check.
        if (procVerObj == null || StringUtils.isBlank(procVerObj.toString())) {
            QFilter procCodeFileter = new QFilter("ysq_proc_code", "=", procCode);

            QFilter statusFileter = new QFilter("ysq_work_status", "=", "release");
            DynamicObjectCollection listVers = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
                new QFilter[] { procCodeFileter, statusFileter});
            if( CollectionUtils.isNotEmpty(listVers)) {
                Collections.sort(listVers, new ProcVerComparator());
                ver = (DynamicObject) listVers.get(0);
            }
        } else {
            // An explicit version must exist and be released; otherwise the call fails here,
            // before any robot lookup.
            QFilter procCodeFileter = new QFilter("ysq_proc_code", "=", procCode);
            QFilter procVerFileter = new QFilter("ysq_proc_ver", "=", procVer);
            QFilter statusFileter = new QFilter("ysq_work_status", "=", "release");
            DynamicObjectCollection listVers = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
                new QFilter[] { procCodeFileter, statusFileter, procVerFileter });
            if (CollectionUtils.isNotEmpty(listVers)) {
                ver = (DynamicObject) listVers.get(0);
            } else {
                log.error("流程版本不存在");
                throw new KDException("流程版本不存在");
            }
        }

        DynamicObject robot = null;

        // The terminal value "deptall" builds an unsaved placeholder agent whose number, name and
        // alias are all "deptall". saveSchedulerJob therefore writes "-deptall-" into the robot
        // fields.
        if ("deptall".equals(performTerminal)) {
            robot = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_agent");
            robot.set("ysq_agent_no", "deptall");
            robot.set("ysq_agent_name", "deptall");
            robot.set("ysq_agent_alias", "deptall");
        }

        if (!"deptall".equals(performTerminal)) {
            // Any other terminal value is read as an agent id and must belong to an agent of type
            // robot. A non-numeric value makes Long.valueOf throw NumberFormatException.
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(performTerminal));
            qFilter.and(new QFilter("ysq_agent_type", "=", "robot"));
            robot = QueryServiceHelper.queryOne("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), new QFilter[]{qFilter});
            if (robot == null) {
                log.error("机器人不存在");
                throw new KDException("机器人不存在");
            }
        }

        Long id = 0L;
        // By this point robot is set or an exception was thrown, so the else branch is reached
        // only when no version was given and none is released.
        if (ver != null && null != robot) {
            id = saveSchedulerJob(ver, robot, procPar, performTerminal);
            return id.toString();
        }else {
            log.error("流程版本不存在");
            throw new KDException("流程版本不存在");
        }
    }

    @Override
    public List<Map<String, Object>> getRobotList(Map<String, Object> param) throws InvocationTargetException, IllegalAccessException {
        if (ObjectUtils.isEmpty(param.get("processId"))) {
            log.error("流程id不可为空");
            throw new KDException("流程id不可为空");
        }
        DynamicObject processes = null;
        try {
            // Any lookup exception, such as an id of an unusable type, is logged at debug level
            // and treated the same as a missing process.
            processes = BusinessDataServiceHelper.loadSingle(param.get("processId"), "ysq_rpa_process");
        } catch (Exception e) {
            log.debug(e.getMessage());
            processes = null;
        }
        if (null == processes) {
            log.error("流程不存在");
            throw new KDException("流程不存在");
        }

        Long orgId = BaseVO.getOrgId(processes);

        List<Long> agentOrgs = new ArrayList<>();
        agentOrgs.add(orgId);
        // Expands the single org to its subordinate orgs, so robots registered in child orgs of
        // the process's org are returned as well.
        agentOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("15", agentOrgs,
                true);

        QFilter orgFilter = new QFilter("org", "in", agentOrgs);

        QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "robot");
        orgFilter.and(agentTypeFilter);

        // Each supplied key below adds one more and-combined substring condition; keys that are
        // absent or empty are ignored.
        if(ObjectUtils.isNotEmpty(param.get("agentDcode"))){
            orgFilter.and(new QFilter("ysq_agent_dcode", "like", "%" + param.get("agentDcode").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("agentNo"))){
            orgFilter.and(new QFilter("ysq_agent_no", "like", "%" + param.get("agentNo").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("agentIp"))){
            orgFilter.and(new QFilter("ysq_agent_ip", "like", "%" + param.get("agentIp").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("agentAlias"))){
            orgFilter.and(new QFilter("ysq_agent_alias", "like", "%" + param.get("agentAlias").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("userName"))){
            orgFilter.and(new QFilter("ysq_user_name", "like", "%" + param.get("userName").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("userDomain"))){
            orgFilter.and(new QFilter("ysq_user_domain", "like", "%" + param.get("userDomain").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("agentName"))){
            orgFilter.and(new QFilter("ysq_agent_name", "like", "%" + param.get("agentName").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("agentOs"))){
            orgFilter.and(new QFilter("ysq_agent_os", "like", "%" + param.get("agentOs").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("agentVersion"))){
            orgFilter.and(new QFilter("ysq_agent_version", "like", "%" + param.get("agentVersion").toString() + "%"));
        }

        if(ObjectUtils.isNotEmpty(param.get("description"))){
            orgFilter.and(new QFilter("ysq_description", "like", "%" + param.get("description").toString() + "%"));
        }

        DynamicObject[] agents = BusinessDataServiceHelper.load("ysq_rpa_agent", YsqAgentConstant.selAllFileds(),
            new QFilter[]{orgFilter});

        List<Map<String, Object>> agentList = new ArrayList<>();
        for (DynamicObject agent : agents) {
            agentList.add(new CdaAgentVO().mapFromDynamicObject(agent));
        }
        return agentList;
    }

    @Override
    public List<Map<String, Object>> getParams(Map<String, Object> param) {
        Object procCode = param.get("procCode");
        Object procVer = param.get("procVer");
        String ysqParam = "";
        if (ObjectUtils.isEmpty(procCode)) {
            throw new KDException("流程编号为空！");
        }
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode.toString());
        DynamicObject[] listProc = BusinessDataServiceHelper.load("ysq_rpa_process",
            YsqProcessConstant.selAllFileds(), new QFilter[]{procCodeFilter});
        // Confirms the process code exists; the loaded process data itself is not used further.
        if (null == listProc || listProc.length == 0) {
            throw new KDException("流程不存在！");
        }
        QFilter workStatusFilter = new QFilter("ysq_work_status", "=", "release");
        // 未指定版本时取最新发布版本的参数tag
        if (ObjectUtils.isEmpty(procVer)) {
            // procCodeFilter is reused against the version entity because both entities carry
            // ysq_proc_code.
            DynamicObjectCollection listVers = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
                    new QFilter[] { procCodeFilter, workStatusFilter });
            // When nothing is released, ysqParam stays empty and the method returns an empty list
            // below rather than failing.
            if (CollectionUtils.isNotEmpty(listVers)) {
                Collections.sort(listVers, new ProcVerComparator());
                DynamicObject processVerNew = (DynamicObject)listVers.get(0);
                ysqParam = processVerNew.getString("ysq_param_tag");
            }
        } else {
            QFilter procVerFilter = new QFilter("ysq_proc_ver", "=", procVer.toString());
            DynamicObject ver = null;
            try {
                // Any exception from the single-record load is logged at debug level and yields an
                // empty list. Only a null result leads to the "version not found" exception.
                ver = BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
                        new QFilter[] { procCodeFilter, workStatusFilter, procVerFilter });
            } catch (Exception e) {
                log.debug(e.getMessage());
                return new ArrayList<>();
            }
            if (ObjectUtils.isEmpty(ver)) {
                throw new KDException("流程版本不存在！");
            }
            ysqParam = ver.getString("ysq_param_tag");
        }
        List<Map<String, Object>> mapList = new ArrayList<>();
        if (StringUtils.isEmpty(ysqParam)) {
            return mapList;
        }
        // Expects a JSON array of objects. For example '[{"name":"a"}]' yields one map with key
        // name. Each element is copied into a HashMap to give the declared Map<String, Object>
        // type, and invalid JSON makes fastjson throw.
        JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(ysqParam);
        List<Map> list = jsonArray.toJavaList(Map.class);

        list.stream().forEach(i->{
            Map<String, Object> m = new HashMap<>();
            m.putAll(i);
            mapList.add(m);
        });
        return mapList;
    }

    @Override
    public Map<String, Object> getTaskStatus(Map<String, Object> param) {
        Object taskIdObj = param.get("taskId");
        if (ObjectUtils.isEmpty(taskIdObj)) {
            throw new KDException("taskId is none！");
        }
        String taskId = taskIdObj.toString();
        DynamicObject job = null;
        try {
            job = BusinessDataServiceHelper.loadSingle(taskId, "ysq_rpa_job");
        } catch (Exception e) {
            log.debug(e.getMessage());
            job = null;
        }
        if (null == job) {
            throw new KDException("任务不存在！");
        }

        return KingRpaJobRes.objToKingRpaJobRes(job);
    }

    /**
     * 读取ipkg文件
     */
    @Override
    public Map<String, Object> readIpkgFile(InputStream inputStream) {
        // Delegates directly; the stream is neither read nor closed in this method.
        return IsearchFileUtils.readIpkgFile(inputStream);
    }


    /**
     * 检查更新包完整性
     */
    @Override
    public Map<String, Object> checkIpkgIntact(Map<String, Object> ipkgInfoMap) {
        return IpkgUtils.checkIpkgIsIntact(ipkgInfoMap);
    }

    /**
     * 安装前检查(立即执行)
     */
    @Override
    public Map<String, Object> checkStandIpkg(Map<String, Object> ipkgInfoMap) {
        return IpkgUtils.checkNoOpenIpkg(ipkgInfoMap);
    }

    @Override
    public Map<String, Object> addSch(Map<String, Object> param) {
        Object procCodeObj = param.get("procCode");
        if (procCodeObj == null) {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PROCVERS_PROCCODE_NULL.getCode() + "",
                    ResultStatusEnums.PROCVERS_PROCCODE_NULL.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }
        String procCode = procCodeObj.toString();

        // 校验License
        if ( ! LicenseUtils.checkStdAppLicense(procCode)) {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.LIC_PLATFORM_NO_LICENSE.getCode() + "",
                ResultStatusEnums.LIC_PLATFORM_NO_LICENSE.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }

        QFilter[] procCodeFilter = new QFilter[1];
        procCodeFilter[0] = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject[] process = BusinessDataServiceHelper.load("ysq_rpa_process",
            YsqProcessConstant.selAllFileds(), procCodeFilter);
        if (process == null || process.length == 0) {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PROC_NOT_EXIT.getCode() + "", ResultStatusEnums.PROC_NOT_EXIT.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }
        QFilter[] procVerfilterArr = new QFilter[1];
        procVerfilterArr[0] = new QFilter("ysq_proc_code", "=", procCode);
        // Versions are loaded only to prove at least one exists; their order and content are not
        // used here.
        DynamicObject[] processVerArr = BusinessDataServiceHelper.load("ysq_rpa_process_ver",
                YsqProcessVerConstant.selAllFileds(), procVerfilterArr, "id asc");
        if(null == processVerArr || processVerArr.length == 0) {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PROC_PROCESS_VERSION_EMPTY.getCode() + "", ResultStatusEnums.PROC_PROCESS_VERSION_EMPTY.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }
        DynamicObject ysqSchedule = BusinessDataServiceHelper.newDynamicObject("ysq_process_schedule");
        ysqSchedule.set("ysq_proc_code", procCode);
        Object schParamsObj = param.get("schParams");
        if (schParamsObj != null) {
            // The raw schParams text is stored here; saveDbSchdule later replaces it with the
            // output of IsearchFileUtils.paramsBase64.
            ysqSchedule.set("ysq_sch_param_tag", param.get("schParams").toString());
        }

        Object robotSelObj = param.get("robots_select");

        String robotSel = "";
        if (robotSelObj != null) {
            robotSel = robotSelObj.toString();
        } else {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PROCSCH_ROBOT_IS_ERROR.getCode() + "",
                    ResultStatusEnums.PROCSCH_ROBOT_IS_ERROR.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }
        // The DEFAULT range code is stored as is. Any other value is taken as a comma list of
        // robot numbers: mode "2" is stored with the list, and saveDbSchdule turns "R1,R2" into
        // the tag "-R1-,-R2-".
        if (!StringUtils.equals(RobotRangeEnums.DEFAULT.getCode(), robotSel)) {
            ysqSchedule.set("ysq_exec_robots_no_sel", "2");
            ysqSchedule.set("ysq_robots_sel", robotSel);
        } else {
            ysqSchedule.set("ysq_exec_robots_no_sel", robotSel);
        }
        ysqSchedule.set("ysq_proc_name", process[0].getString("ysq_proc_name"));
        Object schId = param.get("schId");
        if (ObjectUtils.isNotEmpty(schId)) {
            // A non-numeric schId makes Long.parseLong throw NumberFormatException before anything
            // is saved.
            ysqSchedule.set("id", Long.parseLong(schId.toString()));
        }
        Object id = saveSchedule(ysqSchedule, param);
        Map<String, Object> result = new HashMap<>(1);
        result.put("schId", id);
        return result;
    }

    /**
     * Builds one manual job from the version, the process record and the robot. It refuses to run
     * while the same code and version already has a pending or running job, then saves the job,
     * copies back its generated id and enqueues it.
     */
    private Long saveSchedulerJob(DynamicObject ver, DynamicObject robot, String procPar, String performTerminal) {

        String procCode = ver.getString("ysq_proc_code");
        String procVer = ver.getString("ysq_proc_ver") ;
        String agentNo = robot.getString("ysq_agent_no");
        String agentName = robot.getString("ysq_agent_name");
        String agentAlias = robot.getString("ysq_agent_alias");

        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        QFilter qFilter =  new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject processDb = QueryServiceHelper.queryOne("ysq_rpa_process", YsqProcessConstant.selAllFileds(),
            new QFilter[]{qFilter});


        // 判断该流程下是否存在pending或者running状态的任务
        StringBuilder sql = new StringBuilder();
        // Builds "ysq_proc_code = ? and ysq_proc_ver = ? and ( ysq_status = ? or ysq_status = ?)",
        // with the four values bound in that order. The parentheses keep the or from bypassing the
        // code and version conditions.
        sql.append("ysq_proc_code");
        sql.append(" = ? ");
        sql.append("and ");
        sql.append("ysq_proc_ver");
        sql.append(" = ? ");
        sql.append("and ");
        sql.append("( ");
        sql.append("ysq_status");
        sql.append(" = ? ");
        sql.append("or ");
        sql.append("ysq_status");
        sql.append(" = ?)");

        QFilter of = QFilter.of(sql.toString(),
            new Object[] { procCode, procVer, RpaJobStatusEnums.PENDING.getCode(),
                RpaJobStatusEnums.RUNNING.getCode() });
        // The check covers only the same code and version, so a different version of the same
        // process can still be dispatched.
        boolean exists = QueryServiceHelper.exists("ysq_rpa_job", new QFilter[] { of });
        if (exists) {
            throw new KDException("该流程已经有 pending、running的任务时，不能手动派发。");
        }

        RpaJobVO job = new RpaJobVO();
        job.setWorkStatus(processDb.getString( "ysq_work_status"));

        // Each job gets a random UUID number, and its order is the creation time in milliseconds,
        // so later jobs receive larger order values.
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(now.getTime());
        job.setProduceType("manual_run");

        // Robot fields are wrapped in dashes, for example agent number A01 becomes "-A01-". This
        // matches the per-robot format saveDbSchdule writes for schedules.
        job.setExecRobotsNo("-" + agentNo + "-");

        job.setExecRobotsNames("-" + agentName + "-");
        job.setExecRobotsAlias("-" + agentAlias + "-");

        // 绑定流程版本
        job.setProcFid(ver.getLong("id"));
        // The version supplies procFid, file, version number and publish time, while code, name,
        // org and timeouts come from the process record.
        job.setProcCode(processDb.getString("ysq_proc_code"));
        job.setProcName(processDb.getString("ysq_proc_name"));

        job.setProcFile(ver.getString("ysq_proc_file"));

        job.setProcVer(ver.getString("ysq_proc_ver"));
        job.setPublishTime(ver.getDate("ysq_publish_time"));
        long orgId = processDb.getLong("org");
        job.setOrgId(orgId);

        job.setDeveloperUserFid(processDb.getLong("ysq_dev_user_fid"));
        job.setDeveloperUserAlias(processDb.getString("ysq_dev_user_alias"));

        job.setJobTime(now);
        // 初始状态为 pending
        job.setStatus(RpaJobStatusEnums.PENDING.getCode());
        // 流程配置 的pending超时时间
        job.setPendingTimeout(processDb.getInt("ysq_pending_timeout"));
        // 流程配置 的running超时时间
        job.setRunningTimeout(processDb.getInt("ysq_running_timeout"));

        // 人为处理时长默认 0
        job.setProcHandDoMin(0);

        // 流程配置 的自动停止时间
        job.setAutoStopTime(processDb.getInt("ysq_auto_stop_time"));

        // 失败重试次数默认 0
        job.setFailTryTimes(0);
        // A manual dispatch counts as one run and uses priority "higher"; schedules saved by
        // saveDbSchdule use "middle".
        job.setRunTimes(1);

        job.setPriority("higher");
        if (StringUtils.isNotBlank(procPar)) {
            Base64.Encoder encoder = Base64.getEncoder();
            try {
                // The parameter text is Base64-encoded from its UTF-8 bytes; for example "{}" is
                // stored as "e30=". Blank parameters leave the job parameter unset.
                procPar = encoder.encodeToString(String.valueOf(procPar).getBytes("utf-8"));
                job.setParameter("" + procPar);
            } catch (UnsupportedEncodingException e) {
                throw new KDException("流程参数加密失败");
            }
        }

        String userType = "";
        // jobType receives a user id as text: the current user, or the process creator when the
        // context has no user or user 0.
        Long userId = RequestContext.get().getCurrUserId();

        // 无当前用户时取流程创建人
        if (userId == null || new Long(0L).equals(userId)) {
            Long procUserId = processDb.getLong("creator");
            userType = procUserId.toString();
        } else {
            userType = userId.toString();
        }
        job.setJobType(userType);
        job.setSchType("manager");
        job.setProcVerDesc(ver.getString("ysq_proc_desc"));
        job.setStudioVer(ver.getString("ysq_studio_ver"));

        // The version's change flag is not stored on the job; it is passed only to the queue
        // producer together with the job.
        String proChange = ver.getString("ysq_pro_change");

        // Saving first is what produces the id; it is copied into the VO before addJob so the
        // queued job refers to the saved row.
        Object[] jobs = SaveServiceHelper.save(new DynamicObject[] { job.buildDynamicObject() });
        DynamicObject jobd = (DynamicObject)jobs[0];
        Long jobId = jobd.getLong("id");
        job.setFid(jobId);
        jobQueueProducer.addJob(job, proChange);
        return jobId;
    }

    /**
     * Throws a KDException when the process code or terminal is null or blank, or when non-blank
     * parameters are not JSON. It also throws when no common process has the code; the version
     * argument is not checked.
     */
    private void checkParams(Object procCodeObj, Object procVerObj, Object performTerminalObj,
                                       Object procParObj) {
        if (procCodeObj == null) {
            throw new KDException("流程编号不可为空");
        }
        String str = procCodeObj.toString();
        if (StringUtils.isBlank(str)) {
            throw new KDException("流程编号不可为空");
        }
        if (performTerminalObj == null) {
            throw new KDException("执行终端不能为空");
        }
        String str1 = performTerminalObj.toString();
        if (StringUtils.isBlank(str1)) {
            throw new KDException("执行终端不能为空");
        }
        if (procParObj !=null) {
            String str2 = procParObj.toString();
            // Blank parameters are allowed; only non-blank text is tested with
            // StringUtil.isNotJSON.
            if (StringUtils.isNotBlank(str2) && StringUtil.isNotJSON(str2)) {
                throw new KDException("流程参数不是JSON格式");
            }
        }
        String procCode = procCodeObj.toString();
        QFilter procCodeFileter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter procTypeFileter = new QFilter("ysq_proc_type", "=", "common");
        boolean exists = QueryServiceHelper.exists("ysq_rpa_process",
            new QFilter[] { procCodeFileter, procTypeFileter });
        if (!exists) {
            throw new KDException("流程不存在");
        }
    }

    /**
     * Keeps each org id whose first tree node, fetched for org view "01", has text containing
     * orgName. The match is case-sensitive, and orgs with no tree nodes are dropped.
     */
    private List<Long> orgLike(List<Long> orgs, String orgName) {
        ArrayList<Long> orgList=new ArrayList<>();

        for (Long orgId:orgs){
            OrgTreeParam param= new OrgTreeParam();
            param.setOrgViewNumber("01");
            param.setId(orgId);

            List<TreeNode> rootInfoMap=OrgUnitServiceHelper.getTreeChildren(param);
            if (CollectionUtils.isNotEmpty(rootInfoMap)){
                String nodeOrgName = rootInfoMap.get(0).getText();
                if (nodeOrgName.contains(orgName)){
                    orgList.add(orgId);
                }
            }
        }

        return orgList;
    }

    /**
     * Maps one process record to the API field names. Numeric settings are returned as strings
     * through getString, and timestamps use the "yyyy-MM-dd HH:mm:ss" format. procLabel is always
     * empty, and developerUser is empty when no creator is set.
     */
    private Map<String, Object> paramsEnca(DynamicObject dynamicObject) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", dynamicObject.getLong("id"));
        map.put("procCode", dynamicObject.getString("ysq_proc_code"));
        map.put("procName", dynamicObject.getString("ysq_proc_name"));
        map.put("procLabel", "");
        map.put("procVer", dynamicObject.getString("ysq_proc_ver"));

        DynamicObject userInfo = dynamicObject.getDynamicObject("creator");
        String devName = "";
        if (userInfo !=null) {
            devName = userInfo.get("name").toString();
        }
        map.put("developerUser", devName);


        // The key is spelled owberUser, and callers read it under that exact name.
        map.put("owberUser", dynamicObject.getString("ysq_owner_user_fid"));
        Date publishTimedate= dynamicObject.getDate("ysq_publish_time");
        // publishTime and statusCtime are added only when the dates exist, so callers can find
        // either key absent.
        if(publishTimedate!=null){
            String publishTime="";
            publishTime=DateUtils.formatDate(publishTimedate,"yyyy-MM-dd HH:mm:ss");
            map.put("publishTime",publishTime);
        }

        map.put("procDesc", dynamicObject.getString("ysq_proc_desc"));
        map.put("pendingTimeout",dynamicObject.getString("ysq_pending_timeout"));
        map.put("runningTimeout", dynamicObject.getString("ysq_running_timeout"));
        map.put("handDoMin", dynamicObject.getString("ysq_hand_do_min"));
        map.put("autoStopTime", dynamicObject.getString("ysq_auto_stop_time"));
        map.put("failTryTimes", dynamicObject.getString("ysq_fail_try_times"));
        map.put("keyWords", dynamicObject.getString("ysq_key_words"));
        map.put("workStatus", dynamicObject.getString("ysq_work_status"));


        Date statuCtimeDate = dynamicObject.getDate("ysq_status_ctime");
        if(statuCtimeDate!=null){
            String statusCTime="";
            statusCTime= DateUtils.formatDate(statuCtimeDate,"yyyy-MM-dd HH:mm:ss");
            map.put("statusCtime", statusCTime);
        }

        map.put("isAssistant", dynamicObject.getString("ysq_is_assistant"));
        map.put("isStartUp", dynamicObject.getString("ysq_is_start_up"));



        map.put("createTime",DateUtils.formatDate(dynamicObject.getDate("createtime"),"yyyy-MM-dd HH:mm:ss" ));
        map.put("modifyTime", DateUtils.formatDate(dynamicObject.getDate("modifytime"), "yyyy-MM-dd HH:mm:ss"));

        //所属组织
        DynamicObject orgInfo = dynamicObject.getDynamicObject("org");
        // curOrgName is added only when the org reference is set.
        if(null!=orgInfo){
            String name = orgInfo.getString("name");
            map.put("curOrgName",name);
        }

        return map;
    }

    /**
     * Turns the schedule keys of the request into commands and a cron expression and validates the
     * cron. A zero id creates and registers a new schedule; any other id replaces the stored
     * schedule's job registration and updates the record. The returned value is the schedule id.
     */
    private Object saveSchedule(DynamicObject dataObj, Map<String, Object> param) {
        //模式
        String schModel = ObjectUtils.isEmpty(param.get("schModel")) ? "" : param.get("schModel").toString();
        String fieldName=ObjectUtils.isEmpty(param.get("cronExpression")) ? "" : param.get("cronExpression").toString();
        //间隔分钟
        String minSplit = ObjectUtils.isEmpty(param.get("minSplit")) ? "" : param.get("minSplit").toString();
        //间隔小时
        String hourSplit = ObjectUtils.isEmpty(param.get("hourSplit")) ? "" : param.get("hourSplit").toString();
        //指定时间
        String schTime = ObjectUtils.isEmpty(param.get("schTime")) ? "" : param.get("schTime").toString();
        //工作日
        String week = ObjectUtils.isEmpty(param.get("week")) ? "" : param.get("week").toString();
        //月份
        String monthSelMonth = ObjectUtils.isEmpty(param.get("monthSelMonth")) ? "" : param.get("monthSelMonth").toString();
        //每天的日期
        String monthSelDay = ObjectUtils.isEmpty(param.get("monthSelDay")) ? "" : param.get("monthSelDay").toString();
        //拼接
        String[] scheduleCommandArr = CronExpressionUtils.buildCommands(schModel, fieldName, minSplit, hourSplit, schTime, week, monthSelMonth, monthSelDay);
        if (null == scheduleCommandArr) {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PRECESSES_CRONEXPR_ERROR.getCode() + "",
                    ResultStatusEnums.PRECESSES_CRONEXPR_ERROR.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }
        //表达式
        String[] schConfigArr = CronExpressionUtils.getCronExpression(schModel, scheduleCommandArr[0], scheduleCommandArr[1]);
        if (null == schConfigArr) {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PRECESSES_CRONEXPR_ERROR.getCode() + "",
                    ResultStatusEnums.PRECESSES_CRONEXPR_ERROR.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }
        //校验
        if (!TriggerTimeUtils.checkCronStr(schConfigArr[1])) {
            ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PRECESSES_CRONEXPR_ERROR.getCode() + "",
                    ResultStatusEnums.PRECESSES_CRONEXPR_ERROR.getCodeMsg());
            throw new KDException(errorCode, null, null);
        }

        //自定义赋值
        if(StringUtils.isBlank(fieldName)){
            fieldName=schConfigArr[1];
        }


        // The id is 0 unless addSch copied a schId into the object, and that value selects between
        // the two branches below.
        Long schId = dataObj.getLong("id");

        Date startTime = new Date();
        // 截止时间为 200 年后
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date());
        endCalendar.add(Calendar.YEAR, 200);
        Date endTime = endCalendar.getTime();


        dataObj.set("ysq_start_time", startTime);
        dataObj.set("ysq_end_time", endTime);
        dataObj.set("ysq_sch_type", "standard");
        dataObj.set("ysq_schedule_mode", schModel);

        // 新建调度
        if (schId == 0L) {
            // The id is generated before registration because ScheduleUtils.addTaskJob needs it.
            // The returned strings are the job id at index 0 and the plan id at index 1, both
            // parsed to Long.
            schId = ID.genLongId();
            dataObj.set("id", schId);
            String schName = setSchName(dataObj.getString("ysq_proc_name"));
            dataObj.set("ysq_sch_name", schName);
            String[] jobPlanIds = ScheduleUtils.addTaskJob(dataObj.getLong("id"), startTime, endTime, fieldName, schName);
            Long jobLong = Long.valueOf(jobPlanIds[0]);
            Long planLong = Long.valueOf(jobPlanIds[1]);
            dataObj.set("ysq_kd_jobid", jobLong);
            dataObj.set("ysq_kd_planid", planLong);
            dataObj.set("ysq_status", "yes");

            saveDbSchdule(dataObj, scheduleCommandArr, schConfigArr, false);

            return schId;
        } else {
            // The update path loads the stored schedule and fails with the
            // PROCSCH_INFO_ALREADY_EXISTS code when it is missing. It reuses the stored schedule
            // name for the new registration.
            String croeNew = schConfigArr[1];
            Long lid = Long.parseLong(schId.toString());

            DynamicObject schDynObj = null;
            try {
                schDynObj = BusinessDataServiceHelper.loadSingle(schId, "ysq_process_schedule");
            } catch (Exception e) {
                log.debug(e.getMessage());
                schDynObj = null;
            }

            if (schDynObj == null) {
                ErrorCode errorCode = new ErrorCode(ResultStatusEnums.PROCSCH_INFO_ALREADY_EXISTS.getCode() + "",
                        ResultStatusEnums.PROCSCH_INFO_ALREADY_EXISTS.getCodeMsg());
                throw new KDException(errorCode, null, null);
            }

            Long jobId = (Long)schDynObj.get("ysq_kd_jobid");
            Long palinId = (Long)schDynObj.get("ysq_kd_planid");
            // The old job and plan are removed before the replacement is registered with the new
            // cron expression.
            ScheduleUtils.delTaskJob(jobId.toString(), palinId.toString());

            String[] jobPlanIds = ScheduleUtils.addTaskJob(lid, startTime, endTime, croeNew,
                    schDynObj.getString("ysq_sch_name"));
            dataObj.set("ysq_kd_jobid", Long.valueOf(jobPlanIds[0]));
            dataObj.set("ysq_kd_planid", Long.valueOf(jobPlanIds[1]));
        }

        saveDbSchdule(dataObj, scheduleCommandArr, schConfigArr, true);
        return dataObj.get("id");
    }

    /**
     * Produces the next free numbered name from existing names that start with the base. For
     * example, appName "Pay" with existing "Pay调度计划1", "Pay调度计划3" and "Pay调度计划X" gives suffixes 1
     * and 3, so the result is "Pay调度计划4". With no numeric suffixes the result ends in 1.
     */
    private String setSchName(String appName) {
        String schName = appName + "调度计划";
        QFilter schNameFilter = new QFilter("ysq_sch_name", "like", appName + "调度计划" + "%");
        DynamicObjectCollection schNameCollection = QueryServiceHelper.query("ysq_process_schedule",
                "ysq_sch_name", new QFilter[]{schNameFilter});
        ArrayList<Integer> nameList = new ArrayList<>();
        for (DynamicObject object : schNameCollection) {
            String name = object.getString("ysq_sch_name");
            String substring = name.substring(schName.length());
            // Only all-digit suffixes count; a digit suffix beyond int range makes Integer.valueOf
            // throw NumberFormatException.
            if (substring.matches("[0-9]+")) {
                nameList.add(Integer.valueOf(substring));
            }
        }
        nameList.sort(Comparator.naturalOrder());
        if (nameList.size() > 0) {
            Integer integer = nameList.get(nameList.size() - 1) + 1;
            return appName + "调度计划" + integer;
        }
        return appName + "调度计划1";
    }

    /**
     * Completes the schedule before saving. It derives the robot tag, copies version, id, name and
     * type from the current process record, and stores the cron fields and next run time. It then
     * encodes parameters, sets request-context creator and org plus fixed defaults, and chooses
     * update or save by isUpdate.
     */
    private void saveDbSchdule(DynamicObject schSaveObject, String[] scheduleCommandArr, String[] schConfigArr, boolean isUpdate) {
        // 执行机器人取值
        String robotsNoSel = schSaveObject.getString("ysq_exec_robots_no_sel");
        schSaveObject.set("ysq_exec_robots_no_sel", robotsNoSel);
        // Default range stores the range code as the tag and clears the explicit robot list.
        if (RobotRangeEnums.DEFAULT.getCode().equals(robotsNoSel)) {
            schSaveObject.set("ysq_exec_robots_no_tag",robotsNoSel);
            schSaveObject.set("ysq_robots_sel", null);
        } else {
            StringBuilder robots = new StringBuilder();
            String string = schSaveObject.getString("ysq_robots_sel");
            if (StringUtils.isNotEmpty(string)) {
                // Blank entries are skipped, and deleteCharAt removes the trailing comma; for
                // example "R1,,R2" becomes "-R1-,-R2-".
                String[] split = string.split(",");
                if (split.length > 0) {
                    for (String robotNo : split) {
                        if (StringUtils.isNotBlank(robotNo)) {
                            robots.append("-");
                            robots.append(robotNo);
                            robots.append("-");
                            robots.append(",");
                        }
                    }
                    robots.deleteCharAt(robots.length() - 1);
                }
            }
            schSaveObject.set("ysq_exec_robots_no_tag",robots.toString());
            schSaveObject.set("ysq_robots_sel", schSaveObject.getString("ysq_robots_sel"));
        }

        // These values come from the process record at save time, and the process type overwrites
        // the "standard" value that saveSchedule set in ysq_sch_type.
        Object proCode = schSaveObject.get("ysq_proc_code");
        if (proCode != null) {
            String codeStr = proCode.toString();
            if (StringUtils.isNotBlank(codeStr)) {
                QFilter proFilter = new QFilter("ysq_proc_code", "=", codeStr);
                QFilter[] proFilters = {proFilter};
                String field = "ysq_proc_ver,ysq_proc_name,ysq_proc_type";
                DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_process",
                    field, proFilters);
                if (processList != null && processList.length > 0) {
                    DynamicObject dynamicObjects = processList[0];

                    // 流程版本取值
                    Object sStr = dynamicObjects.get("ysq_proc_ver");
                    String s = sStr.toString();
                    if (StringUtils.isNotBlank(s)) {
                        schSaveObject.set("ysq_proc_ver", s);
                    }
                    // 流程id取值
                    Long procId = dynamicObjects.getLong("id");
                    schSaveObject.set("ysq_proc_fid", procId);
                    // 流程名称取值
                    String procName = dynamicObjects.getString("ysq_proc_name");
                    schSaveObject.set("ysq_proc_name", procName);
                    //赋值流程类型
                    String procType = dynamicObjects.getString("ysq_proc_type");
                    schSaveObject.set("ysq_sch_type", procType);
                }
            }
        }

        //表达式
        schSaveObject.set("ysq_schedule_command", scheduleCommandArr[0]);
        schSaveObject.set("ysq_schedule_time", scheduleCommandArr[1]);
        //下次执行时间
        String exper = schConfigArr[1];
        schSaveObject.set("ysq_schedule_expre", exper);
        schSaveObject.set("ysq_sch_expre_desc", schConfigArr[2]);
        // The next run is computed from the stored start time, which saveSchedule set to the
        // moment of the request.
        schSaveObject.set("ysq_next_exe_time", getNextExeTime(exper, schSaveObject.getDate("ysq_start_time")));

        //params自动加密
        String schParam = schSaveObject.getString("ysq_sch_param_tag");
        if (StringUtils.isNotBlank(schParam)) {
            // The stored parameter text is whatever IsearchFileUtils.paramsBase64 returns for the
            // raw input.
            schSaveObject.set("ysq_sch_param_tag", IsearchFileUtils.paramsBase64(schParam));
        }
        schSaveObject.set("billstatus", "A");
        // Creator and org come from the current request context on both create and update, so an
        // update records the user and org making it.
        schSaveObject.set("creator", RequestContext.get().getCurrUserId());
        schSaveObject.set("org", RequestContext.get().getOrgId());

        schSaveObject.set("ysq_priority", "middle");

        schSaveObject.set("ysq_studio_ver", "2023.3.2.0");
        schSaveObject.set("ysq_script", "workday");
        schSaveObject.set("ysq_start_reissue", "yes");
        schSaveObject.set("ysq_sch_job_nums", 1);
        schSaveObject.set("ysq_fail_try_times", 0);
        schSaveObject.set("ysq_auto_stop_time", 0);
        if (isUpdate) {
            SaveServiceHelper.update(new DynamicObject[]{schSaveObject});
        } else {
            SaveServiceHelper.save(new DynamicObject[]{schSaveObject});
        }
    }

    /**
     * Asks TriggerTimeUtils for one upcoming time of the cron expression, starting from lastDate,
     * and returns it. When none is produced the result is null, which saveDbSchdule stores as the
     * next run time.
     */
    private Date getNextExeTime(String cron, Date lastDate) {
        List<Date> nextTimes = TriggerTimeUtils.findNextTimes(cron, 1,
                lastDate);
        if (!nextTimes.isEmpty()) {
            return nextTimes.get(0);
        }
        return null;
    }
}
