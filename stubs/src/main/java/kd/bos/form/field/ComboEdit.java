// Stand-in for the host platform: the edit control of a combo field; keeps its choices.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        getState().put("comboItems", new ArrayList<>(items));
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> getComboItems() {
        return (List<ComboItem>) getState().getOrDefault("comboItems", new ArrayList<ComboItem>());
    }
}
