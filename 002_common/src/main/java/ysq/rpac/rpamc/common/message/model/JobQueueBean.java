/*
 * Carries one queued job as a serializable bean: a no-argument constructor and a plain getter and
 * setter per field, with no validation, defaults or derived values, so each field is null until
 * set. Most fields share name and type with the field of the same name on RpaJobVO, such as jobNo,
 * procFid, procVer, parameter, priority, orgId and jobOrder, so a value moves between the two by a
 * matching get and set.
 */
package ysq.rpac.rpamc.common.message.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A job waiting in the job queue or handed to a robot. The JSON keys are the property names.
 */
public class JobQueueBean implements Serializable {

    /**
     * Kept at 1 so serialized forms stay readable after a recompile; Java serialization tolerates
     * added fields but not a field whose type changed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is a wrapper or reference type, so an unset value reads as null, not 0; unboxing
     * jobId, procFid, procHandDoMin, orgId or jobOrder without a null check throws
     * NullPointerException.
     */
    private Long jobId;
    private String jobNo;
    /**
     * 流程版本id(部分调用方存流程id)
     */
    private Long procFid;
    private String procCode;
    private String procName;
    private String procVer;
    private String procFile;
    /**
     * The Date fields are mutable java.util.Date objects passed in and out without copying, so
     * changing a Date taken from a getter changes this bean as well.
     */
    private Date publishTime;
    private Date scheduleTime;
    private Date jobTime;
    /**
     * 下发给机器人的时间
     */
    private Date jobStartTime;
    private String parameter;
    private Integer procHandDoMin;
    /**
     * 流程修改说明
     */
    private String proChange;
    /**
     * "-no1-,-no2-", or RobotRangeEnums DEPTALL / DEFAULT for any robot of the org
     */
    private String execRobotsNo;
    private Long orgId;
    private String priority;
    private Long jobOrder;

    /**
     * Lets bean-style mappers create an empty instance and then fill it through the setters under
     * the property-named keys.
     */
    public JobQueueBean() {
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public Long getProcFid() {
        return procFid;
    }

    /**
     * Stores whichever id the caller passes; nothing here tells apart the two kinds named in the
     * field comment.
     */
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

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getProcFile() {
        return procFile;
    }

    public void setProcFile(String procFile) {
        this.procFile = procFile;
    }

    public Date getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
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

    public Date getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(Date jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Integer getProcHandDoMin() {
        return procHandDoMin;
    }

    public void setProcHandDoMin(Integer procHandDoMin) {
        this.procHandDoMin = procHandDoMin;
    }

    public String getProChange() {
        return proChange;
    }

    public void setProChange(String proChange) {
        this.proChange = proChange;
    }

    public String getExecRobotsNo() {
        return execRobotsNo;
    }

    /**
     * Stored as given: the dashes that CdaAgentVO.setAgentNo adds to form a robot tag are neither
     * added nor checked here, so callers pass the tags already wrapped.
     */
    public void setExecRobotsNo(String execRobotsNo) {
        this.execRobotsNo = execRobotsNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Long getJobOrder() {
        return jobOrder;
    }

    public void setJobOrder(Long jobOrder) {
        this.jobOrder = jobOrder;
    }
}
