// Stand-in for the host platform: a text in several languages (only one is kept).
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public void setLocaleValue_zh_CN(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
