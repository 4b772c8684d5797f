// Stand-in for the host platform: a row context for formula evaluation in validators.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataModel {
    private final String entityKey;
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, Object subEntityType) {
        this.entityKey = entityKey;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    public Object getValue(String key) {
        return rowContext == null ? null : rowContext.get(key);
    }
}
