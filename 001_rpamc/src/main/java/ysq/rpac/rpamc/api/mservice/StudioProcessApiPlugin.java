/*
 * Handles studio process package uploads, routed by request URL once the caller is found to hold a
 * studio agent record. The upload stores the submitted file as an attachment of a freshly
 * generated process version id, then reads it back through the stored attachment URL. It parses
 * the package with IsearchFileUtils.readIpkgFile, renames the process when checkProcName reports
 * true for its code and name, and saves it through ProcessServiceHelper.saveProcessMultiVersion.
 * After the save, pending jobs for the same code and version are cancelled through JobStatusCache,
 * except those that RobotPendingJobProducer reports as already held. The check endpoint returns a
 * numeric code describing whether a process code and version already exist and which organization
 * owns them.
 */
package ysq.rpac.rpamc.api.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * @Description 流程信息接口
 */

public class StudioProcessApiPlugin implements IBillWebApiPlugin {
    private static Log log = LogFactory.getLog(StudioProcessApiPlugin.class);
    /**
     * upproc and processUpload both reach the same upload handler; upprocCheck reaches the check
     * handler.
     */
    public static final String upprocURL = "/app/ysq_rpamc/upproc";
    public static final String processUploadURL = "/app/ysq_rpamc/processUpload";
    public static final String processUploadCheckURL = "/app/ysq_rpamc/upprocCheck";

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // The license gate runs before routing, so a caller without a studio record gets NO_LIS
        // even for an unknown URL.
        Long userId = RequestContext.get().getCurrUserId();

        //是否查询到已存在数据
        QFilter agentFilter = new QFilter("ysq_agent_no", "=", userId.toString());
        QFilter agentTypeFilter = new QFilter("ysq_agent_type", "=", "studio");
        QFilter[] filters = new QFilter[]{agentFilter, agentTypeFilter};

        DynamicObject agent = QueryServiceHelper.queryOne("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), filters);
        if (null == agent) {
            return ISearchApiResultVO.fail(BaseVO.NO_LIS, 1);
        }

        String url = ctx.getRequestURL();

        switch (url) {
            case upprocURL:
                return upproc(ctx);
            case processUploadURL:
                return upproc(ctx);
            case processUploadCheckURL:
                return processUploadCheck(ctx);
            default:
                return ISearchApiResultVO.fail("404", 1);
        }
    }

    public ApiResult upproc(WebApiContext ctx) {
        // Upload parameters (name, size, url) come from the query string, not from the body.
        Map<String, Object> data = ctx.getQueryString();
        // The version id is generated first, so the attachment can be bound to it and the same id
        // returned as the result.
        long procVerId = ID.genLongId();
        // fileName is 32 hex characters from a UUID with its hyphens removed, plus ".ipkg".
        String fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";

        List<Map<String, Object>> attachments = new ArrayList<>();
        Map<String, Object> attach = new HashMap<>();
        attach.put("uid", AttachmentServiceHelper.generateUid());
        attach.put("name", data.get("name"));
        attach.put("size", data.get("size"));
        attach.put("url", data.get("url"));
        attachments.add(attach);

        AttachmentServiceHelper.upload("ysq_rpa_process_ver", procVerId, "attachmentpanel", attachments);
        List<Map<String, Object>> data1 = AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", procVerId, "attachmentpanel");
        // The package is fetched from the first stored attachment's URL, not from the URL that was
        // submitted.
        String url = data1.get(0).get("url").toString();

        // urlToStream returns null on any failure, and that null map is still passed to the save
        // below.
        Map<String, Object> map = urlToStream(url);
        if (map != null && ObjectUtils.isNotEmpty(map.get("proName")) && ObjectUtils.isNotEmpty(map.get("proCode"))) {
            String proName = map.get("proName").toString();
            String proCode = map.get("proCode").toString();
            // On a true result the name gets "_" and a new id appended. If the result exceeds 64
            // characters, the last 64 are kept, so a 70-character name loses its first 6
            // characters rather than its suffix.
            if (ProcessServiceHelper.checkProcName(proCode, proName)) {
                proName = proName + "_" + ID.genLongId();
                if (proName.length() > 64) {
                    proName = proName.substring(proName.length() - 64);
                }
                map.put("proName", proName);
            }
        }
        try {
            // The storage path uses a second random UUID with hyphens, separate from fileName.
            // Only KDException becomes a failure result; other exceptions propagate.
            ProcessServiceHelper.saveProcessMultiVersion(map, procVerId, fileName, "/doc/ipkg/" + UUID.randomUUID() + ".ipkg");
        } catch (KDException e) {
            return ISearchApiResultVO.fail(e.getMessage(), 1);
        }

        if (map != null) {
            String procCode = map.get("proCode").toString();
            String version = map.get("proVersion").toString();
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
            QFilter versionFilter = new QFilter("ysq_proc_ver", "=", version);
            QFilter[] procFilter = new QFilter[]{procCodeFilter, versionFilter};
            // If a version row with this code and version exists after the save, its pending jobs
            // are cancelled.
            boolean exists = QueryServiceHelper.exists("ysq_rpa_process_ver", procFilter);
            if (exists) {
                this.cancle(procCode, version);
            }
        }

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        // The result is the generated version id.
        apiResult.setResult(procVerId);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }


