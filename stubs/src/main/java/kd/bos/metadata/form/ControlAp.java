// Stand-in for the host platform: the metadata of a control on a form; keeps what is set on it.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private Style style;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * The control as the client gets it: "key", "type" (the class name in lower case, e.g.
     * "labelap"), and "id", "name", "parentid", "style" when set; subclasses add their own.
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", getClass().getSimpleName().toLowerCase());
        if (id != null) {
            control.put("id", id);
        }
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        if (parentId != null) {
            control.put("parentid", parentId);
        }
        if (style != null) {
            control.put("style", style.toMap());
        }
        return control;
    }

    /** The run-time control for this metadata. */
    public abstract Control buildRuntimeControl();

    /** The descriptions of child controls (each item is a ControlAp). */
    protected static List<Map<String, Object>> createControls(List<Object> items) {
        List<Map<String, Object>> controls = new ArrayList<>();
        for (Object item : items) {
            controls.add(((ControlAp) item).createControl());
        }
        return controls;
    }

    /** The run-time controls of child controls (each item is a ControlAp). */
    protected static List<Control> buildRuntimeControls(List<Object> items) {
        List<Control> controls = new ArrayList<>();
        for (Object item : items) {
            controls.add(((ControlAp) item).buildRuntimeControl());
        }
        return controls;
    }
}
