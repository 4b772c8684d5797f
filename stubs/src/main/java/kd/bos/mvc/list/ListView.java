// Stand-in for the host platform: a list at run time. It runs its list plug-ins (named in the
// metadata as "list.<entity>.plugins") through the list life cycle: filter fields, columns,
// filter, data provider, and the packaging of each shown cell; it keeps the shown rows and the
// selection, and runs the operations of its toolbar on the selected rows.
package kd.bos.mvc.list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import host.EntityStore;
import host.Metadata;
import host.Operations;
import host.Values;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final String entity;
    private final FilterContainerInitArgs filterArgs = new FilterContainerInitArgs();
    private final List<String> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final Map<String, List<Object>> userFilters = new LinkedHashMap<>();
    private final List<QFilter> searches = new ArrayList<>();
    private ListSelectedRow focusRow;
    private int dataCount;

    public ListView(ListShowParameter param, IFormView parentView) {
        super(param, parentView);
        this.entity = param.getBillFormId();
    }

    @Override
    protected String metaPrefix() {
        return "list." + entity;
    }

    @Override
    public String getEntityName() {
        return entity;
    }

    /** A list answers with the entity it lists. */
    @Override
    public Object getFormId() {
        return entity;
    }

    @Override
    protected void refreshData() {
        refresh();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    /** Opens the list: filter fields, columns, first data load. */
    @Override
    public ListView open() {
        createPlugins();
        plugins.forEach(p -> p.preOpenForm(new kd.bos.form.events.PreOpenFormEventArgs(param)));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        for (String f : Metadata.list("list." + entity + ".filters")) {
            filterArgs.getCommonFilterColumns().add(new CommonFilterColumn(f));
        }
        for (String f : Metadata.list("list." + entity + ".fastfilters")) {
            filterArgs.getFastFilterColumns().add(new FilterColumn(f));
        }
        listPlugins().forEach(p -> p.filterContainerInit(filterArgs));
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs();
        for (String c : Metadata.list("list." + entity + ".columns")) {
            colArgs.getListColumns().add(new Column(c));
        }
        listPlugins().forEach(p -> p.beforeCreateListColumns(colArgs));
        for (IListColumn c : colArgs.getListColumns()) {
            columns.add(c.getListFieldKey());
        }
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        return this;
    }

    private static final class Column implements IListColumn {
        private final String key;

        Column(String key) {
            this.key = key;
        }

        @Override
        public String getListFieldKey() {
            return key;
        }
    }

    public FilterContainerInitArgs getFilterArgs() {
        return filterArgs;
    }

    public List<String> getColumns() {
        return columns;
    }

    /** The user picks values in a filter field (replacing its defaults) and the list reloads. */
    public void filter(String fieldName, Object... values) {
        userFilters.put(fieldName, List.of(values));
        refresh();
    }

    /** The user types text into a text filter field (a "like" on it) and the list reloads. */
    public void search(String fieldName, String text) {
        searches.add(new QFilter(fieldName, "like", "%" + text + "%"));
        refresh();
    }

    /** The user types into the list's quick search box (e.g. "#tag1,tag2") and the list reloads. */
    public void quickSearch(String text) {
        searches.add(new QFilter("1", "=", text));
        refresh();
    }

    /** The filters the filter fields stand for (their default values or the user's choice). */
    private List<QFilter> fieldFilters() {
        List<QFilter> out = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        List<FilterColumn> all = new ArrayList<>(filterArgs.getCommonFilterColumns());
        all.addAll(filterArgs.getFastFilterColumns());
        for (FilterColumn c : all) {
            List<Object> values = userFilters.containsKey(c.getFieldName()) ? userFilters.get(c.getFieldName()) : c.getDefaultValues();
            if (done.add(c.getFieldName())) {
                QFilter f = columnFilter(c.getFieldName(), values);
                if (f != null) {
                    out.add(f);
                }
            }
        }
        for (Map.Entry<String, List<Object>> e : userFilters.entrySet()) {
            if (done.add(e.getKey())) {
                QFilter f = columnFilter(e.getKey(), e.getValue());
                if (f != null) {
                    out.add(f);
                }
            }
        }
        out.addAll(searches);
        return out;
    }

    /** Date fields take a preset (today 13, this week 10, this month 63) or a from/to pair. */
    private QFilter columnFilter(String field, List<Object> given) {
        List<Object> values = new ArrayList<>();
        if (given != null) {
            given.stream().filter(v -> v != null && !"".equals(String.valueOf(v).trim())).forEach(values::add);
        }
        if (values.isEmpty()) {
            return null;
        }
        boolean dateField = Metadata.list("list." + entity + ".datefilters").contains(field);
        if (dateField) {
            Date[] range = dateRange(values);
            return range == null ? null : new QFilter(field, ">=", range[0]).and(new QFilter(field, "<", range[1]));
        }
        String property = field;
        if ((field.endsWith(".number") || field.endsWith(".name")) && values.stream().allMatch(v -> String.valueOf(v).matches("\\d+"))) {
            property = field.substring(0, field.lastIndexOf('.'));
        }
        return values.size() == 1 ? new QFilter(property, "=", values.get(0)) : new QFilter(property, "in", new ArrayList<>(values));
    }

    private static Date[] dateRange(List<Object> values) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        if (values.size() >= 2) {
            to.setTime(Values.toDate(values.get(1)));
            to.add(Calendar.SECOND, 1);
            return new Date[]{Values.toDate(values.get(0)), to.getTime()};
        }
        String preset = String.valueOf(values.get(0));
        if ("13".equals(preset)) {
            to.add(Calendar.DATE, 1);
        } else if ("10".equals(preset)) {
            from.setFirstDayOfWeek(Calendar.MONDAY);
            from.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            to.setTime(from.getTime());
            to.add(Calendar.DATE, 7);
        } else if ("63".equals(preset)) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            to.setTime(from.getTime());
            to.add(Calendar.MONTH, 1);
        } else {
            return null;
        }
        return new Date[]{from.getTime(), to.getTime()};
    }

    /** Queries the list again through setFilter, the data provider and the cell packaging. */
    @Override
    public void refresh() {
        List<QFilter> clientFilters = fieldFilters();
        SetFilterEvent filterEvent = new SetFilterEvent(new ArrayList<>(clientFilters), null);
        listPlugins().forEach(p -> p.setFilter(filterEvent));
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        if (filterEvent.getMainOrgQFilter() != null) {
            filters.add(filterEvent.getMainOrgQFilter());
        }
        filters.removeIf(java.util.Objects::isNull);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(entity, queryFields(), filters, orderBy());
        billList().setQueryFilters(clientFilters, filters, filterEvent.getMainOrgQFilter());
        // one page that holds every row (a plug-in's own provider pages with start and limit)
        rows = provider.getData(0, Integer.MAX_VALUE);
        dataCount = provider.getQueryResult().getCollection() == null ? rows.size() : provider.getQueryResult().getDataCount();
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        listPlugins().forEach(p -> p.beforePackageData(before));
        cells.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String col : columns) {
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(col), row, i, row.get(col));
                listPlugins().forEach(p -> p.packageData(e));
                shown.put(col, e.getFormatValue());
            }
            cells.add(shown);
        }
    }

    private String queryFields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.addAll(columns);
        fields.addAll(Metadata.list("list." + entity + ".fields"));
        return String.join(",", fields);
    }

    private String orderBy() {
        String order = Metadata.get("list." + entity + ".order");
        return order == null ? "id asc" : order;
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    // ------------------------------------------------------------------ what the list shows

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The shown cells (column key to the value after packaging), row by row. */
    public List<Map<String, Object>> getCells() {
        return cells;
    }

    public int getDataCount() {
        return dataCount;
    }

    /** The ids of the shown rows. */
    public List<Long> getRowIds() {
        List<Long> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    // ------------------------------------------------------------------ the user's actions

    /** The user ticks rows by id (rows not shown keep their id as key). */
    public ListView select(Object... pks) {
        ListSelectedRowCollection selected = billList().getSelectedRows();
        selected.clear();
        List<Long> ids = getRowIds();
        for (Object pk : pks) {
            long id = Values.toLong(pk);
            selected.add(new ListSelectedRow(id, ids.indexOf(id)));
        }
        return this;
    }

    /** The user ticks rows by their place in the list (rows without an id, such as grouped rows). */
    public ListView selectRows(int... rowIndexes) {
        ListSelectedRowCollection selected = billList().getSelectedRows();
        selected.clear();
        for (int i : rowIndexes) {
            selected.add(rowAt(i));
        }
        return this;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    private ListSelectedRow rowAt(int rowIndex) {
        return new ListSelectedRow(rows.get(rowIndex).getLong("id"), rowIndex);
    }

    /** The user clicks a hyperlink cell; unless a plug-in cancels it, the row's bill opens. */
    public void clickHyperlink(String fieldName, int rowIndex) {
        ListSelectedRow row = rowAt(rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList(), fieldName, rowIndex, row));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(row.getPrimaryKeyValue());
        }
    }

    /** The user clicks a row (the list plug-ins decide what it opens). */
    public void clickRow(int rowIndex) {
        ListSelectedRow row = rowAt(rowIndex);
        ListRowClickEvent e = new ListRowClickEvent(billList(), row);
        listPlugins().forEach(p -> p.listRowClick(e));
    }

    /** Opens the entity's bill on a row (a new one for a null pk) with the list as its parent. */
    private FormView showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(entity);
        bill.setPkId(pk);
        showForm(bill);
        return lastShownForm();
    }

    /** The user clicks the list's "new" button: a new bill of the entity opens with the list as its parent. */
    public FormView addNew() {
        return showBill(null);
    }

    /** The user clicks an operation column of a row. */
    public void clickOperationColumn(String operationKey, int rowIndex) {
        focusRow = rowAt(rowIndex);
        select(focusRow.getPrimaryKeyValue());
        invokeOperation(operationKey);
        focusRow = null;
    }

    /** Runs an operation on the selected rows, then reloads the list. */
    @Override
    public void invokeOperation(String operationKey) {
        if ("refresh".equals(operationKey) || "close".equals(operationKey)) {
            super.invokeOperation(operationKey);
            return;
        }
        OperationResult result = Operations.executeByIds(entity, operationKey, getSelectedRows().getPrimaryKeyValues(), OperateOption.create());
        Object source = "none".equals(Operations.action(entity, operationKey)) ? new Donothing(operationKey, focusRow) : new FormOperate(operationKey);
        afterOperation(operationKey, result, source);
        refresh();
    }

    /** Exports the list to a workbook (one sheet, a caption row, then the rows) and returns it. */
    public File export() throws IOException {
        DynamicObject[] values = EntityStore.load(entity, null, billListFilters(), orderBy());
        AfterQueryOfExportEvent query = new AfterQueryOfExportEvent(this, values);
        listPlugins().forEach(p -> p.afterQueryOfExport(query));
        File file = File.createTempFile(entity + "-export", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet(entity);
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                String caption = Metadata.get("list." + entity + ".caption." + columns.get(c));
                header.createCell(c).setCellValue(caption == null ? columns.get(c) : caption);
            }
            for (int r = 0; r < values.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object v = values[r].get(columns.get(c));
                    if (v instanceof Number) {
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else {
                        row.createCell(c).setCellValue(v == null ? "" : String.valueOf(Values.normalize(v)));
                    }
                }
            }
            wb.write(out);
        }
        ExportFileEvent exported = new ExportFileEvent(new ExportList("exportlist"), file);
        listPlugins().forEach(p -> p.afterExportFile(exported));
        return file;
    }

    private QFilter[] billListFilters() {
        return billList().getQueryFilterParameter().getQFilters().toArray(new QFilter[0]);
    }
}
