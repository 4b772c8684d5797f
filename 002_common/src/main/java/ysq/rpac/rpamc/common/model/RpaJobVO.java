/*
 * Mirrors one ysq_rpa_job row as a flat bean and converts it in both directions through a single
 * static table, COLUMNS, built once when the class loads. Each entry pairs a column key from
 * YsqRpaJobConstant with this class's getter, its setter and one BaseVO converter: toLong, toStr,
 * toDate or toInteger. fromDynamicObject walks the table, reading each key from a row, converting
 * the raw value and calling the setter; buildDynamicObject walks it the other way, setting each
 * non-null getter value on a new object of the YSQ_RPA_JOB entity. The table covers all 46 fields,
 * so a new property needs a field, accessors and one more column() line, or it travels in neither
 * direction.
 */
package ysq.rpac.rpamc.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;

/**
 * An RPA job (entity ysq_rpa_job). The JSON keys are the property names.
 */
public class RpaJobVO extends BaseVO {

    /**
     * Only instance fields are serialized; COLUMNS is static and holds lambdas, so it never
     * travels and is built afresh when the class loads on the receiving side.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The one mapping between the properties and the ysq_rpa_job columns, used both ways.
     */
    private static final List<Column> COLUMNS;

    static {
        // Filled in a local list and only then published through the final field, so COLUMNS is
        // never seen half built. Each line must pair a setter with a converter of the same result
        // type, which column() checks at compile time.
        List<Column> columns = new ArrayList<>();
        // toLong accepts a Number, a DynamicObject (taking its primary key) or digit text, trimmed
        // so " 42 " gives 42; text that does not parse, such as "abc", gives null instead of
        // throwing.
        columns.add(column(YsqRpaJobConstant.ID, RpaJobVO::getFid, RpaJobVO::setFid, BaseVO::toLong));
        // toStr calls toString on whatever the row holds, so a non-text value arrives as its text
        // form, for example a Long 7 as "7"; null stays null.
        columns.add(column(YsqRpaJobConstant.YSQ_JOB_NO, RpaJobVO::getJobNo, RpaJobVO::setJobNo, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_STATUS, RpaJobVO::getStatus, RpaJobVO::setStatus, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_WORK_STATUS, RpaJobVO::getWorkStatus, RpaJobVO::setWorkStatus, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_SCH_FID, RpaJobVO::getScheduleFId, RpaJobVO::setScheduleFId, BaseVO::toLong));
        columns.add(column(YsqRpaJobConstant.YSQ_SCH_NAME, RpaJobVO::getSchName, RpaJobVO::setSchName, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_SCH_TYPE, RpaJobVO::getSchType, RpaJobVO::setSchType, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_JOB_TYPE, RpaJobVO::getJobType, RpaJobVO::setJobType, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_COM_JOB_TYPE, RpaJobVO::getComJobType, RpaJobVO::setComJobType, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_PRODUCE_TYPE, RpaJobVO::getProduceType, RpaJobVO::setProduceType, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_JOB_ORDER, RpaJobVO::getJobOrder, RpaJobVO::setJobOrder, BaseVO::toLong));
        columns.add(column(YsqRpaJobConstant.YSQ_CURR_ROBOT_NO, RpaJobVO::getCurrRobotNo, RpaJobVO::setCurrRobotNo, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_CURR_ROBOT_NAME, RpaJobVO::getCurrRobotName, RpaJobVO::setCurrRobotName, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_EXEC_ROBOTS_NO, RpaJobVO::getExecRobotsNo, RpaJobVO::setExecRobotsNo, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_EXEC_ROBOTS_NAMES, RpaJobVO::getExecRobotsNames, RpaJobVO::setExecRobotsNames, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_EXEC_ROBOTS_ALIAS, RpaJobVO::getExecRobotsAlias, RpaJobVO::setExecRobotsAlias, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_PROC_FID, RpaJobVO::getProcFid, RpaJobVO::setProcFid, BaseVO::toLong));
        columns.add(column(YsqRpaJobConstant.YSQ_PROC_CODE, RpaJobVO::getProcCode, RpaJobVO::setProcCode, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_PROC_NAME, RpaJobVO::getProcName, RpaJobVO::setProcName, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_PROC_FILE, RpaJobVO::getProcFile, RpaJobVO::setProcFile, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_PROC_VER, RpaJobVO::getProcVer, RpaJobVO::setProcVer, BaseVO::toStr));
        // toDate keeps a Date as it is and treats a Number as epoch milliseconds, so 1000 means
        // one second after the epoch; any other value, a text date included, reads as null.
        columns.add(column(YsqRpaJobConstant.YSQ_PUBLISH_TIME, RpaJobVO::getPublishTime, RpaJobVO::setPublishTime, BaseVO::toDate));
        // ORG shares toLong with the id columns, which is how both row shapes work: a loaded row's
        // nested org object yields its primary key, and a query row's number is taken directly.
        // buildDynamicObject writes back only the Long, not an org object.
        columns.add(column(YsqRpaJobConstant.ORG, RpaJobVO::getOrgId, RpaJobVO::setOrgId, BaseVO::toLong));
        columns.add(column(YsqRpaJobConstant.YSQ_OWNER_USER_FID, RpaJobVO::getOwnerUserFid, RpaJobVO::setOwnerUserFid, BaseVO::toLong));
        columns.add(column(YsqRpaJobConstant.YSQ_OWNER_USER_ALIAS, RpaJobVO::getOwnerUserAlias, RpaJobVO::setOwnerUserAlias, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_DEVELOPER_USER_FID, RpaJobVO::getDeveloperUserFid, RpaJobVO::setDeveloperUserFid, BaseVO::toLong));
        columns.add(column(YsqRpaJobConstant.YSQ_DEVELOPER_USER_ALIAS, RpaJobVO::getDeveloperUserAlias, RpaJobVO::setDeveloperUserAlias, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_SCHEDULE_TIME, RpaJobVO::getScheduleTime, RpaJobVO::setScheduleTime, BaseVO::toDate));
        columns.add(column(YsqRpaJobConstant.YSQ_JOB_TIME, RpaJobVO::getJobTime, RpaJobVO::setJobTime, BaseVO::toDate));
        // toInteger narrows toLong's result with intValue, so a value outside the int range wraps
        // instead of failing: 4294967297 (2^32 + 1) reads as 1. The same holds for each column
        // below that uses toInteger.
        columns.add(column(YsqRpaJobConstant.YSQ_PENDING_TIMEOUT, RpaJobVO::getPendingTimeout, RpaJobVO::setPendingTimeout, BaseVO::toInteger));
        columns.add(column(YsqRpaJobConstant.YSQ_RUNNING_TIMEOUT, RpaJobVO::getRunningTimeout, RpaJobVO::setRunningTimeout, BaseVO::toInteger));
        columns.add(column(YsqRpaJobConstant.YSQ_AUTO_STOP_TIME, RpaJobVO::getAutoStopTime, RpaJobVO::setAutoStopTime, BaseVO::toInteger));
        columns.add(column(YsqRpaJobConstant.YSQ_FAIL_TRY_TIMES, RpaJobVO::getFailTryTimes, RpaJobVO::setFailTryTimes, BaseVO::toInteger));
        columns.add(column(YsqRpaJobConstant.YSQ_RUN_TIMES, RpaJobVO::getRunTimes, RpaJobVO::setRunTimes, BaseVO::toInteger));
        columns.add(column(YsqRpaJobConstant.YSQ_PROC_HAND_DO_MIN, RpaJobVO::getProcHandDoMin, RpaJobVO::setProcHandDoMin, BaseVO::toInteger));
        columns.add(column(YsqRpaJobConstant.YSQ_PARAMETER, RpaJobVO::getParameter, RpaJobVO::setParameter, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_PRIORITY, RpaJobVO::getPriority, RpaJobVO::setPriority, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_DESCRIPTION, RpaJobVO::getDescription, RpaJobVO::setDescription, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_APPLY_USERS_FIDS, RpaJobVO::getApplyUsersFids, RpaJobVO::setApplyUsersFids, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_APPLY_USERS_DESC, RpaJobVO::getApplyUsersDesc, RpaJobVO::setApplyUsersDesc, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_START_TIME, RpaJobVO::getStartTime, RpaJobVO::setStartTime, BaseVO::toDate));
        columns.add(column(YsqRpaJobConstant.YSQ_END_TIME, RpaJobVO::getEndTime, RpaJobVO::setEndTime, BaseVO::toDate));
        columns.add(column(YsqRpaJobConstant.YSQ_EXCEPTION_NAME, RpaJobVO::getExceptionName, RpaJobVO::setExceptionName, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_EXCEPTION_CONTENT_TAG, RpaJobVO::getExceptionContent, RpaJobVO::setExceptionContent, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_STUDIO_VER, RpaJobVO::getStudioVer, RpaJobVO::setStudioVer, BaseVO::toStr));
        columns.add(column(YsqRpaJobConstant.YSQ_PROC_VER_DESC, RpaJobVO::getProcVerDesc, RpaJobVO::setProcVerDesc, BaseVO::toStr));
        // Read-only view: an add or remove on COLUMNS at run time throws
        // UnsupportedOperationException, so the mapping can change only in this static block.
        COLUMNS = Collections.unmodifiableList(columns);
    }

