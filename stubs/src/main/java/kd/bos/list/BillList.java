// Stand-in for the host platform: the grid of a list; keeps the selected rows and the filter it
// was queried with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<QFilter> queryFilters = new ArrayList<>();
    private List<QFilter> clientFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public FilterParameter getQueryFilterParameter() {
        return new FilterParameter(queryFilters);
    }

    public FilterParameter getClientQueryFilterParameter() {
        return new FilterParameter(clientFilters);
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    /** Records the filter of the last query (called by the host). */
    public void setQueryFilters(List<QFilter> clientFilters, List<QFilter> queryFilters, QFilter mainOrgQFilter) {
        this.clientFilters = new ArrayList<>(clientFilters);
        this.queryFilters = new ArrayList<>(queryFilters);
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void refresh() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }
}
