/*
 * Stores, finds, lists and deletes shared-file rows and the attachment that holds each file's
 * content, for robot or designer calls and for page uploads. Calls that carry an upType turn it
 * into a scope through checkUpType and resolveJob. scopeFilter then limits every query to one
 * process's files or to the signed-in user's own files, and name or tag filters are added on top.
 * Robot and designer uploads are meant to pass validateUploadVO and validateTags before
 * pyUploadFile. pyUploadFile and shareFileDelete read the commtoken request header to tell a robot
 * from the designer. After a robot or designer save or delete, the change goes to
 * EsUtils.addFileEsIndex with an OperateFileLog action, and updateJobFileNum recounts the job's
 * files. The class holds no state between calls apart from its constants and logger.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.annotation.OperateFileLog;
import ysq.rpac.rpamc.common.constant.YsqShareFileConstant;
import ysq.rpac.rpamc.common.constant.YsqSysConfigConstant;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.enums.ShareFileLastOperTypeEnums;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.FileQueryVO;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.ShareFileBatchDownModel;
import ysq.rpac.rpamc.common.model.ShareFileDelModel;
import ysq.rpac.rpamc.common.model.ShareFileModel;
import ysq.rpac.rpamc.common.model.ShareFileSimpleDownModel;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * Shared files (ysq_rpa_sfile). A file belongs to one scope: "user" files belong to the user who
 * uploaded them (ysq_source_user_id, no ysq_proc_code); "proc" files belong to the process of the
 * job they were uploaded from (ysq_proc_code) and are seen by every job of that process. A file name
 * is unique within its scope, compared without case; a clash is stored as a copy "name(n).ext"
 * unless the robot asks to overwrite. The file itself is the first attachment of "attachmentpanel".
 */
public class ShareFileServiceHelper {
    /**
     * Written to only when the configured capacity value cannot be parsed as a number.
     */
    private static Log log = LogFactory.getLog(ShareFileServiceHelper.class);

    /**
     * Every row read, saved or deleted here belongs to this entity; attachments are keyed by this
     * entity and the row id.
     */
    private static final String ENTITY = YsqShareFileConstant.YSQ_RPA_SHARE_FILE;
    /**
     * Panel key under which each file's attachment is uploaded, listed and replaced.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    /**
     * Read by resolveJob for scope checks, and written by updateJobFileNum for the per-job file
     * count.
     */
    private static final String JOB_ENTITY = "ysq_rpa_job";
    /**
     * Header whose non-empty presence marks a request as coming from a robot rather than the
     * designer.
     */
    private static final String COMM_TOKEN = "commtoken";
    /**
     * Header read as the source process code when an upload has no job to take it from.
     */
    private static final String PROC_CODE_HEADER = "procCode";

    /** ysq_sys_config key of the total shared-file capacity, in bytes. */
    public static final String FILE_CAPACITY_CONFIG_KEY = "share_file_capacity";
    /** Total capacity when ysq_sys_config has no usable FILE_CAPACITY_CONFIG_KEY row: 10 GB. */
    public static final long DEFAULT_FILE_CAPACITY = 10L * 1024 * 1024 * 1024;
    /** Largest single file, as in MAX_FILE_UPLOAD_SIZE_EXCEEDED: 200 MB. */
    public static final long MAX_FILE_SIZE = 200L * 1024 * 1024;
    /**
     * Counted in characters over the whole name, extension included; only validateUploadVO checks
     * it.
     */
    public static final int MAX_FILE_NAME_LEN = 64;
    public static final int MAX_FILE_DESC_LEN = 255;
    /**
     * Both tag limits are applied by normalizeTags; the count limit also applies to tag searches
     * in tagFilter.
     */
    public static final int MAX_TAG_LEN = 200;
    public static final int MAX_TAG_NUM = 5;
    /** ysq_file_create_type: uploaded on the page / uploaded by a robot or the designer. */
    public static final String CREATE_TYPE_WEB = "WEB";
    public static final String CREATE_TYPE_LOCAL = "LOCAL";

