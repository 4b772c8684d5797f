/*
 * Builds log records for assets, queues and files and writes them through LogORM, and deletes
 * queue and asset log records by key. Each writer creates a DynamicObject from the metadata of its
 * log entity (ysq_asset_log, ysq_queues_log or ysq_rpa_file_log). It fills that object from the
 * passed business object, the parameters and user names looked up through UserUtils. It then hands
 * the records to LogORM.insert as a list. The delete methods filter on the same fields the writers
 * set: ysq_queue_name, ysq_item_no and ysq_assetid. Every method creates its own LogORM, so no
 * state is shared and no call order is needed.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.annotation.OperateFileLog;

/**
 * 写入es日志
 */
public class EsUtils {
    /**
     * 资产操作写入es索引
     *
     * @param assetObj
     * @param action
     * @param agentNo
     * @param jobNo
     * @param procCode
     * @param userId
     */
    public static void addAssetEsIndex(DynamicObject assetObj, String action, String agentNo, String jobNo, String procCode, Long userId, String agentType, String details) {
        // The entity metadata decides which fields the new record can hold, and delAssetEsLog
        // later removes these records by the ysq_assetid value set below.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ysq_asset_log");
        DynamicObject object = new DynamicObject(entityType);
        // Every asset log record gets a fresh 32-character hex number from xuuid.
        object.set("ysq_data_no", xuuid());
        object.set("ysq_assetid", assetObj.get("id"));
        object.set("ysq_asset_name", assetObj.getString("ysq_asset_name"));
        object.set("ysq_asset_value_tag", assetObj.getString("ysq_asset_value_tag"));
        object.set("ysq_asset_desc_tag", assetObj.getString("ysq_asset_desc"));
        object.set("ysq_asset_type", assetObj.getString("ysq_asset_type"));
        object.set("ysq_asset_type", assetObj.getString("ysq_asset_type"));
        // The user name is looked up only for a non-null id; ysq_operator further down still
        // stores the id, or null.
        if (userId != null) {
            String name = UserUtils.getUserName(userId);
            object.set("username", name);
        }
        // The boolean flags are stored as the strings "true" and "false", not as booleans.
        if (assetObj.getBoolean("ysq_is_client_edit")) {
            object.set("ysq_is_client_edit", "true");
        } else {
            object.set("ysq_is_client_edit", "false");
        }
        if (assetObj.getBoolean("ysq_is_python_expr")) {
            object.set("ysq_is_python_exp", "true");
        } else {
            object.set("ysq_is_python_exp", "false");
        }

        // The access time is the server time at the moment of the call, not a time taken from the
        // asset.
        object.set("ysq_access_time", new Date());
        object.set("ysq_data_module", "asset");
        object.set("ysq_action", action);
        object.set("ysq_proc_code", procCode);
        object.set("ysq_robot_no_tag", agentNo);
        object.set("ysq_operator", userId);
        object.set("ysq_job_no", jobNo);
        object.set("ysq_agent_type", agentType);
        object.set("ysq_details_tag", details);


        // The process name is looked up only for a non-blank code, and queryOne fetches just
        // ysq_proc_name; when no process matches, the field stays unset and the record is still
        // written.
        if (StringUtils.isNotBlank(procCode)) {
            QFilter procCOdeFilter = new QFilter("ysq_proc_code", "=", procCode);
            DynamicObject procObject = QueryServiceHelper.queryOne("ysq_rpa_process", "ysq_proc_name", new QFilter[]{procCOdeFilter});
            if (procObject != null) {
                object.set("ysq_proc_name", procObject.getString("ysq_proc_name"));
            }
        }
        // LogORM.insert takes a list, so the single record is wrapped in one.
        ArrayList list = new ArrayList();
        list.add(object);
        LogORM logORM = LogORM.create();
        logORM.insert(list);
    }

