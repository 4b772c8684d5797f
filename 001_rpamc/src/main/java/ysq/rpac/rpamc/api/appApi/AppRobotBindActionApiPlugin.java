/*
 * Serves a robot-facing web API that lists licensed standard-type RPA processes, each with a
 * download URL for its process file. doCustomService authenticates the caller from the commtoken
 * header through AgentServiceHelper and then dispatches on the request URL. Only the appBindList
 * path is routed; it goes to appBindListURL, which queries the processes and builds the response.
 * deleteSchAgent is a separate helper that strips one robot's number from every schedule of a
 * process and saves those schedules; nothing in this class calls it.
 */
package ysq.rpac.rpamc.api.appApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * 获取标准应用的流程列表
 */

@SuppressWarnings("unchecked")
public class AppRobotBindActionApiPlugin implements IBillWebApiPlugin {

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Request path matched exactly in doCustomService's switch; any other URL gets a "404" failure
     * with code 1.
     */
    public static final String appBindListURL = "/app/ysq_rpaac/appBindList";

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        String url = ctx.getRequestURL();

        String tokenStr = "commtoken";

        // The token must be present and non-empty before any routing happens, so every routed path
        // is tied to a known robot.
        Object commtoken = ctx.getRequestHeaders().get(tokenStr);
        if (ObjectUtils.isEmpty(commtoken))
            return ISearchApiResultVO.fail("commtoken is none!", 1);
        //鉴权 - 根据token获取机器人
        CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        // A token that matches no robot is rejected with BaseVO.ROBOTNONE. The resolved agent
        // itself is not passed on to the handler.
        if (null == agent)
            return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);

        switch (url) {
        case appBindListURL:
            return appBindListURL(ctx);
        default:
            return ISearchApiResultVO.fail("404", 1);
        }
    }

    @SuppressWarnings("rawtypes")
    private ApiResult appBindListURL(WebApiContext ctx) {
        Object commtoken = ctx.getRequestHeaders().get("commtoken"); // 收集token数据

        // The response body has a single key, "procList", which maps to one map per returned
        // process.
        Map<String, List<Map<String, Object>>> resaultMap = new HashMap<>();
        if (commtoken == null) {
            return ISearchApiResultVO.fail("commtoken\u4e3a\u7a7a\uff01", 1);
        }

        //根据需求返回标准应用的流程集合
        QFilter procType = new QFilter("ysq_proc_type", "=", "standard");
        QFilter[] proFilters = new QFilter[] { procType };
        DynamicObjectCollection procList = QueryServiceHelper.query("ysq_rpa_process",
                YsqProcessConstant.selAllFileds(), proFilters);
        List<Map<String, Object>> bindList = new ArrayList<>();
        List<String> procCodelist = new ArrayList<>();
        procList.stream().forEach(proc -> procCodelist.add(proc.getString("ysq_proc_code")));
        //遍历所有标准应用流程
        procList.stream().forEach(proc -> {
            Map<String, Object> onePorcVer = new HashMap<>();
            onePorcVer.put("proc_name", proc.getString("ysq_proc_name"));
            onePorcVer.put("proc_code", proc.getString("ysq_proc_code"));
            onePorcVer.put("proc_file", proc.getString("ysq_proc_file"));

            // 判断标准应用许可，未授权的流程跳过
            if (!LicenseUtils.checkStdAppLicense(proc.getString("ysq_proc_code"))) {
                return;
            }

            // 获取流程附件信息
            List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper
                    .getAttachments("ysq_rpa_process", proc.getLong("id"), "attachmentpanel");
            // The process record's own attachment panel wins. Only the first attachment's url
            // becomes file_url, even when there are several.
            if(attachmentpanel.size() > 0){
                String url = attachmentpanel.get(0).get("url").toString();
                onePorcVer.put("file_url", url);

                log.info("\u83b7\u53d6\u6807\u51c6\u5e94\u7528\u5217\u8868\uff0c\u83b7\u53d6\u6d41\u7a0b\u9644\u4ef6\u4fe1\u606f" + attachmentpanel);

            }else {
                // Fallback: find the version record whose code and version both equal the
                // process's current ones, and read the file from its attachment panel instead.
                QFilter[] procVerfilterArr = new QFilter[2];
                procVerfilterArr[0] = new QFilter("ysq_proc_code", "=",
                        proc.getString("ysq_proc_code")); // 流程编号
                procVerfilterArr[1] = new QFilter("ysq_proc_ver", "=",
                        proc.getString("ysq_proc_ver")); // 流程版本
                DynamicObject processVerDb =null;
                try {
                    processVerDb = BusinessDataServiceHelper.loadSingle(
                                "ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
                                procVerfilterArr
                            ); // 流程历史版本查询

                } catch (Exception e) {
                    // Any exception from the version lookup skips only this process instead of
                    // failing the whole request.
                    return;
                }
                if (processVerDb == null) {
                    return;
                }
                attachmentpanel = AttachmentServiceHelper
                        .getAttachments("ysq_rpa_process_ver", processVerDb.getLong("id"), "attachmentpanel");
                if(attachmentpanel.size() > 0){
                    String url = attachmentpanel.get(0).get("url").toString();
                    onePorcVer.put("file_url", url);

                    log.info("\u83b7\u53d6\u6807\u51c6\u5e94\u7528\u5217\u8868\uff0c\u83b7\u53d6\u6d41\u7a0b\u7248\u672c\u9644\u4ef6\u4fe1\u606f" + attachmentpanel);

                }else {
                    // With no attachment on either record the process is dropped, so every entry
                    // in procList carries a file_url.
                    log.warn("\u83b7\u53d6\u6807\u51c6\u5e94\u7528\u5217\u8868\u6ca1\u6709\u627e\u5230\u9644\u4ef6");
                    return;
                }
            }

            onePorcVer.put("proc_ver", proc.getString("ysq_proc_ver"));
            onePorcVer.put("publish", proc.getString("ysq_publish_time"));
            // proc_run_mode is fixed to "all" for every entry; it is not read from the process
            // record.
            onePorcVer.put("proc_run_mode", "all");
            onePorcVer.put("is_assistant", proc.getBoolean("ysq_is_assistant"));
            onePorcVer.put("is_start_up", proc.getBoolean("ysq_is_start_up"));
            onePorcVer.put("proc_desc", proc.getString("ysq_proc_desc"));
            bindList.add(onePorcVer);
        });
        resaultMap.put("procList", bindList);
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setResult(resaultMap);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /**
     * Removes the agent from every schedule of procCode. The hyphen-wrapped tag loses "-No-", and
     * robotsSel loses the number only where it stands as a whole word. Example with agent "R1":
     * tag "-R1--R10-" becomes "-R10-", and robotsSel "R1,R10" becomes ",R10", because R10
     * continues with a word character. Pattern.quote makes regex characters in the number match
     * literally.
     */
    public void deleteSchAgent(String procCode, CdaAgentVO agent) {
        QFilter schProcCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject[] procSchList = BusinessDataServiceHelper.load("ysq_process_schedule", YsqScheduleConstant.selAllFileds(),
                new QFilter[] { schProcCodeFilter });
        if (null != procSchList && procSchList.length > 0) {
            for (int i = 0; i < procSchList.length; i++) {
                String execRobotsNo = procSchList[i].getString("ysq_exec_robots_no_tag");
                String robotsSel = procSchList[i].getString("ysq_robots_sel");

                if (execRobotsNo.contains(agent.getAgentNo())) {
                    String newNo = execRobotsNo.replace("-" + agent.getAgentNo() + "-", "");
                    String newNoSel = robotsSel.replaceAll("(?<!\\w)" + Pattern.quote(agent.getAgentNo()) + "(?!\\w)", "");
                    procSchList[i].set("ysq_exec_robots_no_tag", newNo);
                    procSchList[i].set("ysq_robots_sel", newNoSel);
                }
                // update runs for each loaded schedule, including schedules whose tag did not
                // contain the agent number.
                SaveServiceHelper.update(procSchList[i]);
            }
        }
    }
}
