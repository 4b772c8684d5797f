/*
 * Request body for writing back the outcome of one queue item, addressed by queue name plus item
 * number, with the new status required. result carries the outcome text, and its annotation makes
 * it mandatory when the status is failed. customField may replace the item's stored content. The
 * class only holds these values, so the conditional rule and the status check are applied where
 * the request is handled.
 */
package ysq.rpac.rpamc.common.model.queueItems;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 回写数据项的处理结果。
 */
@ApiModel
public class UpdateQueueItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "队列名", required = true)
    private String queueName;

    @ApiParam(value = "数据项编号", required = true)
    private String itemNo;

    /**
     * Pending is allowed as well as success and failed, so an update can return an item to the
     * waiting state instead of only closing it.
     */
    @ApiParam(value = "状态 success/failed/pending", required = true)
    private String status;

    /**
     * Required only for the failed status, so a success update may leave it null.
     */
    @ApiParam(value = "处理结果，失败时为失败原因(必填)")
    private String result;

    /**
     * Raw JSON object text; null means no replacement content was sent.
     */
    @ApiParam(value = "新的数据项内容，JSON对象")
    private String customField;

    @ApiParam(value = "任务编号")
    private String jobNo;

    @ApiParam(value = "流程编码")
    private String procCode;

    public UpdateQueueItemVO() {
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getItemNo() {
        return itemNo;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getCustomField() {
        return customField;
    }

    public void setCustomField(String customField) {
        this.customField = customField;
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
