/*
 * Carries one version of an application as four text fields with plain accessors, no validation
 * and no link back to its parent; the update date stays text and is never parsed.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

/**
 * 应用中心应用的一个版本(AppCenterVO.ysqAppCenterVerList 的元素)。
 */
public class AppCenterVerVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ysqAppVerCode;
    private String ysqAppUpdateDate;
    private String ysqAppUpdateContent;
    /**
     * Stored exactly as given; nothing checks its form.
     */
    private String ysqAppLink;

    public AppCenterVerVO() {
    }

    public String getYsqAppVerCode() {
        return ysqAppVerCode;
    }

    public void setYsqAppVerCode(String ysqAppVerCode) {
        this.ysqAppVerCode = ysqAppVerCode;
    }

    public String getYsqAppUpdateDate() {
        return ysqAppUpdateDate;
    }

    public void setYsqAppUpdateDate(String ysqAppUpdateDate) {
        this.ysqAppUpdateDate = ysqAppUpdateDate;
    }

    public String getYsqAppUpdateContent() {
        return ysqAppUpdateContent;
    }

    public void setYsqAppUpdateContent(String ysqAppUpdateContent) {
        this.ysqAppUpdateContent = ysqAppUpdateContent;
    }

    public String getYsqAppLink() {
        return ysqAppLink;
    }

    public void setYsqAppLink(String ysqAppLink) {
        this.ysqAppLink = ysqAppLink;
    }
}
