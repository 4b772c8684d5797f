// Stand-in for the host platform: the metadata of a button on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
    private LocaleString width;
    private LocaleString height;

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (width != null) {
            control.put("width", width.getLocaleValue());
        }
        if (height != null) {
            control.put("height", height.getLocaleValue());
        }
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Button button = new Button();
        button.setKey(getKey());
        return button;
    }
}
