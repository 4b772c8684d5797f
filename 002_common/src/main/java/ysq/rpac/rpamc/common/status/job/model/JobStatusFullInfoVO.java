/*
 * Holds one pending job status change as a plain mutable bean. It carries the job's id and jobNo,
 * the new status, who queued it (operType, putClass, modifyTime), robot and timing details,
 * exception details and a retry counter. JobStatusCache fills it (handInfo for user changes),
 * routes it to a partition by jobNo, stamps modifyTime when it is missing and raises redoTimes on
 * each requeue. Every field is a reference type, so an unset value is null rather than zero or
 * false.
 */
package ysq.rpac.rpamc.common.status.job.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A status change of one job waiting in JobStatusCache. Null values leave the stored ones unchanged.
 * The JSON keys are the property names.
 */
public class JobStatusFullInfoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the ysq_rpa_job row.
     */
    private Long id;
    /**
     * This is the routing key. JobStatusCache.partitionOf takes abs(hashCode % 4), so a hash of -7
     * gives partition 3, and a null jobNo always lands in partition 0. The user-change mark is
     * kept only when jobNo is non-null.
     */
    private String jobNo;
    /**
     * The new RpaJobStatusEnums code.
     */
    private String status;
    /**
     * "hand" for changes made by users, "client" for results sent by the robot.
     */
    private String operType;
    /**
     * The class that queued the change.
     */
    private String putClass;
    /**
     * putCache sets this to the current time only when it is null, and cacheRedo leaves it as it
     * is, so a requeued change keeps its first stamp.
     */
    private Date modifyTime;
    /**
     * Extend agent number ("-no-").
     */
    private String currRobotNo;
    private String currRobotName;
    /**
     * Seconds from job time to start.
     */
    private Long pendingTime;
    private Date startTime;
    private Date endTime;
    private Integer runTimes;
    private Long runTimeSec;
    private String description;
    private String exceptionName;
    private String exceptionContent;
    private Date robotStartTime;
    private Date robotEndTime;
    /**
     * Times the change was queued again after it failed.
     */
    private Integer redoTimes;

    /**
     * handInfo builds a change through this constructor and the setters, leaving every field it
     * does not set, such as the robot and timing fields, null.
     */
    public JobStatusFullInfoVO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getOperType() {
        return operType;
    }

    /**
     * Only the exact value "hand" makes JobStatusCache add or remove the job's mark; any other
     * value, null included, is queued without a mark.
     */
    public void setOperType(String operType) {
        this.operType = operType;
    }

    public String getPutClass() {
        return putClass;
    }

    public void setPutClass(String putClass) {
        this.putClass = putClass;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getCurrRobotNo() {
        return currRobotNo;
    }

    public void setCurrRobotNo(String currRobotNo) {
        this.currRobotNo = currRobotNo;
    }

    public String getCurrRobotName() {
        return currRobotName;
    }

    public void setCurrRobotName(String currRobotName) {
        this.currRobotName = currRobotName;
    }

    public Long getPendingTime() {
        return pendingTime;
    }

    public void setPendingTime(Long pendingTime) {
        this.pendingTime = pendingTime;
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

    public Integer getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(Integer runTimes) {
        this.runTimes = runTimes;
    }

    public Long getRunTimeSec() {
        return runTimeSec;
    }

    public void setRunTimeSec(Long runTimeSec) {
        this.runTimeSec = runTimeSec;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public Date getRobotStartTime() {
        return robotStartTime;
    }

    public void setRobotStartTime(Date robotStartTime) {
        this.robotStartTime = robotStartTime;
    }

    public Date getRobotEndTime() {
        return robotEndTime;
    }

    public void setRobotEndTime(Date robotEndTime) {
        this.robotEndTime = robotEndTime;
    }

    /**
     * cacheRedo reads null as 0, so a fresh change goes from 0 to 1, then 2, then 3. A call that
     * finds 3 (MAX_REDO_TIMES) drops the change, so a change is requeued at most three times.
     */
    public Integer getRedoTimes() {
        return redoTimes;
    }

    public void setRedoTimes(Integer redoTimes) {
        this.redoTimes = redoTimes;
    }
}