    /**
     * Each field below has exactly one entry in COLUMNS. All use wrapper types, so null can mean
     * the row had no value, and null is what buildDynamicObject skips.
     */
    private Long fid;
    private String jobNo;
    private String status;
    private String workStatus;
    private Long scheduleFId;
    private String schName;
    private String schType;
    private String jobType;
    private String comJobType;
    private String produceType;
    private Long jobOrder;
    private String currRobotNo;
    private String currRobotName;
    private String execRobotsNo;
    private String execRobotsNames;
    private String execRobotsAlias;
    private Long procFid;
    private String procCode;
    private String procName;
    private String procFile;
    private String procVer;
    private Date publishTime;
    private Long orgId;
    private Long ownerUserFid;
    private String ownerUserAlias;
    private Long developerUserFid;
    private String developerUserAlias;
    private Date scheduleTime;
    private Date jobTime;
    private Integer pendingTimeout;
    private Integer runningTimeout;
    private Integer autoStopTime;
    private Integer failTryTimes;
    private Integer runTimes;
    private Integer procHandDoMin;
    private String parameter;
    private String priority;
    private String description;
    private String applyUsersFids;
    private String applyUsersDesc;
    private Date startTime;
    private Date endTime;
    private String exceptionName;
    private String exceptionContent;
    private String studioVer;
    private String procVerDesc;

