// Stand-in for the host platform: a container of controls; keeps controls added or removed at
// run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }

    public void deleteControls(String... keys) {
        List<String> gone = Arrays.asList(keys);
        addedControls.removeIf(c -> gone.contains(String.valueOf(c.get("key"))));
        items.removeIf(c -> gone.contains(c.getKey()));
    }
}
