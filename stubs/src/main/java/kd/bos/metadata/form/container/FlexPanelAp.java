// Stand-in for the host platform: the metadata of a flex panel holding other controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<Object> items = new ArrayList<>();
    private String justifyContent;

    /** The child controls (ControlAp), in order. */
    public List<Object> getItems() {
        return items;
    }

    public String getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    /** Adds "items", the descriptions of the child controls, and "justifycontent" when set. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (justifyContent != null) {
            control.put("justifycontent", justifyContent);
        }
        control.put("items", createControls(items));
        return control;
    }

    /** A Container whose items are the run-time controls of the child controls, recursively. */
    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        container.getItems().addAll(buildRuntimeControls(items));
        return container;
    }
}
