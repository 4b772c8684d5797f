// Stand-in for the host platform: the style of a control (margin, padding, border).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Margin margin;
    private Padding padding;
    private Border border;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    /** The parts that are set, for the control description. */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("margin", margin.toMap());
        }
        if (padding != null) {
            map.put("padding", padding.toMap());
        }
        if (border != null) {
            map.put("border", border.toMap());
        }
        return map;
    }
}