    /**
     * Leaves every field null; fill it through fromDynamicObject or the setters.
     */
    public RpaJobVO() {
    }

    /**
     * Fills this job from a ysq_rpa_job row, either a loaded object (org as a nested object) or a
     * query row (org as an id), and returns it.
     */
    public RpaJobVO fromDynamicObject(DynamicObject job) {
        // A null row leaves every field untouched. A non-null row overwrites all 46 fields and
        // sets to null any whose value is null or does not convert, so reusing one instance for a
        // second row keeps nothing from the first.
        if (null == job) {
            return this;
        }
        // The order of iteration has no effect on the result, because each column writes only its
        // own field.
        for (Column column : COLUMNS) {
            // The reader converts the raw value before calling the setter, so the setter receives
            // the field's own type, never the platform's.
            column.reader.accept(this, job.get(column.key));
        }
        return this;
    }

    /**
     * A new ysq_rpa_job object holding the values of this job. The id is set only when fid is
     * known; null values are left unset.
     */
    public DynamicObject buildDynamicObject() {
        // Creates a new object of the entity rather than loading the stored row; this method only
        // fills properties and never saves.
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject(YsqRpaJobConstant.YSQ_RPA_JOB);
        for (Column column : COLUMNS) {
            // writer is the getter widened to Object, so each value goes out in the field's own
            // type (Long, String, Date or Integer), with no conversion back to the row's form.
            Object value = column.writer.apply(this);
            // Skipping nulls is what leaves id unset when fid is null; it also means the built
            // object can never carry a null for any column.
            if (null != value) {
                job.set(column.key, value);
            }
        }
        return job;
    }

    /**
     * Binds getter, setter and converter to one type T, so a pairing such as setPendingTimeout
     * with toLong fails to compile. It then erases T into the Object-typed functions that Column
     * stores.
     */
    private static <T> Column column(String key, Function<RpaJobVO, T> getter, BiConsumer<RpaJobVO, T> setter, Function<Object, T> convert) {
        // getter::apply widens the getter's result to Object. The reader lambda runs convert
        // before setter, and every BaseVO converter used in the table returns null for a null raw
        // value, so an absent value reaches the setter as null rather than throwing.
        return new Column(key, getter::apply, (vo, raw) -> setter.accept(vo, convert.apply(raw)));
    }

    /**
     * Immutable holder for one table entry: the writer serves buildDynamicObject and the reader
     * serves fromDynamicObject.
     */
    private static final class Column {
        private final String key;
        private final Function<RpaJobVO, Object> writer;
        private final BiConsumer<RpaJobVO, Object> reader;

        private Column(String key, Function<RpaJobVO, Object> writer, BiConsumer<RpaJobVO, Object> reader) {
            this.key = key;
            this.writer = writer;
            this.reader = reader;
        }
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public Long getScheduleFId() {
        return scheduleFId;
    }

    public void setScheduleFId(Long scheduleFId) {
        this.scheduleFId = scheduleFId;
    }

    public String getSchName() {
        return schName;
    }

    public void setSchName(String schName) {
        this.schName = schName;
    }

    public String getSchType() {
        return schType;
    }

