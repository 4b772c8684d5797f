// Stand-in for the host platform: the four sides (top, right, bottom, left) of a style part.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Sides {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /** The sides that are set, for the control description. */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        putIfSet(map, "top", top);
        putIfSet(map, "right", right);
        putIfSet(map, "bottom", bottom);
        putIfSet(map, "left", left);
        return map;
    }

    private static void putIfSet(Map<String, Object> map, String side, String value) {
        if (value != null) {
            map.put(side, value);
        }
    }
}
