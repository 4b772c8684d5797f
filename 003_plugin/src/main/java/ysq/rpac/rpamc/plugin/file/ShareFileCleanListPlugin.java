/*
 * Shows shared file records grouped into cleanup rows and lets the user open a group or
 * permanently clean it. A custom list data provider queries ysq_rpa_sfile, rewrites the list
 * filters through getfilter, and turns any createtime filter into a raw date range. It then groups
 * by create type, user, process code, process name and current org, and pages the groups through
 * getStartToEnd. The hyperlink and clean handlers rebuild the filter list from the list control
 * and fetch the one group at the clicked or selected row offset. They then use its comma-joined
 * ysq_file_ids to open the file list or to log and delete those files.
 */
package ysq.rpac.rpamc.plugin.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.annotation.OperateFileLog;
import ysq.rpac.rpamc.common.constant.YsqShareFileConstant;
import ysq.rpac.rpamc.common.enums.FileTypeFilterEnums;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * @Description 文件清理列表页面插件
 */
public class ShareFileCleanListPlugin extends AbstractListPlugin {

    /**
     * 清理记录标签
     */
    private static final String TBLDEL = "tbldel";
    /**
     * 表格单据列表标识
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * 清理确认回调标识
     */
    private static final String YSQ_CLOSEBACK_EXIT = "YSQ_CLOSEBACK_EXIT";
    /**
     * Close callback id attached to the file list page that opens from a group's hyperlink.
     */
    private static String YSQ_RPA_SFILE_BACK ="ysq_rpa_sfile_back";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The clean button's default action is always cancelled here. With no selected row only a
        // tip is shown; otherwise the real work runs in confirmCallBack after the user answers the
        // dialog.
        if(TBLDEL.equals(itemKey)){
            IListView view = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            if(selectedRows.size()<=0){
                this.getView().showTipNotification("未选择相应数据。");
                evt.setCancel(true);
                return;
            }

            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(YSQ_CLOSEBACK_EXIT, this);
            this.getView().showConfirm("清理选中的记录后文件将无法恢复，确定要清理该记录吗？", MessageBoxOptions.OKCancel, confirmCallBackListener);
            evt.setCancel(true);
        }
    }

    /**
     * Grouped rows with an empty user, process name or process code show '-' instead of a blank
     * cell. Only the page data being packaged is changed.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject data : pageData) {
            if(StringUtils.isEmpty(data.getString("ysq_user_name"))){
                data.set("ysq_user_name","-");
            }
            if(StringUtils.isEmpty(data.getString("ysq_proc_name"))){
                data.set("ysq_proc_name","-");
            }
            if(StringUtils.isEmpty(data.getString("ysq_proc_code"))){
                data.set("ysq_proc_code","-");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only for the clean confirm callback and only when the result equals
        // MessageBoxResult.Yes; any other answer leaves the records untouched.
        if(StringUtils.equals(YSQ_CLOSEBACK_EXIT, callBackId)
                &&messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            BillList list = (BillList) this.getControl(BILLLISTAP);

            IListView view = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();

            // Only the key of the row that comes last in iteration order survives the loop, so one
            // group is cleaned per confirmation even if several rows are selected.
            int rowIndex =0;
            Iterator<ListSelectedRow> iterator = selectedRows.iterator();
            while (iterator.hasNext()){
                ListSelectedRow next = iterator.next();
                rowIndex = next.getRowKey();
            }

            // Client, main org and query filters are combined so the lookup sees the same
            // conditions as the list. The main org filter may be null, and getStartToEnd and
            // getfilter skip null entries.
            FilterParameter clientQueryFilterParameter = list.getClientQueryFilterParameter();
            QFilter mainOrgQFilter = list.getMainOrgQFilter();
            FilterParameter queryFilterParameter = list.getQueryFilterParameter();
            List<QFilter> allfilters = new ArrayList<>();
            allfilters.addAll(clientQueryFilterParameter.getQFilters());
            allfilters.add(mainOrgQFilter);
            allfilters.addAll(queryFilterParameter.getQFilters());

            // The row key is used as an offset into the grouped result, and limit 1 fetches
            // exactly one group.
            DynamicObjectCollection startToEnd = this.getStartToEnd(rowIndex, 1, allfilters);

            if(startToEnd != null && startToEnd.size() > 0){
                DynamicObject clean = startToEnd.get(0);
                // ysq_file_ids is the comma-joined id list built by groupConcat, so '101,102'
                // gives ids 101 and 102. A non-numeric part makes Long.valueOf throw before
                // anything is logged or deleted.
                String[] ids = clean.getString("ysq_file_ids").split(",");
                List<Long> idList = Arrays.stream(ids).map(Long::valueOf).collect(Collectors.toList());
                QFilter idsFilter = new QFilter("id", "in", idList);
                DynamicObjectCollection files = QueryServiceHelper.query("ysq_rpa_sfile", YsqShareFileConstant.selAllFileds(), new QFilter[]{idsFilter});
                // Each file gets a CLEAN log entry before the batch delete, so its name and org
                // are read while the record still exists.
                for (DynamicObject file : files) {
                    EsUtils.addFileEsIndex(file.getLong("id"),
                            file.getString("ysq_file_name"),
                            OperateFileLog.Type.CLEAN.getType(),null,
                            UserUtils.getCurrUserId(),
                            file.getLong("ysq_org_id"), null);
                }
                DeleteServiceHelper.delete("ysq_rpa_sfile",new QFilter[]{idsFilter});
            }
            // Runs even when no group was found: it signals the parent with true and reloads the
            // list.
            this.getView().returnDataToParent(true);
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(TBLDEL.equals(itemKey))
        {
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns){
            String fieldName = commonFilterColumn.getFieldName();
            // Replaces the options of the file type common filter with one item per
            // FileTypeFilterEnums value, using the name as label and the code as value. getfilter
            // later expands these codes into real file types.
            if("ysq_file_type".equals(fieldName)){
                CommonFilterColumn filter = (CommonFilterColumn) commonFilterColumn;
                List<ComboItem> comboItems = filter.getComboItems();
                comboItems.clear();
                FileTypeFilterEnums[] values = FileTypeFilterEnums.values();
                for (FileTypeFilterEnums value : values) {
                    ComboItem comboItem = new ComboItem( new LocaleString(value.getName()),value.getCode());
                    comboItems.add(comboItem);
                }
                filter.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The total count is the number of groups across all pages, while only the requested page
        // of groups is returned and displayed.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Grouping runs twice per page: once without paging to count the groups, and once
                // with paging for the rows shown.
                DynamicObjectCollection dataCollection = this.getCollection(this.getQFilters());
                DynamicObjectCollection dObjectCollection = ShareFileCleanListPlugin.this.getStartToEnd(start, limit, this.getQFilters());
                int dataCount = dataCollection.size();
                this.getQueryResult().setCollection(dObjectCollection);
                this.getQueryResult().setDataCount(dataCount);
                return dObjectCollection;
            }

            private DynamicObjectCollection getCollection(List<QFilter> qFilters) {
                QFilter[] getfilter = ShareFileCleanListPlugin.this.getfilter(qFilters);
                //createtime
                String  timeFilter = "1=1";
                // Same createtime range rewrite as in getStartToEnd, turned into a raw filter
                // expression applied to the DataSet.
                for (QFilter qf : qFilters){
                    if("createtime".equals(qf.getProperty())){
                        String startTime = DateUtils.engDateToString(qf.getValue().toString(), "yyyy-MM-dd HH:mm:ss");
                        List<QFilter.QFilterNest> nests = qf.getNests(true);

                        String endTime = DateUtils.engDateToString(nests.get(0).getFilter().getValue().toString(), "yyyy-MM-dd HH:mm:ss");
                        timeFilter = "createtime >= TO_DATE('" + startTime + "','yyyy-MM-dd HH:mm:ss') and createtime < TO_DATE('" + endTime + "','yyyy-MM-dd HH:mm:ss')";
                    }
                }

                DataSet dsResult = QueryServiceHelper.queryDataSet(ShareFileCleanListPlugin.class.getName(), "ysq_rpa_sfile",
                                ShareFileCleanListPlugin.this.getCleanListCol(), getfilter, null)
                        .filter(timeFilter)
                        .orderBy(new String[]{"ysq_file_create_type asc","ysq_file_size desc"});

                // Same grouping as in getStartToEnd; getData uses only the size of this unpaged
                // result.
                DataSet agg = dsResult.groupBy(new String[]{"ysq_file_create_type", "ysq_user_name", "ysq_proc_code", "ysq_proc_name", "ysq_cur_org_name"})
                        .sum("ysq_file_size", "ysq_file_size")
                        .count("ysq_file_count")
                        .max("createtime", "createtime")
                        .groupConcat("id","ysq_file_ids")
                        .finish();


                DynamicObjectCollection dCollection = ORM.create().toPlainDynamicObjectCollection(agg);
                return dCollection;
            }
        });
        super.beforeCreateListDataProvider(args);
    }


    /**
     * @Description:获取分页数据
     * @param start 开始项
     * @param limit 显示条数
     * @param qFilters 过滤条件
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getStartToEnd(int start, int limit, List<QFilter> qFilters) {
        // getfilter drops the createtime condition, which is applied below as a raw DataSet filter
        // expression instead.
        QFilter[] getfilter = this.getfilter(qFilters);

        //createtime
        String  timeFilter = "1=1";
        for (QFilter qf : qFilters) {
            if(qf==null){
                continue;
            }
            if("createtime".equals(qf.getProperty())){
                String startTime = DateUtils.engDateToString(qf.getValue().toString(), "yyyy-MM-dd HH:mm:ss");
                List<QFilter.QFilterNest> nests = qf.getNests(true);

                // The range end comes from the first nested filter of the createtime condition, so
                // that condition needs at least one nest. The range includes the start and
                // excludes the end.
                String endTime = DateUtils.engDateToString(nests.get(0).getFilter().getValue().toString(), "yyyy-MM-dd HH:mm:ss");
                timeFilter = "createtime >= TO_DATE('" + startTime + "','yyyy-MM-dd HH:mm:ss') and createtime < TO_DATE('" + endTime + "','yyyy-MM-dd HH:mm:ss')";

            }
        }

        DataSet dsResult = QueryServiceHelper.queryDataSet(ShareFileCleanListPlugin.class.getName(), "ysq_rpa_sfile",
                        this.getCleanListCol(), getfilter, null)
                .filter(timeFilter)
                .orderBy(new String[]{"ysq_file_create_type asc","ysq_file_size desc"});


        // One row per distinct create type, user, process code, process name and current org. Each
        // row holds the summed size, the row count as ysq_file_count, the latest createtime and
        // the member ids joined into ysq_file_ids.
        DataSet agg = dsResult.groupBy(new String[]{"ysq_file_create_type", "ysq_user_name", "ysq_proc_code", "ysq_proc_name", "ysq_cur_org_name"})
                .sum("ysq_file_size", "ysq_file_size")
                .count("ysq_file_count")
                .max("createtime", "createtime")
                .groupConcat("id","ysq_file_ids")
                .finish();

        // Skips start groups and keeps up to limit of them; start 20 with limit 10 yields groups
        // 21 to 30.
        DataSet limitcoll = agg.limit(start, limit);

        DynamicObjectCollection dCollection = ORM.create().toPlainDynamicObjectCollection(limitcoll);
        return dCollection;
    }


    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        long fileSize = rowData.getLong("ysq_file_size");

        // Divides by 1024 while the value is at least 1024, stopping at GB, with integer
        // truncation. 5000000 bytes gives 4882 KB, then 4 MB, shown as '4MB'; 1023 stays '1023B'.
        String unit = "B";
        if(fileSize / 1024 > 0){
            fileSize = fileSize / 1024;
            unit = "KB";
            if(fileSize / 1024 > 0){
                fileSize = fileSize / 1024;
                unit = "MB";
                if(fileSize / 1024 > 0){
                    fileSize = fileSize / 1024;
                    unit = "GB";
                }
            }
        }


        // Only the ysq_file_size column gets the formatted text, although the size is computed for
        // every packaged cell.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("ysq_file_size".equals(columnDesc.getKey())) {
                e.setFormatValue(fileSize+unit);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled. Instead, the clicked group's files open in a
        // new main tab of the ysq_rpa_sfile list.
        args.setCancel(true);

        int rowIndex = args.getRowIndex();
        BillList list = (BillList) this.getControl(BILLLISTAP);
        FilterParameter clientQueryFilterParameter = list.getClientQueryFilterParameter();
        QFilter mainOrgQFilter = list.getMainOrgQFilter();
        FilterParameter queryFilterParameter = list.getQueryFilterParameter();
        List<QFilter> allfilters = new ArrayList<>();
        allfilters.addAll(clientQueryFilterParameter.getQFilters());
        allfilters.add(mainOrgQFilter);
        allfilters.addAll(queryFilterParameter.getQFilters());
        // The row index is used as the offset into the grouped result, with the filters rebuilt
        // the same way as in confirmCallBack.
        DynamicObjectCollection startToEnd = getStartToEnd(rowIndex, 1, allfilters);

        if(startToEnd != null && startToEnd.size() > 0) {
            DynamicObject clean = startToEnd.get(0);
            String[] ids = clean.getString("ysq_file_ids").split(",");
            List<Long> idList = Arrays.stream(ids).map(Long::valueOf).collect(Collectors.toList());
            Map<String, Object> map = new HashMap<>();
            // The group's file ids reach the list page under the key idList.
            map.put("idList", idList);
            FormShowParameter formShowParameter = KdPageUtils.toListPage("ysq_rpa_sfile", ShowType.MainNewTabPage, map);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, YSQ_RPA_SFILE_BACK));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * @Description:获取字段
     * @return String
     */
    private String getCleanListCol() {
        // Columns read from ysq_rpa_sfile before grouping. Every group key and aggregated field
        // used in getStartToEnd must be listed here.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",");
        sb.append("ysq_file_create_type");
        sb.append(",");

        sb.append("ysq_proc_code");
        sb.append(",");

        sb.append("ysq_proc_name");
        sb.append(",");

        sb.append("ysq_user_name");
        sb.append(",");

        sb.append("ysq_cur_org_name");
        sb.append(",");

        sb.append("ysq_file_size");
        sb.append(",");

        sb.append("createtime");

        return sb.toString();
    }


    private String getCleanListColAll() {
        StringBuilder sb = new StringBuilder();
        sb.append("ysq_file_create_type");
        sb.append(",");

        sb.append("ysq_proc_code");
        sb.append(",");

        sb.append("ysq_proc_name");
        sb.append(",");

        sb.append("ysq_user_name");
        sb.append(",");

        sb.append("count(1) as ");
        sb.append("ysq_file_count");
        sb.append(",");

        sb.append("sum(ysq_file_size) as ");
        sb.append("ysq_file_size");
        sb.append(",");

        sb.append("max(createtime) as ");
        sb.append("createtime");

        return sb.toString();
    }

    /**
     * @Description:过滤条件
     * @param qFilters 过滤项
     * @return QFilter[]
     */
    private QFilter[] getfilter(List<QFilter> qFilters) {
        // Returns a new array but also changes the file type and org filters it receives in place,
        // so the caller's QFilter objects change too.
        List<QFilter> result = new ArrayList<>();
        qFilters.stream().forEach(item ->{
            if (item == null) {
                return;
            }

            // Property '1' marks the quick search. The value is lowercased before splitting, so
            // 'x#Report' becomes the pattern '%report%', which is matched against process name or
            // user name. A value without '#' makes querys[1] throw.
            if ("1".equals(item.getProperty())) {
                // quick search: the keyword follows the '#'
                String value = item.getValue().toString().toLowerCase();
                String[] querys = value.split("#");
                String queryValue = "%" + querys[1] + "%";
                result.add(new QFilter("ysq_proc_name", "like", queryValue)
                        .or(new QFilter("ysq_user_name", "like", queryValue)));
            } else if ("ysq_file_type".equals(item.getProperty())) {
                Object value = item.getValue();
                // For a list value, each code that FileTypeFilterEnums expands is replaced by its
                // file types and any other code is kept as is. Either way the operator is forced
                // to 'in'.
                if (value instanceof List){
                    ArrayList<String> filterValue = (ArrayList) value;
                    item.__setCP("in");

                    ArrayList<String> realFilterValue = new ArrayList<>();
                    for (String s : filterValue){
                        ArrayList<String> fileType = FileTypeFilterEnums.getFileType(s);
                        if(fileType!=null){
                            realFilterValue.addAll(fileType);
                        }else{
                            realFilterValue.add(s);
                        }
                    }
                    item.__setValue(realFilterValue);
                }else{
                    // A single value that does not map to file types leaves an empty 'in' list.
                    item.__setCP("in");
                    ArrayList<String> realFilterValue = new ArrayList<>();
                    ArrayList<String> fileType = FileTypeFilterEnums.getFileType(value.toString());
                    if(fileType!=null){
                        realFilterValue.addAll(fileType);
                    }
                    item.__setValue(realFilterValue);
                }
                result.add(item);
            } else if ("org".equals(item.getProperty())) {
                // The list's org filter is renamed to the ysq_org_id field stored on the file
                // records.
                item.__setProperty("ysq_org_id");
                result.add(item);
            } else if ("createtime".equals(item.getProperty())) {
            } else {
                // Any other filter passes through unchanged; createtime is left out because
                // callers apply it as a raw range.
                result.add(item);
            }
        });

        return result.toArray(new QFilter[0]);
    }
}