    public void setSchType(String schType) {
        this.schType = schType;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getComJobType() {
        return comJobType;
    }

    public void setComJobType(String comJobType) {
        this.comJobType = comJobType;
    }

    public String getProduceType() {
        return produceType;
    }

    public void setProduceType(String produceType) {
        this.produceType = produceType;
    }

    public Long getJobOrder() {
        return jobOrder;
    }

    public void setJobOrder(Long jobOrder) {
        this.jobOrder = jobOrder;
    }

    public String getCurrRobotNo() {
        return currRobotNo;
    }

    public void setCurrRobotNo(String currRobotNo) {
        // Stored as given, as execRobotsNo is; unlike CdaAgentVO.setAgentNo, nothing here adds or
        // checks the surrounding dashes.
        this.currRobotNo = currRobotNo;
    }

    public String getCurrRobotName() {
        return currRobotName;
    }

    public void setCurrRobotName(String currRobotName) {
        this.currRobotName = currRobotName;
    }

    public String getExecRobotsNo() {
        return execRobotsNo;
    }

    public void setExecRobotsNo(String execRobotsNo) {
        this.execRobotsNo = execRobotsNo;
    }

    public String getExecRobotsNames() {
        return execRobotsNames;
    }

    public void setExecRobotsNames(String execRobotsNames) {
        this.execRobotsNames = execRobotsNames;
    }

    public String getExecRobotsAlias() {
        return execRobotsAlias;
    }

    public void setExecRobotsAlias(String execRobotsAlias) {
        this.execRobotsAlias = execRobotsAlias;
    }

    public Long getProcFid() {
        return procFid;
    }

    public void setProcFid(Long procFid) {
        this.procFid = procFid;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getProcFile() {
        return procFile;
    }

    public void setProcFile(String procFile) {
        this.procFile = procFile;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public Date getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOwnerUserFid() {
        return ownerUserFid;
    }

    public void setOwnerUserFid(Long ownerUserFid) {
        this.ownerUserFid = ownerUserFid;
    }

    public String getOwnerUserAlias() {
        return ownerUserAlias;
    }

    public void setOwnerUserAlias(String ownerUserAlias) {
        this.ownerUserAlias = ownerUserAlias;
    }

    public Long getDeveloperUserFid() {
        return developerUserFid;
    }

    public void setDeveloperUserFid(Long developerUserFid) {
        this.developerUserFid = developerUserFid;
    }

    public String getDeveloperUserAlias() {
        return developerUserAlias;
    }

    public void setDeveloperUserAlias(String developerUserAlias) {
        this.developerUserAlias = developerUserAlias;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public Date getJobTime() {
        return jobTime;
    }

    public void setJobTime(Date jobTime) {
        this.jobTime = jobTime;
    }

    public Integer getPendingTimeout() {
        return pendingTimeout;
    }

    public void setPendingTimeout(Integer pendingTimeout) {
        this.pendingTimeout = pendingTimeout;
    }

    public Integer getRunningTimeout() {
        return runningTimeout;
    }

    public void setRunningTimeout(Integer runningTimeout) {
        this.runningTimeout = runningTimeout;
    }

    public Integer getAutoStopTime() {
        return autoStopTime;
    }

    public void setAutoStopTime(Integer autoStopTime) {
        this.autoStopTime = autoStopTime;
    }

    public Integer getFailTryTimes() {
        return failTryTimes;
    }

    public void setFailTryTimes(Integer failTryTimes) {
        this.failTryTimes = failTryTimes;
    }

    public Integer getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(Integer runTimes) {
        this.runTimes = runTimes;
    }

    public Integer getProcHandDoMin() {
        return procHandDoMin;
    }

    public void setProcHandDoMin(Integer procHandDoMin) {
        this.procHandDoMin = procHandDoMin;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApplyUsersFids() {
        return applyUsersFids;
    }

    public void setApplyUsersFids(String applyUsersFids) {
        this.applyUsersFids = applyUsersFids;
    }

    public String getApplyUsersDesc() {
        return applyUsersDesc;
    }

    public void setApplyUsersDesc(String applyUsersDesc) {
        this.applyUsersDesc = applyUsersDesc;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getExceptionContent() {
        return exceptionContent;
    }

    public void setExceptionContent(String exceptionContent) {
        this.exceptionContent = exceptionContent;
    }

    public String getStudioVer() {
        return studioVer;
    }

    public void setStudioVer(String studioVer) {
        this.studioVer = studioVer;
    }

    public String getProcVerDesc() {
        return procVerDesc;
    }

    public void setProcVerDesc(String procVerDesc) {
        this.procVerDesc = procVerDesc;
    }
}