    /**
     * 队列及队列项操作写入es索引
     *
     * @param queueObjList
     * @param action
     * @param agentAlias
     * @param jobNo
     * @param procCode
     */
    public static long[] addQueueEsLog(List<DynamicObject> queueObjList, String action, String agentNo, String agentAlias, String agentType, String jobNo, String procCode, String detail) {
        // One LogORM and one list serve the whole batch, and a single insert at the end writes
        // every record and returns the array of longs that insert gives back; an empty input list
        // leads to an insert of an empty list.
        LogORM logORM = LogORM.create();
        ArrayList list = new ArrayList();

        for (DynamicObject queueObj : queueObjList) {

            MainEntityType entityType = EntityMetadataCache.getDataEntityType("ysq_queues_log");
            DynamicObject object = new DynamicObject(entityType);
            object.set("ysq_data_no", xuuid());
            // The current user comes from the request context, so every record in one call carries
            // the same user name.
            Long userId = RequestContext.get().getCurrUserId();
            if (userId != null) {
                String name = UserUtils.getUserName(userId);
                object.set("username", name);
            }
            object.set("ysq_data_module", "queue");
            object.set("ysq_action", action);
            // The robot column prefers the alias, then agentNo, then "-"; for example alias "" and
            // agentNo "A01" store "A01", and both blank store "-".
            if (StringUtils.isNotBlank(agentAlias)) {
                object.set("ysq_robot_no", agentAlias);
            } else if (StringUtils.isNotBlank(agentNo)) {
                object.set("ysq_robot_no", agentNo);
            } else {
                object.set("ysq_robot_no", "-");
            }
            // A blank agent type is stored as an empty string, while a blank job number below is
            // stored as "-".
            if (StringUtils.isNotBlank(agentType)) {
                object.set("ysq_agent_type", agentType);
            } else {
                object.set("ysq_agent_type", "");
            }

            if (StringUtils.isNotBlank(jobNo)) {
                object.set("ysq_job_no", jobNo);
            } else {
                object.set("ysq_job_no", "-");
            }

            // procCode is stored as given, with no blank fallback and no process-name lookup as in
            // addAssetEsIndex.
            object.set("ysq_proc_code", procCode);
            object.set("ysq_queue_name", queueObj.getString("ysq_queue_name"));
            object.set("ysq_status", queueObj.getString("ysq_status"));
            object.set("ysq_item_no", queueObj.getString("ysq_item_no"));
            object.set("ysq_fail_try_times", queueObj.getLong("ysq_fail_try_times"));
            object.set("ysq_queue_max_items", queueObj.getLong("ysq_queue_max_items"));
            object.set("ysq_create_time", queueObj.getDate("createtime"));
            // The end time column is filled from the queue object's ysq_deadline field.
            object.set("ysq_end_time", queueObj.getDate("ysq_deadline"));
            object.set("ysq_fail_desc", queueObj.getString("ysq_faildesc"));
            object.set("ysq_detail", detail);
            list.add(object);
        }
        return logORM.insert(list);
    }

    /**
     * 删除队列日志
     *
     * @param queueName
     */
    public static int delQueueEsLog(String queueName) {
        // A blank queue name returns 0 at once and no delete is issued.
        if (StringUtils.isBlank(queueName)) {
            return 0;
        }
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("ysq_queue_name", "=", queueName);
        // Item records also carry ysq_queue_name (copied from the queue object), so this removes
        // the log of the queue and of all its items; the count comes from LogORM.delete.
        int delete = logORM.delete("ysq_queues_log", new QFilter[]{qFilter});
        return delete;
    }

    /**
     * 删除队列项日志
     *
     * @param itemNo
     */
    public static int delQueueItemEsLog(String itemNo) {
        if (StringUtils.isBlank(itemNo)) {
            return 0;
        }
        LogORM logORM = LogORM.create();
        // Only records whose ysq_item_no equals the given number are removed from the shared queue
        // log entity.
        QFilter qFilter = new QFilter("ysq_item_no", "=", itemNo);
        int delete = logORM.delete("ysq_queues_log", new QFilter[]{qFilter});
        return delete;
    }

    /**
     * 删除资产日志
     *
     * @param assetId
     */
    public static int delAssetEsLog(Long assetId) {
        // A null id and the id 0 are both treated as no asset and return 0.
        if (assetId == null || assetId.equals(0L)) {
            return 0;
        }
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("ysq_assetid", "=", assetId);
        int delete = logORM.delete("ysq_asset_log", new QFilter[]{qFilter});
        return delete;
    }

