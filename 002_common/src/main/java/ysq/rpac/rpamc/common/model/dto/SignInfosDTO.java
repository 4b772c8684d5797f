/*
 * Mutable holder of string fields plus a signed flag, whose buildSource method turns a chosen
 * subset of those fields into one ordered text summary. Callers fill the fields through setters
 * and then call buildSource. Which fields appear in the summary depends on the isOpenSource value.
 */
package ysq.rpac.rpamc.common.model.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignInfosDTO {
    private String appType;
    private String devComCode;
    private String isOpenSource;
    private String procCode;
    private String procVer;
    private String proChange;
    private String fileSize;
    private String proAllContent;
    /**
     * Starts false and is only changed through setSigned; buildSource never reads it.
     */
    private boolean isSigned = false;
    private String proStudio;

    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean signed) {
        isSigned = signed;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getDevComCode() {
        return devComCode;
    }

    public void setDevComCode(String devComCode) {
        this.devComCode = devComCode;
    }

    public String getIsOpenSource() {
        return isOpenSource;
    }

    public void setIsOpenSource(String isOpenSource) {
        this.isOpenSource = isOpenSource;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getProChange() {
        return proChange;
    }

    public void setProChange(String proChange) {
        this.proChange = proChange;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getProAllContent() {
        return proAllContent;
    }

    public void setProAllContent(String proAllContent) {
        this.proAllContent = proAllContent;
    }

    public String getProStudio() {
        return proStudio;
    }

    public void setProStudio(String proStudio) {
        this.proStudio = proStudio;
    }

    /**
     * A LinkedHashMap keeps insertion order, so toString gives a stable text such as {AppType=x,
     * DevComCode=A1, AppSn=A1_P9, IsOpenSource=yes}; proAllContent, proStudio and the signed flag
     * are never included.
     */
    public String buildSource(){
        Map<String,String> sourceInfos=new LinkedHashMap<>();
        sourceInfos.put("AppType",this.appType);
        sourceInfos.put("DevComCode",this.devComCode);
        // Derived rather than stored: devComCode "A1" and procCode "P9" give "A1_P9", and a null
        // part is written as the text null.
        sourceInfos.put("AppSn",devComCode + "_" + procCode);
        sourceInfos.put("IsOpenSource",this.isOpenSource);
        // Case-sensitive exact match, so "No", "NO", null or any other value leaves out the three
        // fields below; procVer is written under the key ProVersion.
        if ("no".equals(this.isOpenSource)) {
            sourceInfos.put("FileSize", this.fileSize);
            sourceInfos.put("ProChange",this.proChange);
            sourceInfos.put("ProVersion",this.procVer);
        }
        return sourceInfos.toString();
    }
}
