/*
 * Holds one application-center entry as a serializable bean of text fields, a BigDecimal price and
 * a nested list of AppCenterVerVO versions, with a no-argument constructor and a plain getter and
 * setter per field. No method validates, parses or derives anything: the dates stay text in the
 * format the class comment gives, and the version list is kept by reference.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 应用中心的应用，JSON 键即属性名；日期为 "yyyy-MM-dd HH:mm:ss" 文本。
 */
public class AppCenterVO implements Serializable {

    /**
     * Fixed at 1 so a stream written before a compatible change still reads; adding fields is
     * tolerated by Java serialization, changing a field's type is not.
     */
    private static final long serialVersionUID = 1L;

    private String ysqAppName;
    private String ysqDevComCode;
    private String ysqDevComName;
    /**
     * Both dates are kept as text and never parsed; in the fixed-width, zero-padded format of the
     * class comment, comparing two values with String.compareTo gives the same order as comparing
     * the times, but nothing here checks that a value follows that format.
     */
    private String ysqLaunchDate;
    private String ysqUpdateDate;
    /**
     * Nothing ties ysqLastVersion to the ysqAppVerCode of any entry in ysqAppCenterVerList;
     * keeping them consistent falls to whoever fills the object.
     */
    private String ysqLastVersion;
    /**
     * Compare prices with compareTo, not equals: BigDecimal.equals counts scale, so 1.0 and 1.00
     * are unequal by equals while compareTo returns 0. Null means no price was set.
     */
    private BigDecimal ysqAppPrice;
    private String ysqAppOpenSource;
    private String ysqAppSpecial;
    private String ysqAppExplain;
    private String ysqAppLabel;
    private String ysqAppInvolveSys;
    private String ysqAppUseHelper;
    private String ysqProcCode;
    private String ysqAppProductType;
    private String ysqAppPermitCode;
    private String ysqAppReserve;
    private String ysqAppGroupNumber;
    /**
     * Serializing this object also serializes each element, which works because AppCenterVerVO is
     * Serializable, provided the List implementation is too, as ArrayList is.
     */
    private List<AppCenterVerVO> ysqAppCenterVerList;

    public AppCenterVO() {
    }

    public String getYsqAppName() {
        return ysqAppName;
    }

    public void setYsqAppName(String ysqAppName) {
        this.ysqAppName = ysqAppName;
    }

    public String getYsqDevComCode() {
        return ysqDevComCode;
    }

    public void setYsqDevComCode(String ysqDevComCode) {
        this.ysqDevComCode = ysqDevComCode;
    }

    public String getYsqDevComName() {
        return ysqDevComName;
    }

    public void setYsqDevComName(String ysqDevComName) {
        this.ysqDevComName = ysqDevComName;
    }

    public String getYsqLaunchDate() {
        return ysqLaunchDate;
    }

    public void setYsqLaunchDate(String ysqLaunchDate) {
        this.ysqLaunchDate = ysqLaunchDate;
    }

    public String getYsqUpdateDate() {
        return ysqUpdateDate;
    }

    public void setYsqUpdateDate(String ysqUpdateDate) {
        this.ysqUpdateDate = ysqUpdateDate;
    }

    public String getYsqLastVersion() {
        return ysqLastVersion;
    }

    public void setYsqLastVersion(String ysqLastVersion) {
        this.ysqLastVersion = ysqLastVersion;
    }

    public BigDecimal getYsqAppPrice() {
        return ysqAppPrice;
    }

    public void setYsqAppPrice(BigDecimal ysqAppPrice) {
        this.ysqAppPrice = ysqAppPrice;
    }

    public String getYsqAppOpenSource() {
        return ysqAppOpenSource;
    }

    public void setYsqAppOpenSource(String ysqAppOpenSource) {
        this.ysqAppOpenSource = ysqAppOpenSource;
    }

    public String getYsqAppSpecial() {
        return ysqAppSpecial;
    }

    public void setYsqAppSpecial(String ysqAppSpecial) {
        this.ysqAppSpecial = ysqAppSpecial;
    }

    public String getYsqAppExplain() {
        return ysqAppExplain;
    }

    public void setYsqAppExplain(String ysqAppExplain) {
        this.ysqAppExplain = ysqAppExplain;
    }

    public String getYsqAppLabel() {
        return ysqAppLabel;
    }

    public void setYsqAppLabel(String ysqAppLabel) {
        this.ysqAppLabel = ysqAppLabel;
    }

    public String getYsqAppInvolveSys() {
        return ysqAppInvolveSys;
    }

    public void setYsqAppInvolveSys(String ysqAppInvolveSys) {
        this.ysqAppInvolveSys = ysqAppInvolveSys;
    }

    public String getYsqAppUseHelper() {
        return ysqAppUseHelper;
    }

    public void setYsqAppUseHelper(String ysqAppUseHelper) {
        this.ysqAppUseHelper = ysqAppUseHelper;
    }

    public String getYsqProcCode() {
        return ysqProcCode;
    }

    public void setYsqProcCode(String ysqProcCode) {
        this.ysqProcCode = ysqProcCode;
    }

    public String getYsqAppProductType() {
        return ysqAppProductType;
    }

    public void setYsqAppProductType(String ysqAppProductType) {
        this.ysqAppProductType = ysqAppProductType;
    }

    public String getYsqAppPermitCode() {
        return ysqAppPermitCode;
    }

    public void setYsqAppPermitCode(String ysqAppPermitCode) {
        this.ysqAppPermitCode = ysqAppPermitCode;
    }

    public String getYsqAppReserve() {
        return ysqAppReserve;
    }

    public void setYsqAppReserve(String ysqAppReserve) {
        this.ysqAppReserve = ysqAppReserve;
    }

    public String getYsqAppGroupNumber() {
        return ysqAppGroupNumber;
    }

    public void setYsqAppGroupNumber(String ysqAppGroupNumber) {
        this.ysqAppGroupNumber = ysqAppGroupNumber;
    }

    public List<AppCenterVerVO> getYsqAppCenterVerList() {
        // Returns the stored list itself, or null when none was set; changes made through the
        // returned list show up in this object.
        return ysqAppCenterVerList;
    }

    public void setYsqAppCenterVerList(List<AppCenterVerVO> ysqAppCenterVerList) {
        // Keeps the caller's list without copying, so later changes the caller makes to that list
        // are visible here.
        this.ysqAppCenterVerList = ysqAppCenterVerList;
    }
}
