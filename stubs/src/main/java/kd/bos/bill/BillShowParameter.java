// Stand-in for the host platform: what a bill form is opened with (its row id).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }

    public void setOpenStyle(OpenStyle style) {
        getOpenStyle().setShowType(style.getShowType());
    }
}
