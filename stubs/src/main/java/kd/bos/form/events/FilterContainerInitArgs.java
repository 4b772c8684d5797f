// Stand-in for the host platform: the filter fields of a list, before they are shown.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        for (FilterColumn c : fastFilterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }
}
