/*
 * Serves five web API routes to a robot client that identifies itself with a "commtoken" request
 * header. doCustomService rejects requests without the header and then dispatches on the exact
 * request URL. Each handler resolves the token again through AgentServiceHelper.checkCommonToken
 * and fails if no agent matches. The handlers read the agent's organisation subtree, process and
 * process-version records and their attachments, and wrap the result in an ISearchApiResultVO with
 * code 0. Apart from the logger, no state is kept between calls.
 */
package ysq.rpac.rpamc.api.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/**
 * isearch接口服务 获取机器人基本信息
 */
public class RobotInfoApiPlugin implements IBillWebApiPlugin {


    /**1.获取流程列表的参数*/
    public static final String queryAssistAliasURL = "/app/ysq_rpamc/queryAssistAlias";
    /**
     * Route constants are compared with the whole request URL by exact string equality, so a
     * trailing slash or any other variation falls through to the "404" failure.
     */
    public static final String proclistURL = "/app/ysq_rpamc/proclist";
    public static final String deptListURL = "/app/ysq_rpamc/deptList";

    public static final String checktokenURL = "/app/ysq_rpamc/checktoken";
    /**
     * This route is served by procInfo, not by a method named after the constant.
     */
    public static final String runParam = "/app/ysq_rpamc/runParam";

    /**流程部分参数*/
    private static String proc_run_mode = "proc_run_mode";
    private static String is_start_up = "is_start_up";

