// Stand-in for the host platform: the metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class DecimalField extends Field {
    private int scale;
    private int precision;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("scale", scale);
        editor.put("precision", precision);
        return editor;
    }
}
