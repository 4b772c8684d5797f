/*
 * Performs a one-time data migration that copies the attachments of each process record onto the
 * matching process version record. migrateProcess reads a flag from the system configuration row
 * keyed by process_migrated. When the flag is not "true", it loads every process and passes them
 * to iterProcess. iterProcess pairs each process that has attachments with the version record
 * sharing its code and version, copies the bill number across, and hands the attachments to
 * uploadTargetAttachments. That method re-stages each file through the temporary file cache before
 * uploading the list to the version, after which the flag is saved as "true".
 */
package ysq.rpac.rpamc.common.upgrade;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqSysConfigConstant;

/**
 * 数据处理
 */
public class ProcessMigrate {

    //是否已经迁移；
    private static final String MIGRATE_PROCESS = "process_migrated";
    //附件面板
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * 迁移附件到流程版本
     */
    public static void migrateProcess(){
        //判断是否已经迁移
        DynamicObject config = findConfig(MIGRATE_PROCESS);
        // With no configuration row for the key, the method returns before any migration or flag
        // save, so the row must exist for anything to run.
        if (config == null)
            return;

        //迁移进程
        String value = config.getString("ysq_value");
        // Boolean.parseBoolean gives false for null or for any text other than a case-insensitive
        // "true", so a missing or empty value still triggers the migration.
        if (!Boolean.parseBoolean(value)){
            // An empty filter array loads every process record, with all fields named by
            // YsqProcessConstant.
            DynamicObject[] allProcess = BusinessDataServiceHelper.load("ysq_rpa_process", YsqProcessConstant.selAllFileds(), new QFilter[0]);
            if (allProcess != null && allProcess.length > 0){
                    iterProcess(allProcess);
            }
        }

        //更新状态
        config.set("ysq_value", "true");
        // The flag is saved whether or not any process was migrated; an exception thrown inside
        // iterProcess skips this save, so the next call runs the whole pass again.
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * 遍历流程
     * @param allProcess
     */
    private static void iterProcess(DynamicObject[] allProcess) {
        for (DynamicObject model: allProcess){
            //查询流程主模板
            long processId = model.getLong("id");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_rpa_process", processId, ATTACHMENT_PANEL);
            // A process whose attachment panel holds nothing is skipped before any version lookup.
            if (attachments == null || attachments.size() == 0)
                continue;

            //查询流程版本
            QFilter codeFilter = new QFilter("ysq_proc_code", "=", model.getString("ysq_proc_code"));
            QFilter versionFilter = new QFilter("ysq_proc_ver", "=", model.getString("ysq_proc_ver"));
            // The version must match both the code and the version string of the process; a
            // process with no such version record is skipped.
            DynamicObject versionModel = BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver", new QFilter[]{codeFilter, versionFilter});
            if (versionModel == null)
                continue;

            //同步单据编号
            versionModel.set("billno", model.getString("billno"));
            // The bill number is saved through the save operation first; the attachments are then
            // uploaded against the version's id.
            SaveServiceHelper.saveOperate("ysq_rpa_process_ver", new DynamicObject[]{versionModel}, OperateOption.create());

            //上传附件
            uploadTargetAttachments("ysq_rpa_process_ver", versionModel.getLong("id"), ATTACHMENT_PANEL, attachments);
        }

    }

    /**
     * 上传附件
     * @param formId
     * @param targetId
     * @param attachKey
     * @param attachments
     */
    public static void uploadTargetAttachments(String formId, Object targetId, String attachKey, List<Map<String, Object>> attachments) {

        // Each attachment map is rewritten in place, and the same list is uploaded at the end: url
        // becomes the path of a fresh copy stored under the target form, and lastModified becomes
        // epoch milliseconds.
        Iterator iterator = attachments.iterator();

        while(iterator.hasNext()) {
            Map<String, Object> attachItem = (Map)iterator.next();
            //上传目标附件
            DynamicObject obj=AttachmentServiceHelper.getAttCreatorByUID((String)attachItem.get("uid"));
            AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());
            String resourcePath = attachmentDto.getResourcePath();
            //获取目标附件内容
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            FileService fs = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = fs.getInputStream(resourcePath);
            // The stored content is put into the temporary file cache under the attachment's name,
            // which yields a relative temporary URL that is then session-encrypted.
            String tempUrl = cache.saveAsUrl((String)attachItem.get("name"), inputStream, 7200);
            tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
            String address = RequestContext.get().getClientFullContextPath();
            // A trailing slash is ensured so the context path and the relative URL do not run
            // together; for example, a path ending in app becomes app/ before the URL is appended.
            if (!address.endsWith("/")) {
                address = address + "/";
            }
            String fullUrl = address + tempUrl;
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            String appId = dataEntityType.getAppId();
            String name = (String)attachItem.get("name");
            // The full temporary URL is stored into the file service for the target's app, form
            // and id, and the returned path is written back as the item's url.
            String path = AttachmentServiceHelper.saveTempToFileService(fullUrl, appId, formId, targetId, name);
            attachItem.put("url", path);
            Timestamp lastModified = (Timestamp)attachItem.get("lastModified");
            // The cast requires lastModified to be a Timestamp; a null value throws here.
            attachItem.put("lastModified", lastModified.getTime());
            Object description = attachItem.get("description");
            attachItem.put("description", description);
        }

        // All rewritten items are uploaded in one call to the given attachment panel of the
        // target.
        AttachmentServiceHelper.upload(formId, targetId, attachKey, attachments);
    }

    /**
     * 查询指定配置项
     *
     * @param key 配置Key
     * @return DynamicObject 配置实体
     */
    private static DynamicObject findConfig(String key) {
        //根据配置Key过滤
        QFilter keyFilter = new QFilter("ysq_key", "=", key);
        //获取配置项
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ysq_sys_config",
                YsqSysConfigConstant.selAllFileds(),
                new QFilter[] { keyFilter });
        return config;
    }
}
