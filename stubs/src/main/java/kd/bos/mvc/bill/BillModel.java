// Stand-in for the host platform: the data model of a bill form (an entity row by id).
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class BillModel extends FormDataModel {
    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }
}
