// Stand-in for the host platform: the metadata of a label on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private String backColor;
    private String foreColor;
    private Integer fontSize;
    private LocaleString height;
    private String labelStyle;
    private String radius;

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The font size, null when not set. */
    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public String getLabelStyle() {
        return labelStyle;
    }

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (backColor != null) {
            control.put("backcolor", backColor);
        }
        if (foreColor != null) {
            control.put("forecolor", foreColor);
        }
        if (fontSize != null) {
            control.put("fontsize", fontSize);
        }
        if (height != null) {
            control.put("height", height.getLocaleValue());
        }
        if (labelStyle != null) {
            control.put("labelstyle", labelStyle);
        }
        if (radius != null) {
            control.put("radius", radius);
        }
        return control;
    }

    /** A Label showing the name. */
    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        if (getName() != null) {
            label.setText(getName().getLocaleValue());
        }
        return label;
    }
}
