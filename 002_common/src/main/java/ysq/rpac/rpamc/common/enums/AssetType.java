/*
 * Lists the two asset variable types, each with the code stored in ysq_asset_type and a display
 * name.
 */
package ysq.rpac.rpamc.common.enums;

/**
 * 变量类型，即 ysq_asset_type 的取值
 */
public enum AssetType {
    PASSWORD("passwd", "密码"),
    TEXT("text", "文本");

    private String code;
    private String name;

    AssetType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
