// Stand-in for the host platform: one choice of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements java.io.Serializable {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + ":" + caption;
    }
}
