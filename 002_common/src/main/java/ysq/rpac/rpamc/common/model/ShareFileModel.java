/*
 * Serializable request body for uploading a file to the share center. It carries the file's URL,
 * name, size, description, tags, upload type, job and robot numbers, and an overwrite flag. Only
 * upType and isOverwrite carry @NotNull, so Bean Validation checks just those two for null. url,
 * fileName and fileSize are marked required only in @ApiParam.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 文件上传
 */
@ApiModel
public class ShareFileModel implements Serializable {


    @ApiParam(value = "上传方式， user个人/proc流程",required = true)
    private @NotNull String upType;

    @ApiParam(value = "文件描述")
    private String fileDesc;

    @ApiParam(value = "任务编号")
    private String jobNo;

    /**
     * A String, not a boolean, and this class does not fix which values mean overwrite.
     */
    @ApiParam(value = "是否覆盖",required = true)
    private @NotNull String isOverwrite;

    @ApiParam(value = "机器人编号")
    private String agentNo;

    /**
     * Holds only the file's location; the file's bytes are not part of this model.
     */
    @ApiParam(value = "文件url",required = true)
    private String url;

    @ApiParam(value = "文件名",required = true)
    private String fileName;

    /**
     * Boxed Long, so a missing size stays null, and unboxing it to long then throws
     * NullPointerException.
     */
    @ApiParam(value = "文件大小",required = true)
    private Long fileSize;


    @ApiParam(value = "标签")
    private String fileTag;

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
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

    public String getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getIsOverwrite() {
        return isOverwrite;
    }

    public void setIsOverwrite(String isOverwrite) {
        this.isOverwrite = isOverwrite;
    }

    public String getAgentNo() {
        return agentNo;
    }

    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }


}
