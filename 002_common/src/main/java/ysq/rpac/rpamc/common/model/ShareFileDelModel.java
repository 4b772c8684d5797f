/*
 * Serializable request body that names a shared file to delete by upload type, file name and
 * optional job number.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 文件删除
 */
@ApiModel
public class ShareFileDelModel implements Serializable {


    @ApiParam(value = "上传方式， user个人/proc流程", required = true)
    private String upType;

    @ApiParam(value = "文件名", required = true)
    @NotNull
    private String fileName;

    @ApiParam(value = "任务编号")
    private String jobNo;

    public String getUpType() {
        return upType;
    }

    public void setUpType(String upType) {
        this.upType = upType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }
}
