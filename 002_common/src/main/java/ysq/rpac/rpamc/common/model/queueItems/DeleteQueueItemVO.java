/*
 * Request body for the open API that deletes items from one named queue, choosing them by item
 * number. jobNo and procCode are optional context. The bean does no validation of its own; it only
 * stores what the request binds.
 */
package ysq.rpac.rpamc.common.model.queueItems;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 删除数据项。
 */
@ApiModel
public class DeleteQueueItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "队列名", required = true)
    private String queueName;

    /**
     * The setter stores the given list reference and the getter returns that same reference. Later
     * changes to the caller's list are therefore visible here. A null or empty list is kept as it
     * is.
     */
    @ApiParam(value = "数据项编号列表", required = true)
    private List<String> itemNos;

    @ApiParam(value = "任务编号")
    private String jobNo;

    @ApiParam(value = "流程编码")
    private String procCode;

    public DeleteQueueItemVO() {
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public List<String> getItemNos() {
        return itemNos;
    }

    public void setItemNos(List<String> itemNos) {
        this.itemNos = itemNos;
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
