// Stand-in for the host platform: the metadata of a field control on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;
    private String backColor;
    private boolean fireUpdEvt;
    private String visible;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The states in which the control shows; null when not set, blank for none. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.createEditor());
        }
        if (backColor != null) {
            control.put("backcolor", backColor);
        }
        control.put("fireupdevt", fireUpdEvt);
        if (visible != null) {
            control.put("visible", visible);
        }
        return control;
    }

    /** A TextEdit for a text field, a ComboEdit for a combo field, otherwise a FieldEdit. */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit;
        if (field instanceof TextField) {
            edit = new TextEdit();
        } else if (field instanceof ComboField) {
            edit = new ComboEdit();
        } else {
            edit = new FieldEdit();
        }
        edit.setKey(getKey());
        if (field != null && field.isMustInput()) {
            edit.setMustInput(true);
        }
        if (visible != null && visible.trim().isEmpty()) {
            edit.setVisible(false);
        }
        return edit;
    }
}
