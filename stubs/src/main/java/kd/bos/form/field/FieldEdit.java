// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private Object property;

    public Object getProperty() {
        return property;
    }

    public void setProperty(Object property) {
        this.property = property;
    }

    public void setMustInput(boolean mustInput) {
        getState().put("mustInput", mustInput);
    }
}
