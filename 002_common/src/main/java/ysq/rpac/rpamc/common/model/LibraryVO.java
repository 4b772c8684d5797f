/*
 * Value object describing a library entry: its code, two URLs, size, version, description and a
 * user name, plus a field named proChange. It can be built in one step with the full constructor
 * or empty and then filled through setters.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

/**
 * Implements Serializable without declaring serialVersionUID, so the JVM derives one from the
 * class shape. Adding, removing or retyping fields changes that id and stops older serialized
 * instances from deserializing.
 */
public class LibraryVO implements Serializable {
    private String libCode;
    private String libUrl;
    private String proChange;
    /**
     * Boxed Integer, so the size may be null. Unboxing it to int while it is null throws
     * NullPointerException.
     */
    private Integer libSize;
    private String libVer;
    private String libKdUrl;
    private String libDesc;
    private String userName;

    /**
     * The arguments are positional and seven of them are Strings, so swapping two compiles without
     * error. Keep call sites in exactly this order.
     */
    public LibraryVO(String libCode, String libUrl, String proChange, Integer libSize, String libVer, String libKdUrl, String libDesc,String userName) {
        this.libCode = libCode;
        this.libUrl = libUrl;
        this.proChange = proChange;
        this.libSize = libSize;
        this.libVer = libVer;
        this.libKdUrl = libKdUrl;
        this.libDesc = libDesc;
        this.userName = userName;
    }

    public LibraryVO(){}

    public String getLibCode() {
        return libCode;
    }

    public void setLibCode(String libCode) {
        this.libCode = libCode;
    }

    public String getLibUrl() {
        return libUrl;
    }

    public void setLibUrl(String libUrl) {
        this.libUrl = libUrl;
    }

    public String getProChange() {
        return proChange;
    }

    public void setProChange(String proChange) {
        this.proChange = proChange;
    }

    public Integer getLibSize() {
        return libSize;
    }

    public void setLibSize(Integer libSize) {
        this.libSize = libSize;
    }

    public String getLibVer() {
        return libVer;
    }

    public void setLibVer(String libVer) {
        this.libVer = libVer;
    }

    public String getLibKdUrl() {
        return libKdUrl;
    }

    public void setLibKdUrl(String libKdUrl) {
        this.libKdUrl = libKdUrl;
    }

    public String getLibDesc() {
        return libDesc;
    }

    public void setLibDesc(String libDesc) {
        this.libDesc = libDesc;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
