/*
 * Request body for the open API that adds queue items; each field is described to the API model
 * through @ApiParam. Only queueName and items are marked required. Priority, deadline, jobNo and
 * procCode are optional strings, and this class neither parses nor validates any of them.
 */
package ysq.rpac.rpamc.common.model.queueItems;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 新增数据项。items 是一个 JSON 对象(一个数据项)或 JSON 对象数组(每个对象一个数据项)，
 * 每个对象原样存为该数据项的自定义字段。
 */
@ApiModel
public class AddQueueItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "队列名", required = true)
    private String queueName;

    /**
     * Kept as raw JSON text, so one object and an array of objects fit the same field; for
     * example, an array of three objects stands for three items.
     */
    @ApiParam(value = "数据项内容，JSON对象或JSON对象数组", required = true)
    private String items;

    /**
     * Left null when omitted, because the middle default named in the annotation is not applied
     * inside this class.
     */
    @ApiParam(value = "优先级 higher/high/middle，默认middle")
    private String priority;

    /**
     * Held as text rather than Date, so binding does no format check and a value in another
     * pattern passes through unchanged.
     */
    @ApiParam(value = "截止时间 yyyy-MM-dd HH:mm:ss")
    private String deadline;

    @ApiParam(value = "任务编号")
    private String jobNo;

    @ApiParam(value = "流程编码")
    private String procCode;

    public AddQueueItemVO() {
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }
}