    /**
     * Matches any one of backslash, slash, colon, asterisk, question mark, double quote, angle
     * brackets or pipe; a single match anywhere in the name rejects it.
     */
    private static final Pattern ILLEGAL_NAME_CHARS = Pattern.compile("[\\\\/:\\*\\?\"<>\\|]");
    /**
     * Format of createTime and lastOperTime in the list result.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ShareFileServiceHelper() {
    }

    /**
     * Checks an upload from a robot or the designer; throws KDException with a ResultStatusEnums
     * code on the first fault.
     */
    public static void validateUploadVO(ShareFileModel m) {
        // Checks run in order and the first failure throws, so a blank name is reported before a
        // missing url.
        if (m == null) {
            throw error(ResultStatusEnums.RPA_SHARE_FILE_UPLOADFILE_NULL);
        }
        String fileName = m.getFileName();
        if (StringUtils.isBlank(fileName)) {
            throw error(ResultStatusEnums.RPA_SHARE_FILE_FILENAME_NULL);
        }
        // A zero size is accepted; only a missing or negative size counts as no file.
        if (StringUtils.isBlank(m.getUrl()) || m.getFileSize() == null || m.getFileSize() < 0) {
            throw error(ResultStatusEnums.RPA_SHARE_FILE_UPLOADFILE_NULL);
        }
        // The scope is checked before anything that depends on it, such as the job lookup and the
        // clash search.
        checkUpType(m.getUpType());
        if (fileName.length() > MAX_FILE_NAME_LEN) {
            throw error(ResultStatusEnums.RPA_SHARE_FILE_NAME_LONG);
        }
        if (ILLEGAL_NAME_CHARS.matcher(fileName).find()) {
            throw error(ResultStatusEnums.FILE_NAME_ILLEGAL);
        }
        // The part after the last dot must be an allowed type, compared in lower case:
        // "Report.XLSX" is checked as "xlsx". A name with no dot is checked as a whole.
        if (!YsqShareFileConstant.ALLOWED_FILE_TYPE.contains(lastPart(fileName).toLowerCase())) {
            throw error(ResultStatusEnums.FILE_TYPE_ERROR);
        }
        if (m.getFileSize() > MAX_FILE_SIZE) {
            throw error(ResultStatusEnums.MAX_FILE_UPLOAD_SIZE_EXCEEDED);
        }
        if (m.getFileDesc() != null && m.getFileDesc().length() > MAX_FILE_DESC_LEN) {
            throw error(ResultStatusEnums.SHARE_FILE_DESC_LEN);
        }
        // Resolving the job here makes an unknown or process-less job fail before the capacity
        // query runs.
        DynamicObject job = resolveJob(m.getUpType(), m.getJobNo());
        // an overwritten file frees its own size
        long replaced = 0;
        // The replaced size counts only when an overwrite is asked for and the scope already has a
        // file of that name.
        if (isTrue(m.getIsOverwrite())) {
            DynamicObject old = findInScope(m.getUpType(), job, fileName);
            if (old != null) {
                replaced = old.getLong(YsqShareFileConstant.YSQ_FILE_SIZE);
            }
        }
        Map<String, Long> capacity = getFileCapacity();
        // Equal to the total still passes. With 10 GB total, 9.9 GB used and a 200 MB file
        // replacing 150 MB, the check is 9.9 - 0.15 + 0.2 = 9.95 GB and passes; without the credit
        // it would be 10.1 GB and fail.
        if (capacity.get("used") - replaced + m.getFileSize() > capacity.get("total")) {
            throw error(ResultStatusEnums.MAX_FILE_SIZE_EXCEEDED);
        }
    }

    /**
     * Checks the tags as the upload and tag forms do (full-width commas split too, at most 200
     * characters, at most 5 distinct tags) and leaves them in the stored form "a, b".
     */
    public static void validateTags(ShareFileModel m) {
        if (m == null || m.getFileTag() == null) {
            return;
        }
        // A null tag string is left untouched; normalizeTags throws when the length or count limit
        // is exceeded.
        m.setFileTag(normalizeTags(m.getFileTag()));
    }

