// Stand-in for the host platform: the metadata of an entry grid on a form.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {
    private final List<Object> items = new ArrayList<>();

    /** The columns (EntryFieldAp). */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", createControls(items));
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        return grid;
    }
}