    /**
     * 生成不带横线的UUID
     */
    public static String xuuid() {
        // The 36-character UUID text loses its four hyphens, leaving 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }


    /**
     * Writes one file-operation record whose description text is assembled from OperateFileLog
     * fragments chosen by action; unlike the other writers, it sets no xuuid record number.
     */
    public static void addFileEsIndex(Long fileId, String fileName, String action, DynamicObject process, Long userId, Long orgId, String agentAlias) {

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ysq_rpa_file_log");
        DynamicObject ysqFileLog = new DynamicObject(entityType);

        ysqFileLog.set("ysq_file_name",fileName);

        ysqFileLog.set("ysq_file_id",fileId);

        ysqFileLog.set("ysq_opt_type",action);

        ysqFileLog.set("ysq_opt_user_id",userId);

        // The operator name is looked up only for a non-null id; the description below reads it
        // back from this record.
        if(userId != null){
            String name = UserUtils.getUserName(userId);
            ysqFileLog.set("ysq_opt_user_name",name);
        }

        // orgId is stored in the org code column, and its department name is resolved through
        // UserUtils.getDptNameById.
        ysqFileLog.set("ysq_opt_org_code",orgId);

        ysqFileLog.set("ysq_opt_org_name",UserUtils.getDptNameById(orgId));

        // Without a process, the process name and code columns stay unset.
        if(process != null){
            ysqFileLog.set("ysq_proc_name",process.getString("ysq_proc_name"));

            ysqFileLog.set("ysq_proc_code",process.getString("ysq_proc_code"));
        }

        ysqFileLog.set("ysq_agent_alias",agentAlias);

        ysqFileLog.set("ysq_opt_time",new Date());

        //设置描述
        StringBuffer desc = new StringBuffer();

        // action is compared with each OperateFileLog.Type value in turn; the first match picks
        // the text, and an action matching none leaves the description empty.
        if(action.equals(OperateFileLog.Type.PAGE_UPLOAD.getType())){
            //前端上传
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.HAND_MOVEMENT.getDesc() + OperateFileLog.Desc.UPLOAD.getDesc());

        }else if(action.equals(OperateFileLog.Type.STUDIO_UPLOAD.getType())){
            //studio上传
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.STUDIO.getDesc() + OperateFileLog.Desc.UPLOAD.getDesc());

        }else if(action.equals(OperateFileLog.Type.AGENT_UPLOAD.getType())){
            //智能体上传
            if (process == null) {
                // Agent actions put the process name into the text, so a missing process is
                // replaced by a new ysq_rpa_process object with an empty name; it is used only for
                // the text and is not saved here.
                process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
                process.set("ysq_proc_name", "");
            }
            // Agent texts put "/" and the agent alias after the user name, then the AGENT fragment
            // and the process name.
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + "/" + agentAlias + OperateFileLog.Desc.AGENT.getDesc() + process.getString("ysq_proc_name") + OperateFileLog.Desc.UPLOAD.getDesc());

        }else if(action.equals(OperateFileLog.Type.STUDIO_RECOVER.getType())){
            //studio恢复
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.STUDIO.getDesc() + OperateFileLog.Desc.RECOVER.getDesc());

        }else if(action.equals(OperateFileLog.Type.AGENT_RECOVER.getType())){
            //智能体恢复
            if (process == null) {
                // The same empty-process object is built for agent recover, so the text gets an
                // empty process name.
                process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
                process.set("ysq_proc_name", "");
            }
            // Same layout as the agent upload text, ending with the RECOVER fragment.
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + "/" + agentAlias + OperateFileLog.Desc.AGENT.getDesc() + process.getString("ysq_proc_name") + OperateFileLog.Desc.RECOVER.getDesc());

        }else if(action.equals(OperateFileLog.Type.PAGE_DOWNLOUD.getType())){
            //前端下载
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.HAND_MOVEMENT.getDesc() + OperateFileLog.Desc.DOWNLOAD.getDesc());

        }else if(action.equals(OperateFileLog.Type.STUDIO_DOWNLOUD.getType())){
            //studio下载
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.STUDIO.getDesc() + OperateFileLog.Desc.DOWNLOAD.getDesc());

        }else if(action.equals(OperateFileLog.Type.AGENT_DOWNLOUD.getType())){
            //智能体下载
            if (process == null) {
                // Again an empty-named process object is built when none is given.
                process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
                process.set("ysq_proc_name", "");
            }
            // Same layout as the other agent texts, ending with the DOWNLOAD fragment.
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + "/" + agentAlias + OperateFileLog.Desc.AGENT.getDesc() + process.getString("ysq_proc_name") + OperateFileLog.Desc.DOWNLOAD.getDesc());

        }else if(action.equals(OperateFileLog.Type.PAGE_DELETE.getType())){
            //前端删除
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.HAND_MOVEMENT.getDesc() + OperateFileLog.Desc.DELETE.getDesc() + "“" + fileName + "”");

        }else if(action.equals(OperateFileLog.Type.STUDIO_DELETE.getType())){
            //studio删除
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.STUDIO.getDesc() + OperateFileLog.Desc.DELETE.getDesc() + "“" + fileName + "”");

        }else if(action.equals(OperateFileLog.Type.AGENT_DELETE.getType())){
            //智能体删除
            if (process == null) {
                // The delete branch for agents likewise needs a process name, empty if no process
                // was given.
                process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
                process.set("ysq_proc_name", "");
            }
            // Delete texts, here and in the two branches above, end with the file name in Chinese
            // quotation marks.
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + "/" + agentAlias + OperateFileLog.Desc.AGENT.getDesc() + process.getString("ysq_proc_name") + OperateFileLog.Desc.DELETE.getDesc() + "“" + fileName + "”");

        }else if(action.equals(OperateFileLog.Type.CLEAN.getType())){
            //清理
            desc.append(OperateFileLog.Desc.USER.getDesc() + ysqFileLog.getString("ysq_opt_user_name") + OperateFileLog.Desc.HAND_MOVEMENT.getDesc() + OperateFileLog.Desc.CLEAN.getDesc());

        }
        // The description is stored only after the branch runs, so every action shares this one
        // insert path.
        ysqFileLog.set("ysq_opt_desc",desc.toString());
        ArrayList list = new ArrayList();
        list.add(ysqFileLog);
        LogORM logORM = LogORM.create();
        logORM.insert(list);
    }
}
