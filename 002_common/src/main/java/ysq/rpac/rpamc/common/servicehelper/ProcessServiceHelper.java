/*
 * Stores uploaded RPA process packages as a process record plus version records, and keeps
 * matching schedule rows and a global schedule switch in step with them. saveProcess is the
 * single-version path: it rejects a code owned by another user, deletes every process and version
 * row for that code, and rebuilds both through saveProcessDb. saveProcessMultiVersion replaces
 * only the row with the same code and version, creates the process record on the first upload of a
 * code, and then lets updateLatestProcess copy the highest version onto the process record. Both
 * paths call uploadSchdule only when they overwrote existing data, so schedules bound to that code
 * and version pick up the new id and parameters. Every new row gets its creator and organization
 * from the current request user.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.constant.YsqSysConfigConstant;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.PermOrgsUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;
import ysq.rpac.rpamc.common.utils.VersionUtil;

// 流程服务类
public class ProcessServiceHelper {
    /**
     * Shared logger; load failures in saveProcess and saveProcessDb are only written at debug
     * level and then treated as if no record was found.
     */
    private static Log log = LogFactory.getLog(ProcessServiceHelper.class);

    /**
     * Retry bound for bill-number generation; because the loops run while i <= COUNT, up to COUNT
     * + 1 candidates (100001) are tried before the exception is thrown.
     */
    public static final int COUNT = 100000;

    /**
     * Action values recognised by checkProcExistAndStartSchedule; any other string makes that
     * method do nothing after its queries.
     */
    public static final String START = "start";
    public static final String STOP = "stop";

    // 保存流程信息，同名流程覆盖时同步更新计划
    @Deprecated
    public static void saveProcess(Map<String, Object> map, long procId, String fileName, String urlStr) {
        // A null map is treated as a failed upload and goes straight to the exception in the else
        // branch, so nothing is queried or deleted.
        if (map != null) {
            // 当前用户id、流程编号
            String procCode = map.get("proCode").toString();
            Long userId = RequestContext.get().getCurrUserId();

            // 判断是否有重复
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
            // The != creator filter means only rows owned by someone else block the upload; the
            // caller's own rows fall through to the overwrite path below.
            QFilter userIdFilter = new QFilter("creator", "!=", userId);
            QFilter[] filters = { procCodeFilter, userIdFilter };
            // 查找其他用户创建的同编号流程
            DynamicObject proc = null;
            // Any exception from loadSingle is swallowed and read as "no conflicting record", so
            // the upload goes on.
            try {
                proc = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", "id", filters);
            } catch (Exception e) {
                log.debug(e.getMessage());
                proc = null;
            }
            if (proc != null) {
                throw new KDException("流程已存在。请删除同名流程或修改流程包名称后再上传。");
            }

            // 删除已有的流程及版本信息，先查询是否已存在
            QFilter[] procFilter = { procCodeFilter };
            // exists is computed before the deletion and reused after saving, so it still means
            // "this code was uploaded before" even though those rows are gone by then.
            boolean exists = QueryServiceHelper.exists("ysq_rpa_process", procFilter);
            // 存在则删除
            if (exists) {
                QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
                // The process row and every version row carry the code, so the whole history of
                // this code is removed; saveProcessDb then finds no row and takes its create
                // branch.
                DeleteServiceHelper.delete("ysq_rpa_process", new QFilter[] { qFilter });
                DeleteServiceHelper.delete("ysq_rpa_process_ver", new QFilter[] { qFilter });
            }

            // 保存流程信息
            saveProcessDb(map, procId, fileName, urlStr);

            // 若为同名覆盖更新，同步更新计划的流程id、版本号和参数
            if (exists) {
                // proVersion must be present here, since toString is called on it directly.
                String procVer = map.get("proVersion").toString();

                Object inputs = map.get("Inputs");
                // 转为String
                String param = null;
                // ObjectUtils.isNotEmpty treats null and empty values as empty, leaving param
                // null, so the matched schedules get a null parameter tag.
                if (ObjectUtils.isNotEmpty(inputs)) {
                    param = inputs.toString();
                }
                // 更新计划信息（参数标签，版本号等）
                uploadSchdule(procCode, procId, procVer, param);
            }
        } else {
            throw new KDException("流程编号生成异常，请联系管理员");
        }
    }

    // 获取流程编号
    private static String getBillNo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String format = sdf.format(new Date());
        // Math.random() is in [0,1), so i falls in 10000..99999 and always has five digits; for
        // example 0.5 gives 0.5 * 90000 + 10000 = 55000, so the number is RPAprocess_ plus the
        // yyyyMM month stamp plus _55000. Uniqueness is not checked here; callers loop against
        // existing billno values.
        int i = (int) (Math.random() * 90000 + 10000);
        String billNo = "RPAprocess_" + format + "_" + i;
        return billNo;
    }

    // 保存流程信息到数据库
    private static void saveProcessDb(Map<String, Object> map, long procId, String fileName, String urlStr) {
        // 按流程编号查找已有流程
        QFilter processCodeFilter = new QFilter("ysq_proc_code", "=", map.get("proCode").toString());
        QFilter[] processCodeFilters = { processCodeFilter };
        DynamicObject process = null;
        try {
            // Loads the full field set so that an existing row can be updated in place.
            process = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", YsqProcessConstant.selAllFileds(),
                    processCodeFilters);
        } catch (Exception e) {
            log.debug(e.getMessage());
            process = null;
        }
        // When no row exists for the code, the new row takes procId directly as its primary key,
        // which the version row below then references through ysq_proc_fid.
        if (null == process) {
            process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
            // 直接给真实主键
            process.set("id", procId);
            // 生成不重复的编号
            String billNo = "";
            int i = 0;
            // Each candidate is checked with exists; the first unused number is kept together with
            // status A, and a collision simply draws another random number.
            do {
                billNo = getBillNo();
                QFilter qFilter = new QFilter("billno", "=", billNo);
                QFilter[] qFilters = { qFilter };
                boolean exists = QueryServiceHelper.exists("ysq_rpa_process", qFilters);
                // 判断是否存在 若不存在则退出循环
                if (!exists) {
                    process.set("billno", billNo);
                    // 提交状态
                    process.set("billstatus", "A");
                    break;
                }
                i++;
            } while (i <= COUNT);
            // Reached only when every attempt collided with an existing bill number.
            if (i > COUNT) {
                throw new KDException("流程编号生成异常，请联系管理员");
            }
        }
        // 属性给值
        if (map != null) {
            // Inputs must be a String or null because of this cast; a blank value or "[]" leaves
            // ysq_param_tag unset.
            String params = (String) map.get("Inputs");
            process.set("ysq_proc_code", map.get("proCode"));
            process.set("ysq_proc_desc", map.get("proDesc"));
            process.set("ysq_proc_name", map.get("proName"));
            // 流程文件路径
            process.set("ysq_proc_file", urlStr);
            // 流程版本
            process.set("ysq_proc_ver", map.get("proVersion"));
            // 流程变更信息
            process.set("ysq_pro_change", map.get("proChange"));
            // 开发版本
            process.set("ysq_studio_ver", map.get("proStudio"));
            // 参数信息，空或[]不保存
            if (StringUtils.isNotBlank(params) && !StringUtils.equals(params, "[]")) {
                process.set("ysq_param_tag", map.get("Inputs"));
            }
        }
        // 状态时间
        process.set("ysq_status_ctime", new Date());

        // 上传的流程发布时间
        process.set("ysq_publish_time", new Date());
        process.set("ysq_work_status", "release");
        if (StringUtils.isNotBlank(fileName)) {
            // A non-blank fileName replaces the urlStr path set above; for example "a.zip" gives
            // "/doc/ipkg/a.zip".
            process.set("ysq_proc_file", "/doc/ipkg/" + fileName);
        }
        // 创建者及归属组织
        Long userId = RequestContext.get().getCurrUserId();
        process.set("creator", userId);
        // The org returned by PermOrgsUtils.processNewOrgId is reused for the version row, so the
        // process and its version land in the same organization.
        Long orgId = PermOrgsUtils.processNewOrgId(userId, null);
        process.set("org", orgId);
        // 保存流程信息
        SaveServiceHelper.save(new DynamicObject[] { process });

        // 同步保存流程版本信息
        QFilter qFilter = new QFilter("ysq_proc_fid", "=", procId);
        // Looking up by parent id decides between update and insert, so saving again under the
        // same procId rewrites that version row instead of adding a second one.
        DynamicObject procVerObj = QueryServiceHelper.queryOne("ysq_rpa_process_ver", "id",
                new QFilter[] { qFilter });

        DynamicObject procVerObject = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process_ver");
        procVerObject.set("ysq_proc_fid", procId);
        // 流程名称给值
        procVerObject.set("ysq_proc_name", process.get("ysq_proc_name"));
        // 流程名称代码设置
        procVerObject.set("ysq_proc_code", process.get("ysq_proc_code"));
        procVerObject.set("ysq_proc_file", process.get("ysq_proc_file"));
        procVerObject.set("ysq_proc_ver", process.get("ysq_proc_ver"));
        // 设置为激活
        procVerObject.set("ysq_is_activity", "yes");
        // 设置流程描述
        procVerObject.set("ysq_proc_desc", process.get("ysq_proc_desc"));
        procVerObject.set("ysq_work_status", process.get("ysq_work_status"));
        // 设置流程变更说明
        procVerObject.set("ysq_pro_change", process.get("ysq_pro_change"));
        // 设置开发版本
        procVerObject.set("ysq_studio_ver", process.get("ysq_studio_ver"));
        procVerObject.set("ysq_param_tag", process.get("ysq_param_tag"));

        // 设置创建者
        procVerObject.set("creator", userId);
        // 设置流程版本归属组织信息
        procVerObject.set("org", orgId);
        if (procVerObj != null) {
            // 若有则更新
            procVerObject.set("id", procVerObj.get("id"));
            // Setting the existing id turns this into an update of that row rather than a new
            // record.
            SaveServiceHelper.update(new DynamicObject[] { procVerObject });
        } else {
            // 若无则新增
            procVerObject.set("ysq_publish_time", new Date());
            procVerObject.set("ysq_status_ctime", new Date());
            // Publish and status times are set only when the version row is first created.
            SaveServiceHelper.save(procVerObject.getDataEntityType(), new DynamicObject[] { procVerObject });
        }
    }

    // 获取当前用户的studio的归属组织信息
    private static Long getStudioOrgByUserId(Long userId) {
        // A null or zero user id returns null without running a query.
        if (userId != null && !new Long(0).equals(userId)) {
            QFilter userIdFilter = new QFilter("creator", "=", userId);
            // 类型为studio
            QFilter typeFilter = new QFilter("ysq_agent_type", "=", "studio");
            // Looks for the user's agent row of type studio and returns its org.
            DynamicObject studioInfo = QueryServiceHelper.queryOne("ysq_rpa_agent", "org",
                    new QFilter[] { userIdFilter, typeFilter });
            Long orgId = studioInfo.getLong("org");
            return orgId;
        } else {
            return null;
        }
    }

    // 更新对应计划的流程id、版本号和参数标签
    private static void uploadSchdule(String procCode, Long procId, String procVer, String param) {
        // Filtering by both code and version leaves schedules pinned to other versions of the same
        // code on their old binding.
        QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter versionFilter = new QFilter("ysq_proc_ver", "=", procVer);
        DynamicObject[] load = BusinessDataServiceHelper.load("ysq_process_schedule",
                YsqScheduleConstant.selAllFileds(), new QFilter[] { qFilter, versionFilter });
        if (load != null && load.length > 0) {
            // 参数如果不为空 作base64转化
            String paramBase64 = param;
            // A blank param is written unchanged; any other value is converted with
            // IsearchFileUtils.paramsBase64 before it is stored on each schedule.
            if (StringUtils.isNotBlank(param)) {
                paramBase64 = IsearchFileUtils.paramsBase64(param);
            }
            for (DynamicObject sch : load) {
                sch.set("ysq_proc_fid", procId);
                sch.set("ysq_proc_ver", procVer);
                // 设置参数标签 base64
                sch.set("ysq_sch_param_tag", paramBase64);
            }
            // All matched schedules are written back in one batch update.
            SaveServiceHelper.update(load);
        }
    }

    // 判断除该流程编号外是否存在同名流程
    public static boolean checkProcName(String proCode, String procName) {
        // Returns true when a process with the same name exists under a different code; the
        // process with proCode itself is excluded, so keeping its own name is not flagged.
        QFilter proCodeFilter = new QFilter("ysq_proc_code", "!=", proCode);
        QFilter procNameFilter = new QFilter("ysq_proc_name", "=", procName);
        return QueryServiceHelper.exists("ysq_rpa_process", new QFilter[] { proCodeFilter, procNameFilter });
    }

    // 按是否存在流程版本启用/停用调度计划和作业
    public static void checkProcExistAndStartSchedule(String action) {
        // 是否存在流程版本
        boolean hasProcess = QueryServiceHelper.exists("ysq_rpa_process_ver", new QFilter[] {});
        // 调度启用状态配置
        QFilter statusFilter = new QFilter("ysq_key", "=", "ysq_schedule_status");
        // Expects the ysq_schedule_status config row to exist; its ysq_value is written as the
        // text "true" or "false" and read back with getBoolean.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ysq_sys_config",
                YsqSysConfigConstant.selAllFileds(), new QFilter[] { statusFilter });

        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);

        // scheduleid
        String ids = "2C937W6YZ3FK,2CB1DLEWOV4Y,2CH=A8HPM0EL,2CH=0+XSWGMA,2CH=2AEL4D1J,2CH=54Y29VVF,2CH=7U=BNA2P,2CH=D=EOINX4,2CH=LAJSDTA2,2CH=PJR02+69,2CH=RQD6XNUM,2CH=NECZNU9G,2F2MTRF9T1X5";
        // jobid
        String jobIds = "2C934740Q4CN,2BM156WKZNOB,2CH9/0U0/QGW,2CH7W4VJI1U2,2CH8NPDUDPVF,2CH8ROABW50S,2CH8VMDB88G3,2CH91UHGW96U,2CH941IMRCXL,2CH9=LYPT81X,2CH9D4XNAO84,2CH9MRCXBCA6,2F2MKTF60GWT";
        // Schedule ids and job ids are split into separate arrays and enabled or disabled in
        // separate loops.
        String[] idList = ids.split(",");
        String[] jobIdList = jobIds.split(",");
        if (START.equals(action)) {
            // 设置为开始
            if (hasProcess && !config.getBoolean("ysq_value")) {
                // 启用调度计划和作业
                for (String id : idList) {
                    scheduleManager.enableSchedule(id);
                }
                for (String id : jobIdList) {
                    scheduleManager.enableJob(id);
                }
                config.set("ysq_value", "true");
                SaveServiceHelper.save(new DynamicObject[] { config });
            }
        } else if (STOP.equals(action)) {
            // Stop acts only when no version row remains and the switch is on, so removing one
            // process while others still have versions leaves the schedules running.
            if (!hasProcess && config.getBoolean("ysq_value")) {
                // 停用调度计划和作业
                for (String id : idList) {
                    scheduleManager.disableSchedule(id);
                }
                for (String id : jobIdList) {
                    scheduleManager.disableJob(id);
                }
                config.set("ysq_value", "false");
                SaveServiceHelper.save(new DynamicObject[] { config });
            }
        }
    }

    // 支持上传多版本流程
    // 保存流程版本信息，同版本覆盖时同步更新计划
    public static void saveProcessMultiVersion(Map<String, Object> map, long procVerId, String fileName,
            String urlStr) {
        // A null map ends in the same exception as saveProcess, before any query.
        if (map != null) {
            // 流程编号、版本号
            String procCode = map.get("proCode").toString();
            String version = map.get("proVersion").toString();

            // 判断是否有重复
            QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
            QFilter versionFilter = new QFilter("ysq_proc_ver", "=", version);
            // Finds existing rows for the exact code and version about to be uploaded.
            DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process_ver",
                    YsqProcessVerConstant.selAllFileds(), new QFilter[] { versionFilter, procCodeFilter });
            // 删除重复版本
            if (query.size() > 0) {
                QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
                // Attachments are removed only for the first matching row's id, and then every row
                // with this code and version is deleted.
                AttachmentServiceHelper.remove("ysq_rpa_process_ver", query.get(0).getLong("id"));
                // 删除指定版本
                DeleteServiceHelper.delete("ysq_rpa_process_ver", new QFilter[] { qFilter, versionFilter });

            }

            // 保存流程信息
            saveProcessMultiVersionDB(map, procVerId, fileName, urlStr);

            // 若为同版本覆盖更新，同步更新计划的流程id、版本号和参数
            if (query.size() > 0) {
                String procVer = map.get("proVersion").toString();
                Object inputs = map.get("Inputs");
                // 转为String
                String param = null;
                if (ObjectUtils.isNotEmpty(inputs)) {
                    param = inputs.toString();
                }
                // 更新计划信息（参数标签，版本号等）
                uploadSchdule(procCode, procVerId, procVer, param);
            }
        } else {
            throw new KDException("流程编号生成异常，请联系管理员");
        }
    }

    // 保存流程信息到数据库
    private static void saveProcessMultiVersionDB(Map<String, Object> map, long procVerId, String fileName,
            String urlStr) {
        String procCode = map.get("proCode").toString();
        // 判断流程是否存在
        QFilter proCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        // The process row is created only on the first upload of a code; later uploads add a
        // version and may advance the process record.
        Boolean exist = QueryServiceHelper.exists("ysq_rpa_process", new QFilter[] { proCodeFilter });
        if (!exist) {
            // 流程不存在，创建流程和版本
            Long processId = createProcess(map, fileName, urlStr);
            createProcessVersion(procCode, procVerId, processId, map, urlStr);

        } else {
            // 流程存在，创建流程版本
            createProcessVersion(procCode, procVerId, null, map, urlStr);
            String procVersion = map.get("proVersion").toString();
            // 查找已经存在的流程版本信息，将最新的流程版本信息放入流程中
            updateLatestProcess(procCode, procVersion);
        }
    }

    /**
     * Builds and saves a process row for a code seen for the first time, with a fresh bill number,
     * release status, creator, org and type common, then returns the id read back after saving.
     */
    private static Long createProcess(Map<String, Object> map, String fileName, String urlStr) {
        // 新建流程
        DynamicObject emptyObject = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
        // 生成不重复的编号
        String billNo = "";
        int i = 0;
        // Same retry rule as saveProcessDb: up to COUNT + 1 random numbers, each checked with
        // exists.
        do {
            billNo = getBillNo();
            QFilter qFilter = new QFilter("billno", "=", billNo);
            QFilter[] qFilters = { qFilter };
            boolean exists = QueryServiceHelper.exists("ysq_rpa_process", qFilters);
            // 判断是否存在 若不存在则退出循环
            if (!exists) {
                emptyObject.set("billno", billNo);
                break;
            }
            i++;
        } while (i <= COUNT);
        if (i > COUNT) {
            throw new KDException("流程编号生成异常，请联系管理员。");
        }
        // 属性给值
        if (map != null) {
            // The same String-or-null rule for Inputs applies as in saveProcessDb.
            String params = (String) map.get("Inputs");
            emptyObject.set("ysq_proc_code", map.get("proCode"));
            emptyObject.set("ysq_proc_desc", map.get("proDesc"));
            emptyObject.set("ysq_proc_name", map.get("proName"));
            // 流程文件路径
            emptyObject.set("ysq_proc_file", urlStr);
            // 流程版本
            emptyObject.set("ysq_proc_ver", map.get("proVersion"));
            // 流程变更信息
            emptyObject.set("ysq_pro_change", map.get("proChange"));
            // 开发版本
            emptyObject.set("ysq_studio_ver", map.get("proStudio"));
            // 参数信息，空或[]不保存
            if (StringUtils.isNotBlank(params) && !StringUtils.equals(params, "[]")) {
                emptyObject.set("ysq_param_tag", map.get("Inputs"));
            }
        }
        // 状态时间
        emptyObject.set("ysq_status_ctime", new Date());

        // 上传的流程发布时间
        emptyObject.set("ysq_publish_time", new Date());
        emptyObject.set("ysq_work_status", "release");

        // 创建者、提交状态及归属组织
        Long userId = RequestContext.get().getCurrUserId();
        emptyObject.set("creator", userId);
        emptyObject.set("billstatus", "A");
        Long orgId = PermOrgsUtils.processNewOrgId(userId, null);
        emptyObject.set("org", orgId);
        // 流程归属类型
        emptyObject.set("ysq_proc_type", "common");
        // 流程文件路径
        if (StringUtils.isNotBlank(fileName)) {
            emptyObject.set("ysq_proc_file", "/doc/ipkg/" + fileName);
        }

        SaveServiceHelper.save(new DynamicObject[] { emptyObject });
        return emptyObject.getLong("id");
    }

    private static void createProcessVersion(String procCode, Long procVerId, Long processId,
            Map<String, Object> map, String urlStr) {
        // The process is looked up by code even when processId is given, because billno is copied
        // from it, so the process row must already exist at this point.
        DynamicObject process = getProcessByCode(procCode);
        // proDesc, proVersion, proName, proCode, proStudio and proChange must be non-null because
        // toString is called on each; only Inputs may be missing, and then it becomes "".
        String proDesc = map.get("proDesc").toString();
        String proVer = map.get("proVersion").toString();
        String proName = map.get("proName").toString();
        String proCode = map.get("proCode").toString();
        String param = map.get("Inputs") == null ? "" : map.get("Inputs").toString();
        String proStudio = map.get("proStudio").toString();
        String proChange = map.get("proChange").toString();

        DynamicObject procVerObject = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process_ver");
        // The version row uses the caller's procVerId as its primary key.
        procVerObject.set("id", procVerId);
        // 新建流程时使用传入的流程id，否则取已有流程的id
        if (processId != null) {
            procVerObject.set("ysq_proc_fid", processId);
        } else {
            procVerObject.set("ysq_proc_fid", process.get("id"));
        }
        procVerObject.set("billno", process.get("billno"));
        // 流程名称给值
        procVerObject.set("ysq_proc_name", proName);
        // 流程名称代码设置
        procVerObject.set("ysq_proc_code", proCode);
        // Unlike the process record, the version path is urlStr, and fileName is not used.
        procVerObject.set("ysq_proc_file", urlStr);
        procVerObject.set("ysq_proc_ver", proVer);
        // 设置为激活
        procVerObject.set("ysq_is_activity", "yes");
        // 设置流程描述
        procVerObject.set("ysq_proc_desc", proDesc);
        procVerObject.set("ysq_work_status", "release");
        // 设置流程变更说明
        procVerObject.set("ysq_pro_change", proChange);
        // 设置开发版本
        procVerObject.set("ysq_studio_ver", proStudio);

        procVerObject.set("billstatus", "A");
        // The blank and "[]" test runs on the string form, but the raw map value is what gets
        // stored.
        if (StringUtils.isNotBlank(param) && !StringUtils.equals(param, "[]")) {
            procVerObject.set("ysq_param_tag", map.get("Inputs"));
        }
        // 设置创建者
        Long userId = RequestContext.get().getCurrUserId();
        procVerObject.set("creator", userId);
        // 设置流程版本归属组织信息
        procVerObject.set("org", PermOrgsUtils.processNewOrgId(userId, null));
        // Always an insert; an older row with the same code and version has already been deleted
        // by saveProcessMultiVersion.
        SaveServiceHelper.save(new DynamicObject[] { procVerObject });

    }

    // 使用流程编码来查询流程
    private static DynamicObject getProcessByCode(String procCode) {
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        // queryOne yields one row, or null when the code is unknown.
        DynamicObject process = QueryServiceHelper.queryOne("ysq_rpa_process", YsqProcessConstant.selAllFileds(),
                new QFilter[] { codeFilter });
        return process;

    }

    // 更新流程主表中的版本号信息
    private static void updateLatestProcess(String procCode, String procVer) {
        // The candidate starts at "0"; each stored version that VersionUtil.compare ranks above
        // the current candidate replaces it.
        String latestVersion = "0";
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process_ver",
                YsqProcessVerConstant.selAllFileds(), new QFilter[] { codeFilter });
        // With no version rows, the process record is left unchanged.
        if (query.size() == 0) {
            return;
        }
        // 查找最新版本
        for (DynamicObject dynamicObject : query) {
            // 比较版本号
            if (VersionUtil.compare(dynamicObject.get("ysq_proc_ver").toString(), latestVersion) > 0) {
                latestVersion = dynamicObject.get("ysq_proc_ver").toString();
            }
        }
        // 更新流程主表
        QFilter versionFilter = new QFilter("ysq_proc_ver", "=", latestVersion);
        // Fetches the row holding the winning version, whose version and description are copied
        // onto the process.
        DynamicObject latestVerProcess = QueryServiceHelper.queryOne("ysq_rpa_process_ver",
                YsqProcessVerConstant.selAllFileds(), new QFilter[] { codeFilter, versionFilter });
        DynamicObject process = QueryServiceHelper.queryOne("ysq_rpa_process",
                YsqProcessConstant.selAllFileds(), new QFilter[] { codeFilter });
        // 比较版本号
        if (VersionUtil.compare(latestVersion, process.getString("ysq_proc_ver")) > 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(process.getLong("id")), "ysq_rpa_process");
            dynamicObject.set("ysq_proc_ver", latestVerProcess.get("ysq_proc_ver"));
            dynamicObject.set("ysq_proc_desc", latestVerProcess.get("ysq_proc_desc"));
            SaveServiceHelper.update(dynamicObject);
        } else if (procVer.equals(process.getString("ysq_proc_ver"))) {
            // 相同版本则更新
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(process.getLong("id")), "ysq_rpa_process");
            dynamicObject.set("ysq_proc_ver", latestVerProcess.get("ysq_proc_ver"));
            dynamicObject.set("ysq_proc_desc", latestVerProcess.get("ysq_proc_desc"));
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * Returns every process that is not of type standard and whose org is in the list
     * UserUtils.getChildOrg returns for dptId.
     */
    public static DynamicObjectCollection getProcByDptId(Long dptId) {
        // 查询当前部门下所有子部门的非标准流程
        List<Long> childOrg = UserUtils.getChildOrg(dptId);
        QFilter orgFilter = new QFilter("org", "in", childOrg);
        QFilter typeFilter = new QFilter("ysq_proc_type", "!=", "standard");
        DynamicObjectCollection process = QueryServiceHelper.query("ysq_rpa_process",
                YsqProcessConstant.selAllFileds(), new QFilter[] { orgFilter, typeFilter });
        return process;
    }
}