    /**
     * @param : [ctx]
     * @return : kd.bos.entity.api.ApiResult
     * @description : 流程上传校验
     */
    public ApiResult processUploadCheck(WebApiContext ctx) {

        Map<String, Object> data = ctx.getQueryString();
        // Missing or blank procCode or procVer throws KDException before any lookup.
        checkParams(data);
        String procCode = data.get("procCode").toString();
        String proVer = data.get("procVer").toString();
        // Result codes: 0 when no process has this code, or when the process is in the user's
        // department and the version is new; 1 when the process belongs to another organization; 2
        // when the same department already has this version.
        int resultCode = 0;

        Long userId = RequestContext.get().getCurrUserId();
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter procVerFilter = new QFilter("ysq_proc_ver", "=", proVer);

        // The first lookup filters by code only; the version filter is added only in the second
        // lookup.
        QFilter[] filters = new QFilter[]{procCodeFilter};

        DynamicObject proc = null;

        try {
            proc = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", YsqProcessConstant.selAllFileds(), filters);
        } catch (Exception e) {
            // A load error is logged at debug and treated as "no process", which yields 0.
            log.debug(e.getMessage());
            proc = null;
        }
        if (proc != null) {
            Long orgId = UserUtils.getDptId();
            Long procOrgId = proc.getDynamicObject("org").getLong("id");
            // The user's department from UserUtils.getDptId is compared with the process's org id.
            if (!orgId.equals(procOrgId)) {
                resultCode = 1;
            } else {
                QFilter[] filter = new QFilter[]{procVerFilter, procCodeFilter};
                DynamicObject versionModel = BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver", filter);
                if (null != versionModel) {
                    resultCode = 2;
                }
            }
        }
        apiResult.setResult(resultCode);
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /**
     * @param : [map]
     * @return : void
     * @description :  校验参数
     */
    private void checkParams(Map<String, Object> map) {
        Object procCodeObj = map.get("procCode");
        Object proVerObj = map.get("procVer");
        if (procCodeObj == null) {
            throw new KDException("流程编号为空");
        }
        String procCodeStr = procCodeObj.toString();
        if (StringUtils.isBlank(procCodeStr)) {
            throw new KDException("流程编号为空");
        }
        if (proVerObj == null) {
            throw new KDException("流程版本为空");
        }
        String proVerStr = proVerObj.toString();
        if (StringUtils.isBlank(proVerStr)) {
            throw new KDException("流程版本为空");
        }

    }

    /**
     * Opens a connection to the URL, reads the stream and parses it as a package. It returns null
     * when connecting or parsing fails, and logs only a fixed message without the exception. The
     * input stream is closed in finally.
     */
    public Map<String, Object> urlToStream(String url) {
        InputStream inStream = null;
        Map<String, Object> map = null;
        try {
            //建立http连接
            URL path = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) path.openConnection();

            //获得文件字节流
            inStream = conn.getInputStream();
            map = IsearchFileUtils.readIpkgFile(inStream);
        } catch (Exception e) {
            log.error("文件解析失败");
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error("文件解析失败");
            }
        }
        return map;
    }

    /**
     * Loads jobs in the pending status for the given code and version, and for each one requests
     * cancellation through JobStatusCache unless a check says to leave it.
     */
    private void cancle(String procCode, String version) {
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter versionFilter = new QFilter("ysq_proc_ver", "=", version);
        QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        DynamicObject[] jobs = BusinessDataServiceHelper.load("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), new QFilter[]{procCodeFilter, statusFilter, versionFilter});
        if (jobs != null && jobs.length > 0) {
            for (DynamicObject job : jobs) {
                String jobNo = job.getString("ysq_job_no");
                Long jobId = job.getLong("id");

                // When checkHasJob returns true, the job is only logged and left as it is.
                boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
                if (isExist) {
                    log.info("任务已被领取，仅等待运行中的流程任务可执行取消操作。");
                } else {
                    //1.先检查缓存状态，如果缓存状态已修改，则提示修改成功，请勿重复提交
                    boolean b = JobStatusCache.getInstance().handChacheStatusCheck(jobId, jobNo, RpaJobStatusEnums.PENDING.getCode(), this.getClass().getName());
                    if (b) {
                        log.info("修改动作已提交，请勿重复提交。");
                    } else {
                        // A failure for one job is logged at debug and swallowed, so the remaining
                        // jobs are still processed.
                        try {
                            JobStatusCache.getInstance().handChacheStatus(jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), this.getClass().getName());
                        } catch (Exception e) {
                            log.debug("exc: 任务id：{}，jobNO：{}，要改成状态：{}，已提交，本次不提交队列。修改时间：{}", jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), new Date());
                        }
                    }
                }
            }
        }
    }
}
