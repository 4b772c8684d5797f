/*
 * Request body for downloading shared files, filtered by name, tags, upload type and optional job
 * number. Each field carries an @ApiParam description, and only upType is flagged required there.
 * No validation annotation is present, so this class enforces nothing itself.
 */
package ysq.rpac.rpamc.common.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 共享中心文件下载
 */
@ApiModel
public class ShareFileBatchDownModel {

    @ApiParam(value = "文件名")
    private String fileName;
    /**
     * A single comma-separated String such as "a,b,c". The five-tag limit stated in the annotation
     * is not checked anywhere in this class.
     */
    @ApiParam(value = "文件标签，逗号分隔，最多5个")
    private String fileTag;
    @ApiParam(value = "上传方式， user个人/proc流程", required = true)
    private String upType;
    @ApiParam(value = "任务编号")
    private String jobNo;

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUpType() {
        return upType;
    }

    public void setUpType(String upType) {
        this.upType = upType;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }
}
