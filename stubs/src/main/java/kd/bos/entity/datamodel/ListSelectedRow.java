// Stand-in for the host platform: a selected row of a list.
package kd.bos.entity.datamodel;

/**
 * Keeps only the primary key and the row key, while the platform class also has getters such as
 * getEntryPrimaryKeyValue.
 */
public class ListSelectedRow implements java.io.Serializable {
    private final Object primaryKeyValue;
    private final Integer rowKey;

    public ListSelectedRow(Object primaryKeyValue, Integer rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Integer getRowKey() {
        return rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