    /**
     * Only proclist writes to this logger, when it skips a process record.
     */
    protected Log log = LogFactory.getLog(getClass());


    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        String url = ctx.getRequestURL();
        // ObjectUtils.isEmpty treats both null and an empty string as missing. The request then
        // fails with code 1 before routing, which is why every handler below can call toString on
        // the header without a null check.
        Object commtoken = ctx.getRequestHeaders().get("commtoken");
        if(ObjectUtils.isEmpty(commtoken)){
            return ISearchApiResultVO.fail("commtoken is none!", 1);
        }
        // String switch dispatch: each case hands the whole context to one handler and returns
        // that handler's result unchanged.
        switch (url) {
            case queryAssistAliasURL: {
                //辅助助理
                return queryAssistAlias(ctx);
            }
            case proclistURL:
                return proclist(ctx);
            case deptListURL:
                return deptList(ctx);
            case checktokenURL:
                return checktoken(ctx);
            case runParam:
                return procInfo(ctx);
            default:
                return ISearchApiResultVO.fail("404", 1);
        }
    }

    private ApiResult checktoken(WebApiContext ctx) {
        Object commtoken  = ctx.getRequestHeaders().get("commtoken");

        // Unlike the other handlers, an unknown token here fails with code 4010 and the
        // COMMTOKEN_UNUSE message, so a client can tell a rejected token apart from other
        // failures.
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.COMMTOKEN_UNUSE, 4010);
        }
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // On success the agent's alias is returned as the result, the same payload that
        // queryAssistAlias returns.
        apiResult.setResult(agent.getAgentAlias());
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.COMMTOKEN_USE);
        return apiResult;
    }

    /**
     * 获取组织信息
     * @param ctx
     * @return
     */
    private ApiResult deptList(WebApiContext ctx) {
        Object commtoken  = ctx.getRequestHeaders().get("commtoken");

        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }
        // The robot's org and the orgs under it, the same scope that proclist serves
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(agent.getOrgFid());
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        QFilter orgFilter = new QFilter("id", "in", orgService.getAllSubordinateOrgs(1l, orgIds, true));
        List<Map<String, Object>> deptList = new ArrayList<>();
        // One map per organisation row, with the id turned into a string. If the subtree query
        // finds no rows, the result is an empty list with success code 0.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{orgFilter})) {
            Map<String, Object> dept = new HashMap<>();
            dept.put("orgId", org.getString("id"));
            dept.put("orgCode", org.getString("number"));
            dept.put("orgName", org.getString("name"));
            deptList.add(dept);
        }
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setResult(deptList);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /**
     * 获取辅助助理
     * @param ctx
     * @return
     */
    public ApiResult queryAssistAlias(WebApiContext ctx) {
        Object commtoken  = ctx.getRequestHeaders().get("commtoken");

        // Same token check and alias payload as checktoken, but a failure reports ROBOTNONE with
        // code 1.
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setResult(agent.getAgentAlias());
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /**
     * 流程列表
     * @param ctx
     * @return
     */
    public ApiResult proclist(WebApiContext ctx) {
        Object commtoken  = ctx.getRequestHeaders().get("commtoken");
        CdaAgentVO cdaAgent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if (null == cdaAgent) {
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(cdaAgent.getOrgFid());

        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        // Despite the variable name, these are the subordinate organisation ids returned for the
        // agent's own organisation, the same call that deptList uses.
        List<Long> parentIds = orgService.getAllSubordinateOrgs(1l, orgIds, true);
        QFilter processFilter = new QFilter("org", "in", parentIds);
        //不含标准流程，必须把通用流程带出来
        QFilter commonFilter = new QFilter("ysq_proc_type", "!=", "standard");
        // Filters in the array are combined, so a process must belong to one of those
        // organisations and must not have type "standard".
        QFilter[] processFilters = {processFilter,commonFilter};
        //查询流程需要部门过滤
        DynamicObject[] processList = BusinessDataServiceHelper.load("ysq_rpa_process", YsqProcessConstant.selAllFileds(), processFilters);
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (DynamicObject proc : processList) {
            // The try covers one process only. Any exception is logged and that process is left
            // out, while the remaining processes are still returned.
            try {
                Map<String, Object> onePorcVer = new HashMap<>();
                onePorcVer.put("proc_name", proc.getString("ysq_proc_name"));
                onePorcVer.put("proc_code", proc.getString("ysq_proc_code"));

                QFilter[] procVerfilterArr = new QFilter[2];
                procVerfilterArr[0] = new QFilter("ysq_proc_code", "=", proc.getString("ysq_proc_code"));
                procVerfilterArr[1] = new QFilter("ysq_proc_ver", "=", proc.getString("ysq_proc_ver"));
                DynamicObject processVerDb = null;
                // Finds the version record whose code and version match the process's current
                // version. It is only read in the fallback branch below.
                processVerDb = BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), procVerfilterArr);
                //流程包
                List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_process", proc.getLong("id"), "attachmentpanel");
                // A package attached to the process record takes precedence, and only its first
                // attachment is used. For process id 1001, proc_file becomes "/doc/ipkg/1001.ipkg"
                // and file_url is that attachment's url.
                if (attachmentpanel.size() > 0) {
                    onePorcVer.put("proc_file", "/doc/ipkg/" + proc.getLong("id") + ".ipkg");
                    String url = attachmentpanel.get(0).get("url").toString();
                    onePorcVer.put("file_url", url);
                } else {
                    // Fallback to the version record's attachments, with proc_file built from the
                    // version record id. If loadSingle found no version, processVerDb is null,
                    // getLong throws, and the catch below skips the process.
                    attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", processVerDb.getLong("id"), "attachmentpanel");
                    if (attachmentpanel.size() > 0) {
                        onePorcVer.put("proc_file", "/doc/ipkg/" + processVerDb.getLong("id") + ".ipkg");
                        String url = attachmentpanel.get(0).get("url").toString();
                        onePorcVer.put("file_url", url);
                    } else {
                        // A process with no package attached to either record is left out of the
                        // list without any log entry.
                        continue;
                    }

                }
                onePorcVer.put("proc_ver", proc.getString("ysq_proc_ver"));
                onePorcVer.put("publish", proc.getString("ysq_publish_time"));
                // Run mode is always reported as "all", whatever the process record holds.
                onePorcVer.put("proc_run_mode", "all");
                onePorcVer.put("is_assistant", proc.getBoolean("ysq_is_assistant"));
                onePorcVer.put("is_start_up", proc.getBoolean("ysq_is_start_up"));
                onePorcVer.put("proc_desc", proc.getString("ysq_proc_desc"));
                resultList.add(onePorcVer);
            } catch (Exception e) {
                // Logged at info level with the exception message and the process object, then the
                // loop goes on to the next process.
                log.info("获取流程信息异常。" + e.getMessage() + proc.toString());
            }
        }
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setResult(resultList);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);

        return apiResult;
    }


    /**
     * 流程参数，以Base64返回
     * @param ctx
     * @return
     */
    public ApiResult procInfo(WebApiContext ctx) {
        Object commtoken  = ctx.getRequestHeaders().get("commtoken");
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        }
        // Process code and version come from the request body data, not from headers or the URL.
        Map<String, Object> data = ctx.getData();
        Object procCodeObj = data.get("procCode");
        Object procVerObj = data.get("procVer");
        // Stays empty when either input is missing or blank or no version record matches. The
        // response is still code 0 with SUCCESS in those cases.
        String baseParams = "";
        if (procCodeObj != null
                &&procVerObj != null) {
            String procCode = procCodeObj.toString();
            String procVer = procVerObj.toString();
            if (StringUtils.isNotBlank(procCode) && StringUtils.isNotBlank(procVer)){
                QFilter procCodeFilter = new QFilter("ysq_proc_code","=",procCode);
                QFilter procVerFilter = new QFilter("ysq_proc_ver","=",procVer);
                DynamicObjectCollection procInfos =  QueryServiceHelper.query("ysq_rpa_process_ver",YsqProcessVerConstant.selAllFileds(),new QFilter[]{procCodeFilter,procVerFilter});
                if (CollectionUtils.isNotEmpty(procInfos)){
                    // Only the first matching version row is used when several match.
                    DynamicObject dynamicObject = procInfos.get(0);
                    String param = dynamicObject.getString("ysq_param_tag");
                    // The stored ysq_param_tag text is parsed as a JSON array and wrapped under an
                    // "Inputs" key. For example, [{"a":1}] becomes {"Inputs":[{"a":1}]}, and that
                    // JSON text is passed to IsearchFileUtils.paramsBase64.
                    JSONArray jsonArray = JSONArray.parseArray(param);
                    JSONObject paramsJson = new JSONObject();
                    paramsJson.put("Inputs",jsonArray);
                    param = JSONObject.toJSONString(paramsJson);
                    if (StringUtils.isNotBlank(param)){
                        baseParams = IsearchFileUtils.paramsBase64(param);
                    }
                }
            }
        }
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // The result is the encoded string itself, or the empty string, not an object.
        apiResult.setResult(baseParams);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }


}
