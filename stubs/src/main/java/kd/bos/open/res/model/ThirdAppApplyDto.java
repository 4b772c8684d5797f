// Stand-in for the host platform: the registered resource-cloud client (kd.bos.open.res.model).
package kd.bos.open.res.model;

public class ThirdAppApplyDto {

    private String thirdcode;
    private String name;
    private String publickey;
    private String accesstoken;
    private String billstatus;
    private String fileserver;
    private String targetaccountid;
    private String phone;
    private String targeturl;
    private String tenantid;
    private String accountid;

    public String getThirdcode() {
        return thirdcode;
    }

    public void setThirdcode(String thirdcode) {
        this.thirdcode = thirdcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public String getFileserver() {
        return fileserver;
    }

    public void setFileserver(String fileserver) {
        this.fileserver = fileserver;
    }

    public String getTargetaccountid() {
        return targetaccountid;
    }

    public void setTargetaccountid(String targetaccountid) {
        this.targetaccountid = targetaccountid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTargeturl() {
        return targeturl;
    }

    public void setTargeturl(String targeturl) {
        this.targeturl = targeturl;
    }

    public String getTenantid() {
        return tenantid;
    }

    public void setTenantid(String tenantid) {
        this.tenantid = tenantid;
    }

    public String getAccountid() {
        return accountid;
    }

    public void setAccountid(String accountid) {
        this.accountid = accountid;
    }
}
