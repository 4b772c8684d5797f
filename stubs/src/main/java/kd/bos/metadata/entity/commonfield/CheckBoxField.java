// Stand-in for the host platform: the metadata of a check box field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class CheckBoxField extends Field {
    private int showStyle;

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("showstyle", showStyle);
        return editor;
    }
}
