// Stand-in for the host platform: a control on a form; keeps what plug-ins set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final List<Object> listeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** What plug-ins set on the control (text, url, items...), for the host and tests. */
    public Map<String, Object> getState() {
        return state;
    }

    /** The listeners registered on the control (used by the host to pass events on). */
    public List<Object> getListeners() {
        return listeners;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public void setVisible(boolean visible) {
        state.put("visible", visible);
    }

    public void setEnable(boolean enable) {
        state.put("enable", enable);
    }
}
