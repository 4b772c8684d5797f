// Stand-in for the host platform: the export operation of a list.
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ExportList extends FormOperate {
    public ExportList(String operateKey) {
        super(operateKey);
    }
}
