/*
 * Carries one variable as seven text fields with plain accessors; the value, type and flags are
 * all kept as strings, and nothing here converts or checks them.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

/**
 * 变量(资产)，返回给机器人的变量信息。isClientEdit/isPythonExpr 为 "yes"/"no"。
 */
public class AssetVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String assetName;
    /**
     * Always a String, whatever assetType says; reading it according to its type is left to the
     * code that receives this object.
     */
    private String assetValue;
    private String assetType;
    /**
     * Test as text, not as a boolean: Boolean.parseBoolean("yes") is false, so use
     * "yes".equals(value), which also treats an unset null flag as not yes.
     */
    private String isClientEdit;
    private String isPythonExpr;
    private String jobNo;
    private String procCode;

    public AssetVO() {
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getAssetValue() {
        return assetValue;
    }

    public void setAssetValue(String assetValue) {
        this.assetValue = assetValue;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getIsClientEdit() {
        return isClientEdit;
    }

    public void setIsClientEdit(String isClientEdit) {
        this.isClientEdit = isClientEdit;
    }

    public String getIsPythonExpr() {
        return isPythonExpr;
    }

    public void setIsPythonExpr(String isPythonExpr) {
        this.isPythonExpr = isPythonExpr;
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
