/*
 * Installs or upgrades an RPA application package inside the save transaction. For each saved
 * record, the JSON in the package-info field supplies the application code, and every lookup below
 * is keyed on it. The code makes sure a 'mine' application record exists, copying it from the
 * app-center record if needed, marks it Activated with the new version, and prepends a version
 * history row. If a process with that code already exists, its rows and attachments are deleted
 * and recreated, schedules are repointed to the new process and pending jobs are cancelled;
 * otherwise the process and its version are simply created.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.enums.ProcessesStatusEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.servicehelper.AppMineServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

public class AppSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(AppSaveOpPlugin.class);

    /**
     * Limit on bill-number collisions in saveProcess: only a collision increments the counter, so
     * up to COUNT + 1 draws are made before giving up.
     */
    public static final int COUNT = 100000;

    /**
     * Field of the saved record that holds the package description as JSON; its proAppInfos object
     * must carry appSn.
     */
    private static final String YSQ_IPKG_INFO_TAG = "ysq_ipkg_info_tag";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                this.getDataEntities();
            }
        });

        super.onAddValidators(e);
    }

    /**
     * Runs inside the operation transaction, so every delete and save below commits or rolls back
     * with it. For each record, ysq_last_version must be non-null and the package JSON must
     * contain a proAppInfos object, or toString, the cast or getString throws.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dyo : dataEntities) {

            Object lastVerObj = dyo.get("ysq_last_version");

            String ipkgInfo = dyo.getString(YSQ_IPKG_INFO_TAG);
            // fastjson returns the nested proAppInfos value as a JSONObject, which is why the cast
            // holds; appSn is the process code used by every later filter.
            HashMap appInfoMap = JSON.parseObject(ipkgInfo, HashMap.class);
            JSONObject appInfoObj = (JSONObject) appInfoMap.get("proAppInfos");
            String appSn = appInfoObj.getString("appSn");
            QFilter appProcCodeFilter = new QFilter("ysq_proc_code", "=", appSn);
            DynamicObject appMine = QueryServiceHelper.queryOne("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{appProcCodeFilter});
            // With no 'mine' record for this code yet, one is created from the matching app-center
            // record, so the load below has a row to update.
            if (appMine == null) {
                DynamicObject appCenter = QueryServiceHelper.queryOne("ysq_app_center", YsqAppCenterConstant.selAllFileds(), new QFilter[]{appProcCodeFilter});

                AppMineServiceHelper.addAppCenter(appCenter);

            }

            // Every 'mine' row for the code is loaded as a business object and given the new
            // version and Activated status.
            DynamicObject[] load = BusinessDataServiceHelper.load("ysq_app_mine", YsqAppMineConstant.selAllFileds(), new QFilter[]{appProcCodeFilter});
            for (DynamicObject object : load) {
                object.set("ysq_last_version", lastVerObj.toString());
                object.set("ysq_status", "Activated");
            }
            SaveServiceHelper.update(load);

            saveAppMineVer(dyo, appSn);

            String procVer = dyo.getString("ysq_last_version");
            String procName = dyo.getString("ysq_app_name");
            String procParam = dyo.getString("ysq_param_tag");
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", appSn);
            QFilter[] procFilter = new QFilter[]{procCodeFilter};
            // An existing process with this code means an upgrade: the old process and all its
            // version rows are deleted and rebuilt rather than edited in place.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("ysq_rpa_process", "id", procFilter);
            if (dynamicObjects.size() > 0) {
                // Attachments are removed only for the first matching process here and the first
                // version row below; the rows themselves are then deleted by code.
                AttachmentServiceHelper.remove("ysq_rpa_process", ((DynamicObject) dynamicObjects.get(0)).getLong("id"));
                QFilter qFilter = new QFilter("ysq_proc_code", "=", appSn);
                DeleteServiceHelper.delete("ysq_rpa_process", new QFilter[]{qFilter});

                DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process_ver", "id", new QFilter[]{qFilter});
                if (query.size() > 0) {
                    AttachmentServiceHelper.remove("ysq_rpa_process_ver", ((DynamicObject) query.get(0)).getLong("id"));
                }
                DeleteServiceHelper.delete("ysq_rpa_process_ver", new QFilter[]{qFilter});
                // saveProcess must run before saveProcessVer and uploadSchdule, because both look
                // the process up by code to get its new id.
                saveProcess(dyo, appSn);
                saveProcessVer(dyo, appSn);

                // Schedules are repointed to the new process id, version, name and parameters, and
                // then pending jobs for the code are cancelled.
                uploadSchdule(appSn, procVer, procName, procParam);

                cancle(appSn);
            } else {
                saveProcess(dyo, appSn);
                saveProcessVer(dyo, appSn);
            }

        }
    }

    /**
     * Prepends a history entry to the ysq_rpa_app_mine_ver entries of the 'mine' record. Each
     * existing row's seq is shifted up by one and the new row takes seq 1; for example, rows with
     * seq 1 and 2 become 2 and 3, and the new version is seq 1. If no 'mine' record matches the
     * code, nothing is written.
     */
    private void saveAppMineVer(DynamicObject dyo, String appSn) {
        String version = dyo.get("ysq_last_version").toString();
        String desc = dyo.get("ysq_app_explain").toString();

        dyo.get("ysq_proc_code").toString();
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", appSn);
        // The entry fields are named with the entry prefix in the select list so that loadSingle
        // also returns the version rows renumbered below.
        StringBuilder allFields = new StringBuilder();
        allFields.append(YsqAppMineConstant.selAllFileds());
        allFields.append(", ").append("ysq_rpa_app_mine_ver").append(".").append("ysq_app_ver_code");
        allFields.append(",").append("ysq_rpa_app_mine_ver").append(".").append("ysq_app_update_date");
        allFields.append(", ").append("ysq_rpa_app_mine_ver").append(".").append("ysq_app_update_content");
        allFields.append(", ").append("ysq_rpa_app_mine_ver").append(".").append("ysq_fk_proc_code");
        allFields.append(", ").append("ysq_rpa_app_mine_ver").append(".").append("seq");
        allFields.append(",").append("ysq_rpa_app_mine_ver").append(".").append("id");
        DynamicObject appMineDO = BusinessDataServiceHelper.loadSingle("ysq_app_mine", allFields.toString(), new QFilter[]{procCodeFilter});

        DynamicObject newVer = null;
        DynamicObjectCollection appMineVerCollection = null;
        if (appMineDO != null) {
            appMineVerCollection = appMineDO.getDynamicObjectCollection("ysq_rpa_app_mine_ver");
            if (appMineVerCollection.size() > 0) {
                for (DynamicObject object : appMineVerCollection) {
                    Object o = object.get("seq");
                    // seq is read through toString, so any numeric type the ORM returns is
                    // accepted.
                    Integer sqeObj = Integer.valueOf(o.toString());
                    object.set("seq", sqeObj + 1);
                }
            }
            newVer = appMineVerCollection.addNew();
            newVer.set("ysq_app_ver_code", version);
            newVer.set("ysq_fk_proc_code", appMineDO.getString("ysq_proc_code"));
            newVer.set("seq", 1);
            newVer.set("ysq_app_update_date", new Date());
            newVer.set("ysq_app_update_content", desc);
            SaveServiceHelper.save(new DynamicObject[]{appMineDO});
        }
    }

    /**
     * Tries to cancel every PENDING job of the process code. A job is skipped when the pending-job
     * producer reports it as already taken, or when the status cache reports a change already
     * submitted; otherwise the cache is asked to mark it CANCELLED. An exception from that request
     * is logged at debug level and the loop goes on to the remaining jobs.
     */
    private void cancle(String procCode) {
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        DynamicObject[] jobs = BusinessDataServiceHelper.load("ysq_rpa_job",
                YsqRpaJobConstant.selAllFileds(), new QFilter[]{procCodeFilter, statusFilter});
        if (jobs != null && jobs.length > 0) {
            for (DynamicObject job : jobs) {
                String jobNo = job.getString("ysq_job_no");
                Long jobId = job.getLong("id");
                boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
                if (isExist) {
                    log.info("任务已被领取，仅等待运行中的流程任务可执行取消操作。");
                    continue;
                }

                boolean b = JobStatusCache.getInstance().handChacheStatusCheck(jobId, jobNo, RpaJobStatusEnums.PENDING.getCode(), this.getClass().getName());
                if (b) {
                    log.info("修改动作已提交，请勿重复提交。");
                    continue;
                }

                try {
                    JobStatusCache.getInstance().handChacheStatus(jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), this.getClass().getName());
                } catch (Exception e) {
                    log.debug("exc: 任务id：{}，jobNO：{}，要改成状态：{}，已提交，本次不提交队列。修改时间：{}", jobId, jobNo, RpaJobStatusEnums.CANCELLED.getCode(), new Date());
                }

            }
        }
    }

    /**
     * Points every schedule of the process code at the current process row, which is queried by
     * code, so this must run after saveProcess. procParam goes through
     * IsearchFileUtils.paramsBase64 only when it is non-blank; a blank or null value is stored
     * unchanged.
     */
    private void uploadSchdule(String procCode, String procVer, String procName, String procParam) {
        QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObject[] schedules = BusinessDataServiceHelper.load("ysq_process_schedule", YsqScheduleConstant.selAllFileds(), new QFilter[]{qFilter});
        DynamicObject process = QueryServiceHelper.queryOne("ysq_rpa_process", "id", new QFilter[]{qFilter});

        long procId = process.getLong("id");
        if (schedules != null && schedules.length > 0) {
            String paramBase64 = procParam;
            if (StringUtils.isNotBlank(procParam)) {
                paramBase64 = IsearchFileUtils.paramsBase64(procParam);
            }

            for (DynamicObject sch : schedules) {
                sch.set("ysq_proc_fid", procId);
                sch.set("ysq_proc_ver", procVer);
                sch.set("ysq_proc_name", procName);
                sch.set("ysq_sch_param_tag", paramBase64);
            }

            SaveServiceHelper.update(schedules);
        }
    }

    /**
     * Creates the process header under an unused bill number: each draw from getBillNo is checked
     * against ysq_rpa_process, the first free one is used and the method returns. Otherwise
     * KDException is thrown. The row is flagged as assistant, not started, type standard, release
     * state, with file, versions, name, description, ysq_pro_change and parameters copied from the
     * saved record.
     */
    private void saveProcess(DynamicObject dyo, String proCode) {
        DynamicObject proObj = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
        String billno = "";
        int i = 0;
        do {
            billno = getBillNo();
            QFilter addQf = new QFilter("billno", "=", billno);
            QFilter[] filters = new QFilter[]{addQf};
            boolean exists = QueryServiceHelper.exists("ysq_rpa_process", filters);
            if (!exists) {
                proObj.set("billno", billno);
                proObj.set("billstatus", "A");
                proObj.set("creator", RequestContext.get().getCurrUserId());
                proObj.set("org", RequestContext.get().getOrgId());

                proObj.set("ysq_proc_code", proCode);
                proObj.set("ysq_is_assistant", 1);
                proObj.set("ysq_is_start_up", 0);
                proObj.set("ysq_proc_file", dyo.get("ysq_proc_file"));
                proObj.set("ysq_proc_ver", dyo.get("ysq_last_version"));
                proObj.set("ysq_studio_ver", dyo.get("ysq_studio_ver"));
                proObj.set("ysq_proc_type", "standard");
                proObj.set("ysq_proc_name", dyo.get("ysq_app_name"));
                proObj.set("ysq_proc_desc", dyo.get("ysq_app_explain"));
                proObj.set("ysq_pro_change", dyo.get("ysq_pro_change"));
                proObj.set("ysq_param_tag", dyo.get("ysq_param_tag"));
                proObj.set("ysq_status_ctime", new Date());
                proObj.set("ysq_publish_time", new Date());
                proObj.set("ysq_work_status", "release");

                SaveServiceHelper.save(new DynamicObject[]{proObj});
                return;
            } else {
                i++;
            }
        } while (i <= COUNT);
        throw new KDException("流程编号生成异常，请联系管理员。");
    }

    /**
     * Writes the version row for the process just saved, found by code to get its id. The row
     * takes ysq_fid from the saved record as its id. If a version row already references that
     * process id, its id is used instead and the row is updated with publish and status times left
     * as they are; otherwise both times are set to now and a new row is saved.
     */
    private void saveProcessVer(DynamicObject dyo, String proCode) {

        dyo.get("ysq_proc_code").toString();
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", proCode);

        String appVer = dyo.get("ysq_last_version").toString();
        new QFilter("ysq_app_ver_code", "=", appVer);

        DynamicObject proDO =
                QueryServiceHelper.queryOne("ysq_rpa_process",
                        "id", new QFilter[]{procCodeFilter});

        long procId = proDO.getLong("id");
        QFilter qFilter = new QFilter("ysq_proc_fid", "=", procId);
        DynamicObject procVerObj =
                QueryServiceHelper.queryOne("ysq_rpa_process_ver",
                        "id", new QFilter[]{qFilter});

        DynamicObject procVerObject =
                BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process_ver");

        procVerObject.set("id", dyo.get("ysq_fid"));
        procVerObject.set("ysq_proc_fid", procId);
        procVerObject.set("ysq_proc_name", dyo.get("ysq_app_name"));
        procVerObject.set("ysq_proc_code", proCode);

        procVerObject.set("ysq_proc_file", dyo.get("ysq_proc_file"));
        procVerObject.set("ysq_proc_ver",
                dyo.get("ysq_last_version"));
        procVerObject.set("ysq_is_activity", "yes");
        procVerObject.set("ysq_proc_desc", dyo.get("ysq_app_explain"));
        procVerObject.set("ysq_work_status", ProcessesStatusEnums.RELEASE.getCode());
        procVerObject.set("ysq_pro_change", dyo.get("ysq_pro_change"));
        procVerObject.set("ysq_studio_ver", dyo.get("ysq_studio_ver"));
        procVerObject.set("ysq_param_tag", dyo.get("ysq_param_tag"));
        procVerObject.set("org", RequestContext.get().getOrgId());
        procVerObject.set("creator", RequestContext.get().getCurrUserId());
        if (procVerObj != null) {
            procVerObject.set("id", procVerObj.get("id"));
            SaveServiceHelper.update(new DynamicObject[]{procVerObject});
        } else {
            procVerObject.set("ysq_publish_time", new Date());
            procVerObject.set("ysq_status_ctime", new Date());
            SaveServiceHelper.save(procVerObject.getDataEntityType(),
                    new DynamicObject[]{procVerObject});
        }
        ProcessServiceHelper.checkProcExistAndStartSchedule("start");

    }


    /**
     * Builds "RPAprocess_<yyyyMM>_<n>", where n is Math.random() in [0,1) times 90000 plus 10000,
     * truncated, so it lies in 10000..99999; for example, 0.5 gives 55000.
     */
    private String getBillNo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String format = sdf.format(new Date());
        int i = (int) (Math.random() * 90000 + 10000);
        String billno = "RPAprocess" + "_" + format + "_" + i;
        return billno;
    }


}
