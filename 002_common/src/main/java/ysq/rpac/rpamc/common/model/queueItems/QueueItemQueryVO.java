/*
 * A filter for listing one queue's items through the open API. queueName is marked required.
 * itemNo and status narrow the result, and page and size pick one slice of it. All values are
 * stored unchecked.
 */
package ysq.rpac.rpamc.common.model.queueItems;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 数据项查询条件。page 从 1 开始，size 为每页条数。
 */
@ApiModel
public class QueueItemQueryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "队列名", required = true)
    private String queueName;

    @ApiParam(value = "数据项编号")
    private String itemNo;

    /**
     * Free text; the documented values are pending, running, success and failed, and null leaves
     * status unfiltered.
     */
    @ApiParam(value = "状态 pending/running/success/failed")
    private String status;

    /**
     * A boxed Integer, so an omitted page stays null and can be told apart from zero. Because
     * pages start at 1, page 3 with size 20 covers rows 41 to 60.
     */
    @ApiParam(value = "页码，从1开始")
    private Integer page;

    /**
     * Also nullable; no default page size is applied in this class.
     */
    @ApiParam(value = "每页条数")
    private Integer size;

    public QueueItemQueryVO() {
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

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
