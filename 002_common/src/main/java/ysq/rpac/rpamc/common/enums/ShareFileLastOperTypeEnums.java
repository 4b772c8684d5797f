package ysq.rpac.rpamc.common.enums;

/**
 * webCreate 网页上传
 * webCover 网页上传覆盖
 * webModDesc 网页修改描述
 * webDel 网页删除
 * webCopy 网页复制
 *
 * robCreate 客户端上传
 * robCover  客户端上传覆盖
 * robModDesc    客户端修改描述
 * robDel  客户端删除
 *
 * thirdCreate   第三方公共上传
 * thirdCover    第三方公共上传覆盖
 * thirdModDesc  第三方公共修改描述
 * thirdDel  第三方公共删除
 *
 *
 * forward转发
 *
 */
public enum ShareFileLastOperTypeEnums {
    /**
     * Each value is the string stored as the last operation type. The desc repeats the value for
     * every constant.
     */
    WEB_CREATE("webCreate","webCreate"),
    WEB_COVER("webCover","webCover"),
    WEB_MODDESC("webModDesc","webModDesc"),
    WEB_DEL("webDel","webDel"),
    WEB_COPY("webCopy","webCopy"),

    ROB_CREATE("robCreate","robCreate"),
    ROB_COVER("robCover","robCover"),
    ROB_MODDESC("robModDesc","robModDesc"),
    ROB_DEL("robDel","robDel"),

    THIRD_CREATE("thirdCreate","thirdCreate"),
    THIRD_COVER("thirdCover","thirdCover"),
    THIRD_MODDESC("thirdModDesc","thirdModDesc"),
    THIRD_DEL("thirdDel","thirdDel"),

    /**
     * FORWARD has no web, rob or third prefix, so it is the only operation not tied to a source.
     */
    FORWARD("forward","forward"),

    /**
     * Download types are listed after the others and are missing from the summary above.
     */
    ROB_DOWNLOAD("robDownload","robDownload"),
    WEB_DOWNLOAD("webDownload","webDownload"),
    THIRD_DOWNLOAD("thirdDownload","thirdDownload");




    private String value;
    private String desc;

    ShareFileLastOperTypeEnums(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }


    public String getDesc() {
        return desc;
    }


}
