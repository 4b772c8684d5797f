/*
 * A flat, serializable record of one queue item whose JSON is shown in a list column, so the
 * property names serve as the JSON keys and renaming a getter changes the output. It combines the
 * item's own data (number, queue, custom field, priority, status, deadline) with processing
 * context: job, robot, agent, process and organization, plus timestamps and counters. Every field
 * uses a wrapper type, so an unset value stays null instead of defaulting to zero. The no-argument
 * constructor and setters let mappers fill the record one field at a time.
 */
package ysq.rpac.rpamc.common.model.queueItems;

import java.io.Serializable;
import java.util.Date;

/**
 * 队列项(ysq_rpa_queues_items)在列表自定义列中显示的 JSON，键即属性名。
 */
public class QueueItemPo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Record id as a Long; null until it is set.
     */
    private Long id;
    /**
     * A second Long id, held separately from id so both can appear in the JSON.
     */
    private Long sourceId;
    /**
     * The item's content as unparsed text; this class never reads inside it, so whatever JSON was
     * stored comes back verbatim.
     */
    private String customField;
    private Date createTime;
    /**
     * Counters are Long, not long, so a missing count shows as null rather than zero.
     */
    private Long failTryTimes;
    private Long queueMaxItems;
    private String jobNo;
    /**
     * Times are Date objects, not preformatted text, so their JSON form depends on the
     * serializer's date settings. This differs from the fixed-pattern strings in KingRpaJobRes.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Priority as free text; the add request documents higher, high and middle, but nothing here
     * restricts the value.
     */
    private String priority;
    private String itemNo;
    private String queueName;
    private String robotNo;
    private String agentType;
    private String agentAlias;
    private Long runTimes;
    private String procCode;
    private String procName;
    /**
     * Deadline as Date here, while AddQueueItemVO receives it as text; converting between the two
     * forms happens outside this class.
     */
    private Date deadline;
    private Long orgId;
    /**
     * Status as a string rather than an enum, so any value the query and update requests allow,
     * such as pending, running, success or failed, fits without a type change.
     */
    private String status;

    public QueueItemPo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getCustomField() {
        return customField;
    }

    public void setCustomField(String customField) {
        this.customField = customField;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getFailTryTimes() {
        return failTryTimes;
    }

    public void setFailTryTimes(Long failTryTimes) {
        this.failTryTimes = failTryTimes;
    }

    public Long getQueueMaxItems() {
        return queueMaxItems;
    }

    public void setQueueMaxItems(Long queueMaxItems) {
        this.queueMaxItems = queueMaxItems;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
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

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getItemNo() {
        return itemNo;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getRobotNo() {
        return robotNo;
    }

    public void setRobotNo(String robotNo) {
        this.robotNo = robotNo;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public Long getRunTimes() {
        return runTimes;
    }

    public void setRunTimes(Long runTimes) {
        this.runTimes = runTimes;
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

    public Date getDeadline() {
        return deadline;
    }

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