    /** Stores an upload from a robot or the designer; m has passed validateUploadVO and validateTags. */
    public static CustomApiResult<ISearchCustomApiResultVO> pyUploadFile(ShareFileModel m) {
        // The job is resolved again here, because validation passes nothing along.
        String upType = m.getUpType();
        DynamicObject job = resolveJob(upType, m.getJobNo());
        // The agent comes from the commtoken first. The model's agentNo is used only when there is
        // no token agent; an unknown number still yields an agent carrying just that number.
        CdaAgentVO agent = requestAgent();
        if (agent == null && StringUtils.isNotBlank(m.getAgentNo())) {
            agent = agentByNo(m.getAgentNo());
        }
        // The robot flag affects only the log action and whether a process is logged, not the
        // agent fields.
        boolean robot = StringUtils.isNotEmpty(commToken());
        Date now = new Date();
        long userId = UserUtils.getCurrUserId();
        String userName = UserUtils.getCurrUserName();

        // The clash search is case-insensitive within the scope and takes the newest matching row.
        DynamicObject old = findInScope(upType, job, m.getFileName());
        // An overwrite needs both an existing row and the flag. With the flag but no existing row,
        // a new file is created under the requested name.
        boolean overwrite = old != null && isTrue(m.getIsOverwrite());
        DynamicObject file;
        String oldJobNo = null;
        if (overwrite) {
            // The existing row is reloaded as a full entity object by its key so that it can go to
            // SaveServiceHelper.update. Its stored name is kept: uploading "report.xlsx" over
            // "Report.xlsx" keeps "Report.xlsx".
            file = BusinessDataServiceHelper.loadSingle(old.getPkValue(), ENTITY);
            // Captured before setJobInfo replaces the job number, so the previous job can be
            // recounted further down.
            oldJobNo = file.getString(YsqShareFileConstant.YSQ_JOB_NO);
            file.set(YsqShareFileConstant.YSQ_LAST_OPER_TYPE, ShareFileLastOperTypeEnums.ROB_COVER.getValue());
        } else {
            // On a clash without overwrite, the file is stored under the first free copy name,
            // e.g. "a.txt" taken gives "a(1).txt".
            String name = old == null ? m.getFileName() : copyName(upType, job, m.getFileName());
            // New rows get owner, org and bill number from newFile; overwritten rows keep their
            // creator fields.
            file = newFile(name, upType, job, userId, userName, now);
            file.set(YsqShareFileConstant.YSQ_FILE_CREATE_TYPE, CREATE_TYPE_LOCAL);
            file.set(YsqShareFileConstant.YSQ_LAST_OPER_TYPE, ShareFileLastOperTypeEnums.ROB_CREATE.getValue());
        }
        // From here on, both paths set the same fields, so an overwrite replaces size,
        // description, tags, operator and job data.
        file.set(YsqShareFileConstant.YSQ_FILE_SIZE, m.getFileSize());
        file.set(YsqShareFileConstant.YSQ_FILE_DESC, StringUtils.defaultString(m.getFileDesc()));
        file.set(YsqShareFileConstant.YSQ_FILE_TAG, StringUtils.defaultString(m.getFileTag()));
        file.set(YsqShareFileConstant.YSQ_LAST_OPER_TIME, now);
        file.set(YsqShareFileConstant.YSQ_OPERATOR, userName);
        file.set("modifier", userId);
        file.set("modifytime", now);
        // Runs on both paths. A user-scope upload without a jobNo sets an empty job number and
        // takes the source process from the procCode header.
        setJobInfo(file, upType, job);
        // When there is no agent, the agent fields are set to empty, so an overwrite does not keep
        // the previous robot's values.
        file.set(YsqShareFileConstant.YSQ_AGENT_NO, agent == null ? "" : StringUtils.defaultString(agent.getAgentNo()));
        file.set(YsqShareFileConstant.YSQ_AGENT_ALIAS, agent == null ? "" : StringUtils.defaultString(agent.getAgentAlias()));
        file.set(YsqShareFileConstant.YSQ_AGENT_TYPE, agent == null ? "" : StringUtils.defaultString(agent.getAgentType()));

        long id;
        if (overwrite) {
            id = file.getLong("id");
            // The row is updated first, then its attachment is swapped.
            SaveServiceHelper.update(file);
            // the new file is bound before the old ones are removed, so a re-sent url survives
            List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments(ENTITY, id, ATTACHMENT_PANEL);
            // The attachment is named after the stored file name, which on overwrite may differ in
            // case from the uploaded one.
            attach(id, m.getUrl(), file.getString(YsqShareFileConstant.YSQ_FILE_NAME), m.getFileSize(), null);
            for (Map<String, Object> attachment : oldAttachments) {
                // Each old attachment is removed by its uid. The new one got a fresh uid from
                // generateUid and is not in this list.
                AttachmentServiceHelper.remove(ENTITY, id, attachment.get("uid"));
            }
        } else {
            SaveServiceHelper.save(new DynamicObject[] { file });
            // The id is read after the save, and the attachment is then bound to that saved row.
            id = file.getLong("id");
            attach(id, m.getUrl(), file.getString(YsqShareFileConstant.YSQ_FILE_NAME), m.getFileSize(), null);
        }

        // The action is one of four, chosen by robot or designer and by overwrite or new upload.
        String action;
        if (robot) {
            action = overwrite ? OperateFileLog.Type.AGENT_RECOVER.getType() : OperateFileLog.Type.AGENT_UPLOAD.getType();
        } else {
            action = overwrite ? OperateFileLog.Type.STUDIO_RECOVER.getType() : OperateFileLog.Type.STUDIO_UPLOAD.getType();
        }
        // A process is logged only for robot calls; org id and agent alias come from the saved
        // row.
        EsUtils.addFileEsIndex(id, file.getString(YsqShareFileConstant.YSQ_FILE_NAME), action,
                robot ? logProcess(job) : null, userId, file.getLong(YsqShareFileConstant.YSQ_ORG_ID),
                file.getString(YsqShareFileConstant.YSQ_AGENT_ALIAS));

        // This is the job number after setJobInfo, i.e. the job of this upload.
        String jobNo = file.getString(YsqShareFileConstant.YSQ_JOB_NO);
        updateJobFileNum(jobNo, null);
        // An overwrite that moves a file between jobs recounts both: a row from job J1 re-uploaded
        // from J2 gives J2, then J1. Blank job numbers are skipped by updateJobFileNum.
        if (StringUtils.isNotBlank(oldJobNo) && !oldJobNo.equals(jobNo)) {
            updateJobFileNum(oldJobNo, null);
        }

        // fileName is the stored name, which may be a copy name or the old row's name; url is the
        // row's first attachment.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("fileName", file.getString(YsqShareFileConstant.YSQ_FILE_NAME));
        result.put("url", IsearchFileUtils.getOneAttachments(ENTITY, id));
        return CustomApiResult.success(ISearchCustomApiResultVO.success(result));
    }

