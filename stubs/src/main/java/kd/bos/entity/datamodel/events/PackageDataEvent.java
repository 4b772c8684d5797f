// Stand-in for the host platform: one list cell about to be shown; a plug-in may format it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final int rowIndex;
    private Object formatValue;
    private boolean formatted;

    public PackageDataEvent(Object column, DynamicObject rowData, int rowIndex, Object value) {
        super(column);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = value;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatted = true;
    }

    public boolean isFormatted() {
        return formatted;
    }
}
