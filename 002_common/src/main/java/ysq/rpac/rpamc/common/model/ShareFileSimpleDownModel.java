/*
 * Request body for downloading one shared file, chosen by upload type, file name, optional job
 * number and a latest-version flag.
 */
package ysq.rpac.rpamc.common.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 共享中心文件下载
 */
@ApiModel
public class ShareFileSimpleDownModel {

    @ApiParam(value = "上传方式， user个人/proc流程", required = true)
    private String upType;

    /**
     * According to its annotation, a name that includes an extension narrows the search to that
     * extension. This class only holds the string.
     */
    @ApiParam(value = "文件名,待后缀名会区分后缀搜索", required = true)
    private String fileName;

    @ApiParam(value = "任务编号")
    private String jobNo;

    /**
     * A String whose default of "yes", stated in the annotation, is not applied here. If it is
     * never set, the field stays null.
     */
    @ApiParam(value = "是否最新版本, 默认yes", required = true)
    private String isLaster;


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
    public String getIsLaster() {
        return isLaster;
    }

    public void setIsLaster(String isLaster) {
        this.isLaster = isLaster;
    }
    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }
}