    /**
     * One page of the scope's files, newest first: {total, list:[{id, fileName, fileType, fileSize,
     * fileTag, fileDesc, url, jobNo, createUserName, createTime, lastOperTime}]}. The name matches as
     * a part, without case; tags match when the file has any of them.
     */
    public static CustomApiResult<ISearchCustomApiResultVO> pyLoadFile(FileQueryVO q) {
        // The list call has no separate validation step, so it checks the scope here.
        checkUpType(q.getUpType());
        DynamicObject job = resolveJob(q.getUpType(), q.getJobNo());
        List<QFilter> filters = new ArrayList<>();
        filters.add(scopeFilter(q.getUpType(), job));
        if (StringUtils.isNotBlank(q.getFileName())) {
            // Substring match on the lower-case name column, so "Rep" finds "monthly_report.xlsx".
            // A "%" or "_" typed into the name acts as a wildcard.
            filters.add(new QFilter(YsqShareFileConstant.YSQ_FILE_NAME_LOW, "like", "%" + q.getFileName().trim().toLowerCase() + "%"));
        }
        QFilter tagFilter = tagFilter(q.getFileTag());
        if (tagFilter != null) {
            filters.add(tagFilter);
        }
        // Every matching row is fetched and the paging is done in memory.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, YsqShareFileConstant.selAllFileds(),
                filters.toArray(new QFilter[0]), latestFirst());
        // Pages count from zero: page 2 with size 15 returns rows 30 to 44. A null or negative
        // page means 0, and a null or non-positive size means 15.
        int page = q.getPage() == null || q.getPage() < 0 ? 0 : q.getPage();
        int size = q.getSize() == null || q.getSize() <= 0 ? 15 : q.getSize();
        List<Map<String, Object>> list = new ArrayList<>();
        // The multiplication is done as a long so that large page numbers cannot overflow an int.
        long from = (long) page * size;
        // A page past the end yields an empty list, while total still reports all matches.
        for (long i = from; i < rows.size() && i < from + size; i++) {
            DynamicObject row = rows.get((int) i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", row.getLong("id"));
            item.put("fileName", row.getString(YsqShareFileConstant.YSQ_FILE_NAME));
            item.put("fileType", row.getString(YsqShareFileConstant.YSQ_FILE_TYPE));
            item.put("fileSize", row.getLong(YsqShareFileConstant.YSQ_FILE_SIZE));
            item.put("fileTag", row.getString(YsqShareFileConstant.YSQ_FILE_TAG));
            item.put("fileDesc", row.getString(YsqShareFileConstant.YSQ_FILE_DESC));
            // The url is looked up per row from that row's first attachment.
            item.put("url", IsearchFileUtils.getOneAttachments(ENTITY, row.getLong("id")));
            item.put("jobNo", row.getString(YsqShareFileConstant.YSQ_JOB_NO));
            item.put("createUserName", row.getString(YsqShareFileConstant.YSQ_CREATE_USER_NAME));
            item.put("createTime", DateUtils.formatDate(row.getDate("createtime"), TIME_FORMAT));
            item.put("lastOperTime", DateUtils.formatDate(row.getDate(YsqShareFileConstant.YSQ_LAST_OPER_TIME), TIME_FORMAT));
            list.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // total is the number of all matches, not the size of this page.
        result.put("total", rows.size());
        result.put("list", list);
        return CustomApiResult.success(ISearchCustomApiResultVO.success(result));
    }

    /**
     * Deletes the scope's file of that name (70004 when there is none, 70010 when only another
     * user's file has it), with its stored file, logs it and recounts the job's files.
     */
    public static void shareFileDelete(ShareFileDelModel d) {
        // A null request and a blank name both give the file-name-missing error.
        if (d == null || StringUtils.isBlank(d.getFileName())) {
            throw error(ResultStatusEnums.RPA_SHARE_FILE_FILENAME_NULL);
        }
        checkUpType(d.getUpType());
        DynamicObject job = resolveJob(d.getUpType(), d.getJobNo());
        DynamicObject file = findInScope(d.getUpType(), job, d.getFileName());
        if (file == null) {
            // Only for the user scope: if another user has a user-scope file with this name, the
            // caller gets no-permission instead of not-found.
            if (YsqShareFileConstant.UP_TYPE_USER.equals(d.getUpType()) && QueryServiceHelper.exists(ENTITY,
                    new QFilter[] { userFilesFilter(), nameFilter(d.getFileName()) })) {
                throw error(ResultStatusEnums.RPA_SHARE_FILE_NO_PERMISSION);
            }
            throw error(ResultStatusEnums.RPA_SHARE_FILE_NOEXIST);
        }
        // Id, job number and alias are read now, because the row is gone after the delete.
        long id = file.getLong("id");
        String jobNo = file.getString(YsqShareFileConstant.YSQ_JOB_NO);
        boolean robot = StringUtils.isNotEmpty(commToken());
        // The alias defaults to the one stored on the row; a robot call whose token resolves to an
        // agent logs that agent's alias instead.
        String agentAlias = file.getString(YsqShareFileConstant.YSQ_AGENT_ALIAS);
        if (robot) {
            CdaAgentVO agent = requestAgent();
            if (agent != null) {
                agentAlias = agent.getAgentAlias();
            }
        }
        // The stored attachments are removed first, then the row by its id.
        AttachmentServiceHelper.remove(ENTITY, id);
        DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "=", id) });
        EsUtils.addFileEsIndex(id, file.getString(YsqShareFileConstant.YSQ_FILE_NAME),
                robot ? OperateFileLog.Type.AGENT_DELETE.getType() : OperateFileLog.Type.STUDIO_DELETE.getType(),
                robot ? logProcess(job) : null, UserUtils.getCurrUserId(), file.getLong(YsqShareFileConstant.YSQ_ORG_ID),
                agentAlias);
        // Uses the job number captured before the delete; a file without a job is skipped.
        updateJobFileNum(jobNo, null);
    }

    /**
     * The scope's file for a download, or null. A name with an allowed extension matches that file
     * only; a name without one matches the name with any extension. isLaster "no"/"false" takes the
     * oldest match, anything else the newest.
     */
    public static DynamicObject queryOneFile(ShareFileSimpleDownModel m) {
        if (StringUtils.isBlank(m.getFileName())) {
            throw error(ResultStatusEnums.RPA_SHARE_FILE_FILENAME_NULL);
        }
        checkUpType(m.getUpType());
        DynamicObject job = resolveJob(m.getUpType(), m.getJobNo());
        // Matching is done on the trimmed, lower-cased name against the lower-case name column.
        String name = m.getFileName().trim().toLowerCase();
        // Only an allowed type counts as an extension, so a name whose last part is not an allowed
        // type is treated as having none.
        String ext = extension(name);
        QFilter nameFilter;
        if (ext.isEmpty()) {
            // Without an extension, the filter accepts the exact name or the name followed by the
            // type separator and anything, e.g. "report" finds "report" and "report.xlsx".
            nameFilter = new QFilter(YsqShareFileConstant.YSQ_FILE_NAME_LOW, "=", name)
                    .or(new QFilter(YsqShareFileConstant.YSQ_FILE_NAME_LOW, "like", name + YsqShareFileConstant.FILE_TYPE_SPLIT + "%"));
        } else {
            // With an extension, both the full lower-case name and the stored file type must
            // match.
            nameFilter = new QFilter(YsqShareFileConstant.YSQ_FILE_NAME_LOW, "=", name)
                    .and(new QFilter(YsqShareFileConstant.YSQ_FILE_TYPE, "=", ext));
        }
        String isLaster = StringUtils.trimToEmpty(m.getIsLaster());
        // A blank value or anything other than "no" or "false" means the newest match.
        boolean oldest = "no".equalsIgnoreCase(isLaster) || "false".equalsIgnoreCase(isLaster);
        // Rows come in the chosen order, and the loop returns the first one that also passes the
        // exact check.
        DynamicObject[] files = BusinessDataServiceHelper.load(ENTITY, YsqShareFileConstant.selAllFileds(),
                new QFilter[] { scopeFilter(m.getUpType(), job), nameFilter }, oldest ? earliestFirst() : latestFirst());
        for (DynamicObject file : files) {
            String fileNameLow = file.getString(YsqShareFileConstant.YSQ_FILE_NAME_LOW);
            // like also lets through "name.x.ext" and the "_" wildcard
            if (fileNameLow.equals(name) || (ext.isEmpty() && stripExtension(fileNameLow).equals(name))) {
                return file;
            }
        }
        return null;
    }

    /** The scope's files whose name holds fileName (no case) and that have any of the tags; never null. */
    public static DynamicObject[] queryFileList(ShareFileBatchDownModel m) {
        checkUpType(m.getUpType());
        DynamicObject job = resolveJob(m.getUpType(), m.getJobNo());
        List<QFilter> filters = new ArrayList<>();
        filters.add(scopeFilter(m.getUpType(), job));
        // A null or blank name adds no name filter, so every file of the scope (and tag) is
        // returned.
        String name = StringUtils.trimToEmpty(m.getFileName()).toLowerCase();
        if (!name.isEmpty()) {
            filters.add(new QFilter(YsqShareFileConstant.YSQ_FILE_NAME_LOW, "like", "%" + name + "%"));
        }
        QFilter tagFilter = tagFilter(m.getFileTag());
        if (tagFilter != null) {
            filters.add(tagFilter);
        }
        DynamicObject[] files = BusinessDataServiceHelper.load(ENTITY, YsqShareFileConstant.selAllFileds(),
                filters.toArray(new QFilter[0]), latestFirst());
        // The caller always gets an array, empty when nothing matched.
        return files == null ? new DynamicObject[0] : files;
    }

    /**
     * Writes the number of ysq_rpa_sfile rows of the job into ysq_rpa_job.ysq_file_ref_count. The
     * rows excludeIds (when given) are left out, so a caller may recount before they are deleted.
     */
    public static void updateJobFileNum(String jobNo, Object[] excludeIds) {
        // Files without a job have an empty job number, so they never trigger a recount.
        if (StringUtils.isBlank(jobNo)) {
            return;
        }
        QFilter jobFilter = new QFilter(YsqShareFileConstant.YSQ_JOB_NO, "=", jobNo);
        // Lets a caller count the job's files as if the listed rows were already gone.
        if (excludeIds != null) {
            jobFilter.and(new QFilter("id", "not in", excludeIds));
        }
        Object[] count = ORM.create().aggregate("count", ENTITY, new String[] { "count(1)" }, new QFilter[] { jobFilter });
        // A missing or null aggregate result counts as zero files.
        int fileNum = count != null && count.length > 0 && count[0] != null ? Integer.parseInt(count[0].toString()) : 0;
        // Every job row with this number gets the same count; an unknown job number changes
        // nothing.
        DynamicObject[] jobs = BusinessDataServiceHelper.load(JOB_ENTITY, "id,ysq_job_no,ysq_file_ref_count",
                new QFilter[] { new QFilter("ysq_job_no", "=", jobNo) });
        if (jobs == null || jobs.length == 0) {
            return;
        }
        for (DynamicObject job : jobs) {
            job.set("ysq_file_ref_count", fileNum);
        }
        SaveServiceHelper.update(jobs);
    }

    /**
     * {"used": bytes of all shared files, "total": capacity in bytes}. The total is the
     * ysq_sys_config value of FILE_CAPACITY_CONFIG_KEY (bytes), else DEFAULT_FILE_CAPACITY.
     */
    public static Map<String, Long> getFileCapacity() {
        long used = 0;
        // Capacity is global: the sizes of every row are summed, across all users and processes.
        DynamicObjectCollection sizes = QueryServiceHelper.query(ENTITY, YsqShareFileConstant.YSQ_FILE_SIZE, new QFilter[0]);
        for (DynamicObject row : sizes) {
            used += row.getLong(YsqShareFileConstant.YSQ_FILE_SIZE);
        }
        long total = DEFAULT_FILE_CAPACITY;
        DynamicObject config = QueryServiceHelper.queryOne(YsqSysConfigConstant.YSQ_SYS_CONFIG_TABLE,
                YsqSysConfigConstant.YSQ_VALUE,
                new QFilter[] { new QFilter(YsqSysConfigConstant.YSQ_KEY, "=", FILE_CAPACITY_CONFIG_KEY) });
        // The configured value is in bytes, e.g. "21474836480" gives 20 GB. A missing row, zero or
        // a negative value keep the 10 GB default.
        if (config != null) {
            try {
                long configured = Long.parseLong(config.getString(YsqSysConfigConstant.YSQ_VALUE).trim());
                if (configured > 0) {
                    total = configured;
                }
            } catch (NumberFormatException e) {
                // An unparsable value is logged as it stands and the default is kept.
                log.warn("共享文件容量配置无效：" + config.getString(YsqSysConfigConstant.YSQ_VALUE));
            }
        }
        Map<String, Long> capacity = new HashMap<>();
        capacity.put("used", used);
        capacity.put("total", total);
        return capacity;
    }

    /**
     * Stores the files uploaded on the page (checked by the upload form) as the current user's
     * files with the given tags; a name the user already has becomes a copy "name(n).ext".
     */
    public static void uploadFileList(List<Map<String, Object>> attachmentData, String tags) {
        if (attachmentData == null) {
            return;
        }
        long userId = UserUtils.getCurrUserId();
        String userName = UserUtils.getCurrUserName();
        for (Map<String, Object> attachment : attachmentData) {
            // Each entry's name, size, url and uid come from the page's attachment map.
            String name = String.valueOf(attachment.get("name"));
            Object sizeValue = attachment.get("size");
            // A missing size is stored as 0; a size that is not numeric throws
            // NumberFormatException and stops the loop.
            long size = sizeValue == null ? 0L : Long.parseLong(sizeValue.toString());
            // The page url and name are passed to IsearchFileUtils.uploadTempfile, and its result
            // is the url that gets attached.
            String url = IsearchFileUtils.uploadTempfile(String.valueOf(attachment.get("url")), name);

            Date now = new Date();
            String upType = YsqShareFileConstant.UP_TYPE_USER;
            // Page uploads are always user-scope, so the clash search and copy naming cover only
            // the current user's files.
            String fileName = findInScope(upType, null, name) == null ? name : copyName(upType, null, name);
            // There is no job and setJobInfo is not called, so job number, schedule and process
            // fields are not set on page uploads.
            DynamicObject file = newFile(fileName, upType, null, userId, userName, now);
            file.set(YsqShareFileConstant.YSQ_FILE_SIZE, size);
            file.set(YsqShareFileConstant.YSQ_FILE_DESC, "");
            file.set(YsqShareFileConstant.YSQ_FILE_TAG, StringUtils.defaultString(tags));
            file.set(YsqShareFileConstant.YSQ_FILE_CREATE_TYPE, CREATE_TYPE_WEB);
            file.set(YsqShareFileConstant.YSQ_LAST_OPER_TYPE, ShareFileLastOperTypeEnums.WEB_CREATE.getValue());
            file.set(YsqShareFileConstant.YSQ_LAST_OPER_TIME, now);
            file.set(YsqShareFileConstant.YSQ_OPERATOR, userName);
            file.set("modifier", userId);
            file.set("modifytime", now);
            SaveServiceHelper.save(new DynamicObject[] { file });
            long id = file.getLong("id");
            // The page's own uid is reused for the attachment; generateUid is used only when it is
            // missing.
            attach(id, url, fileName, size, attachment.get("uid"));
            // Logged with no process and no agent alias; no job count changes because the file has
            // no job.
            EsUtils.addFileEsIndex(id, fileName, OperateFileLog.Type.PAGE_UPLOAD.getType(), null, userId,
                    file.getLong(YsqShareFileConstant.YSQ_ORG_ID), null);
        }
    }

    /** The current user's own file with that name (no case), or null. */
    public static DynamicObject duplicateFileName(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        return findInScope(YsqShareFileConstant.UP_TYPE_USER, null, fileName);
    }

    // ---------------------------------------------------------------- scope

    private static void checkUpType(String upType) {
        // Any value other than the two scope constants, null included, is rejected.
        if (!YsqShareFileConstant.UP_TYPE_USER.equals(upType) && !YsqShareFileConstant.UP_TYPE_PROC.equals(upType)) {
            throw error(ResultStatusEnums.SHARE_FILE_UPTYPE_ERROR);
        }
    }

    /**
     * The job of jobNo, or null. A "proc" scope needs it (700026 without jobNo, 70019 when unknown,
     * 70022 when it has no process); a "user" scope needs a signed-in user (70019).
     */
    private static DynamicObject resolveJob(String upType, String jobNo) {
        DynamicObject job = null;
        // The job is looked up whenever a jobNo is given, even for the user scope, so user files
        // can still carry job data.
        if (StringUtils.isNotBlank(jobNo)) {
            job = QueryServiceHelper.queryOne(JOB_ENTITY, "id,ysq_job_no,ysq_sch_name,ysq_proc_code,ysq_proc_name",
                    new QFilter[] { new QFilter("ysq_job_no", "=", jobNo.trim()) });
        }
        if (YsqShareFileConstant.UP_TYPE_PROC.equals(upType)) {
            if (StringUtils.isBlank(jobNo)) {
                throw error(ResultStatusEnums.SHARE_FILE_PARAMS_NULL);
            }
            if (job == null) {
                throw error(ResultStatusEnums.SHARE_FILE_OWN_USER_PROC_ERROR);
            }
            if (StringUtils.isBlank(job.getString("ysq_proc_code"))) {
                throw error(ResultStatusEnums.SHARE_FILE_PROC_OWNER_NULL);
            }
        } else {
            // The user scope takes its owner from the request context; a missing or zero user id
            // is rejected.
            Long userId = RequestContext.get().getCurrUserId();
            if (userId == null || userId == 0L) {
                throw error(ResultStatusEnums.SHARE_FILE_OWN_USER_PROC_ERROR);
            }
        }
        return job;
    }

    /**
     * For the process scope, resolveJob has already made sure the job exists and has a process
     * code.
     */
    private static QFilter scopeFilter(String upType, DynamicObject job) {
        if (YsqShareFileConstant.UP_TYPE_PROC.equals(upType)) {
            return new QFilter(YsqShareFileConstant.YSQ_PROC_CODE, "=", job.getString("ysq_proc_code"));
        }
        // A user's scope is their own files that have no process code, so process files they
        // uploaded are not part of it.
        return userFilesFilter().and(new QFilter(YsqShareFileConstant.YSQ_SOURCE_USER_ID, "=", UserUtils.getCurrUserId()));
    }

    /** Files of the "user" scope, whoever owns them. */
    private static QFilter userFilesFilter() {
        return new QFilter(YsqShareFileConstant.YSQ_PROC_CODE, "is null", null);
    }

    private static QFilter nameFilter(String fileName) {
        // The name is trimmed and lower-cased to match the lower-case column; the caller must pass
        // a non-null name.
        return new QFilter(YsqShareFileConstant.YSQ_FILE_NAME_LOW, "=", fileName.trim().toLowerCase());
    }

    private static DynamicObject findInScope(String upType, DynamicObject job, String fileName) {
        // Used to find a clash, an overwrite target, a delete target and free copy names; the
        // newest row wins when several match.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, YsqShareFileConstant.selAllFileds(),
                new QFilter[] { scopeFilter(upType, job), nameFilter(fileName) }, latestFirst());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first free "name(n).ext" of the scope. */
    private static String copyName(String upType, DynamicObject job, String fileName) {
        // Splits at the last separator: "report.xlsx" gives the base "report" and ".xlsx", then
        // tries "report(1).xlsx", "report(2).xlsx" and so on, one query per try.
        String name = fileName.trim();
        int dot = name.lastIndexOf(YsqShareFileConstant.FILE_TYPE_SPLIT);
        // Unlike extension(), any suffix counts here; a leading separator as in ".env" is not
        // treated as one, giving ".env(1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1;; i++) {
            String candidate = base + YsqShareFileConstant.INDEX_LEFT + i + YsqShareFileConstant.INDEX_RIGHT + ext;
            if (findInScope(upType, job, candidate) == null) {
                return candidate;
            }
        }
    }

    // ---------------------------------------------------------------- rows

    private static DynamicObject newFile(String fileName, String upType, DynamicObject job, long userId, String userName, Date now) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The org is the current user's department; a null department leaves the org name empty.
        Long orgId = UserUtils.getDptId();
        file.set("billno", billNo());
        file.set(YsqShareFileConstant.YSQ_FILE_NAME, fileName);
        // Every name search reads this lower-case copy, so it must be kept in step with the name.
        file.set(YsqShareFileConstant.YSQ_FILE_NAME_LOW, fileName.toLowerCase());
        // The stored type is "" when the name has no allowed extension.
        file.set(YsqShareFileConstant.YSQ_FILE_TYPE, extension(fileName.toLowerCase()));
        file.set(YsqShareFileConstant.YSQ_SOURCE_USER_ID, userId);
        file.set(YsqShareFileConstant.YSQ_CREATE_USER_NAME, userName);
        // The user name is filled in only for user-scope files; process files store "".
        file.set(YsqShareFileConstant.YSQ_USER_NAME, YsqShareFileConstant.UP_TYPE_USER.equals(upType) ? userName : "");
        file.set(YsqShareFileConstant.YSQ_ORG_ID, orgId);
        file.set(YsqShareFileConstant.YSQ_CUR_ORG_NAME, orgId == null ? "" : StringUtils.defaultString(UserUtils.getDptNameById(orgId)));
        file.set("org", orgId);
        file.set("creator", userId);
        file.set("createtime", now);
        return file;
    }

    /**
     * Job fields: a "proc" file takes the job's process as its owner (ysq_proc_code/name); any file
     * uploaded from a job keeps the job number, schedule and source process.
     */
    private static void setJobInfo(DynamicObject file, String upType, DynamicObject job) {
        // Without a job, the source process falls back to the procCode header, and an absent
        // header stores "".
        String sourProcCode = job == null ? requestHeader(PROC_CODE_HEADER) : job.getString("ysq_proc_code");
        file.set(YsqShareFileConstant.YSQ_JOB_NO, job == null ? "" : job.getString("ysq_job_no"));
        file.set(YsqShareFileConstant.YSQ_SCH_NAME, job == null ? "" : job.getString("ysq_sch_name"));
        file.set(YsqShareFileConstant.YSQ_SOUR_PROC_CODE, StringUtils.defaultString(sourProcCode));
        // Only process-scope files get an owning process; user files keep only the job's source
        // data.
        if (YsqShareFileConstant.UP_TYPE_PROC.equals(upType)) {
            file.set(YsqShareFileConstant.YSQ_PROC_CODE, job.getString("ysq_proc_code"));
            file.set(YsqShareFileConstant.YSQ_PROC_NAME, job.getString("ysq_proc_name"));
        }
    }

    private static void attach(long id, String url, String name, Long size, Object uid) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", url);
        attachment.put("name", name);
        // A null size is stored as 0, and a missing uid is replaced by a generated one.
        attachment.put("size", size == null ? 0L : size);
        attachment.put("uid", uid == null ? AttachmentServiceHelper.generateUid() : uid);
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(attachment);
        AttachmentServiceHelper.upload(ENTITY, id, ATTACHMENT_PANEL, attachments);
    }

    private static String billNo() {
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        String billNo;
        do {
            // The number is the prefix, the month and a random value from 10000 to 99999, e.g.
            // PREFIX_202401_48213; Math.random() * 90000 + 10000 falls in [10000, 100000).
            billNo = YsqShareFileConstant.YSQ_SHARE_FILE_BILL_FIN + "_" + month + "_" + (int) (Math.random() * 90000 + 10000);
        } while (QueryServiceHelper.exists(ENTITY, new QFilter[] { new QFilter("billno", "=", billNo) }));
        return billNo;
    }

    // ---------------------------------------------------------------- request

    private static String commToken() {
        return requestHeader(COMM_TOKEN);
    }

    private static String requestHeader(String name) {
        // Looks the header up by its exact name in the request's header map and returns its text,
        // or null when it is absent.
        Object value = ServiceApiContext.getRequest().getRequestHeaders().get(name);
        return value == null ? null : value.toString();
    }

    /** The robot of the request's commtoken, or null. */
    private static CdaAgentVO requestAgent() {
        String token = commToken();
        // The token is checked only when non-empty; otherwise there is no agent.
        return StringUtils.isEmpty(token) ? null : AgentServiceHelper.checkCommonToken(token);
    }

    private static CdaAgentVO agentByNo(String agentNo) {
        DynamicObject agent = QueryServiceHelper.queryOne(CdaAgentVO.ENTITY, "id,ysq_agent_no,ysq_agent_alias,ysq_agent_type",
                new QFilter[] { new QFilter("ysq_agent_no", "=", agentNo.trim()) });
        CdaAgentVO vo = new CdaAgentVO();
        // An unknown number still gives an agent carrying that number, so alias and type are
        // stored empty.
        if (agent == null) {
            vo.setAgentNo(agentNo.trim());
            return vo;
        }
        vo.setAgentNo(agent.getString("ysq_agent_no"));
        vo.setAgentAlias(agent.getString("ysq_agent_alias"));
        vo.setAgentType(agent.getString("ysq_agent_type"));
        return vo;
    }

    /** The process of the job for the robot file log (name and code), as the download does. */
    private static DynamicObject logProcess(DynamicObject job) {
        // Builds an unsaved process object that carries only the job's process name and code; with
        // no job, both stay unset.
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
        if (job != null) {
            process.set("ysq_proc_name", job.getString("ysq_proc_name"));
            process.set("ysq_proc_code", job.getString("ysq_proc_code"));
        }
        return process;
    }

    // ---------------------------------------------------------------- values

    /** "a，b,,a" becomes "a, b"; 70016 over 200 characters, 70017 over 5 distinct tags. */
    private static String normalizeTags(String fileTag) {
        // The length limit is checked on the raw text, separators and spaces included, after
        // full-width commas are replaced.
        String tag = fileTag.replace("，", YsqShareFileConstant.FILE_TAG_SPLIT);
        if (tag.length() > MAX_TAG_LEN) {
            throw error(ResultStatusEnums.SHARE_FILE_TAG_LEN);
        }
        Set<String> tags = splitTags(tag);
        // Only distinct, non-blank tags are counted: "a，b,,a" has two.
        if (tags.size() > MAX_TAG_NUM) {
            throw error(ResultStatusEnums.SHARE_FILE_TAG_NUM);
        }
        // Tags are joined in the order they first appeared.
        return String.join(", ", tags);
    }

    private static Set<String> splitTags(String fileTag) {
        // Keeps the first-seen order and drops blanks and repeats; the comparison is
        // case-sensitive, so "A" and "a" are both kept.
        Set<String> tags = new LinkedHashSet<>();
        // Full-width commas are replaced here as well, because tagFilter passes raw search text.
        for (String tag : fileTag.replace("，", YsqShareFileConstant.FILE_TAG_SPLIT).split(YsqShareFileConstant.FILE_TAG_SPLIT)) {
            if (StringUtils.isNotBlank(tag)) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    /** Files having any of the tags, as the list's tag search; null without tags, 70017 over 5. */
    private static QFilter tagFilter(String fileTag) {
        if (StringUtils.isBlank(fileTag)) {
            return null;
        }
        Set<String> tags = splitTags(fileTag);
        if (tags.size() > MAX_TAG_NUM) {
            throw error(ResultStatusEnums.SHARE_FILE_TAG_NUM);
        }
        QFilter filter = null;
        for (String tag : tags) {
            // Each tag is a substring match on the stored tag text, so the tag "ab" also finds a
            // file tagged "abc".
            QFilter one = new QFilter(YsqShareFileConstant.YSQ_FILE_TAG, "like", "%" + tag + "%");
            // The tag filters are joined with or, so a file matches when any one tag matches.
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }

    /** The allowed extension a name ends with ("" when none), lower case. */
    private static String extension(String fileName) {
        int dot = fileName.lastIndexOf(YsqShareFileConstant.FILE_TYPE_SPLIT);
        if (dot < 0) {
            return "";
        }
        // Returns the text after the last separator, lower-cased, only if it is an allowed type:
        // "Report.XLSX" gives "xlsx".
        String ext = fileName.substring(dot + 1).toLowerCase();
        return YsqShareFileConstant.ALLOWED_FILE_TYPE.contains(ext) ? ext : "";
    }

    private static String stripExtension(String fileName) {
        String ext = extension(fileName);
        // Drops the allowed extension and its separator, e.g. "report.xlsx" gives "report"; other
        // names come back unchanged.
        return ext.isEmpty() ? fileName : fileName.substring(0, fileName.length() - ext.length() - 1);
    }

    /** The text after the last dot, as the upload form checks it ("" for a trailing dot). */
    private static String lastPart(String fileName) {
        int dot = fileName.lastIndexOf(YsqShareFileConstant.FILE_TYPE_SPLIT);
        // Unlike extension(), this does not check the allowed types: "report" gives "report", and
        // "a." gives "".
        return dot < 0 ? fileName : fileName.substring(dot + 1);
    }

    private static boolean isTrue(String flag) {
        String value = StringUtils.trimToEmpty(flag);
        // Accepts true, yes, y (any case) and 1; null, blank and anything else are false.
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value) || "y".equalsIgnoreCase(value);
    }

    private static String latestFirst() {
        // Creation time and id break ties, so equal operation times still sort in a fixed order.
        return YsqShareFileConstant.YSQ_LAST_OPER_TIME + " desc,createtime desc,id desc";
    }

    private static String earliestFirst() {
        return YsqShareFileConstant.YSQ_LAST_OPER_TIME + " asc,createtime asc,id asc";
    }

    private static KDException error(ResultStatusEnums status) {
        // The error code is the status code as text and the message is its code message, with no
        // arguments.
        return new KDException(new ErrorCode(String.valueOf(status.getCode()), status.getCodeMsg()), (Object[]) null);
    }
}
