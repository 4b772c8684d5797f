/*
 * Drives a schedule list page in two modes, chosen by whether the "isAppOpen" custom parameter is
 * non-blank. In app mode it removes the priority column and its common filter, shows only rows
 * whose schedule type is "standard", and hides the new and map toolbar items. Otherwise it shows
 * only non-standard rows and hides the app add button. The other custom parameters (proCode,
 * proVer, app-proCode, dptIds, status) either narrow the query or preset filter defaults. Each
 * event handler reads the parameters again from the form show parameter, so the handlers share no
 * state.
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.upgrade.ProcessMigrate;

public class ScheduleContainerInitPlugin extends AbstractListPlugin {

    private static final String YSQ_TBLNEW = "ysq_tblnew";
    private static final String YSQ_BTN_APP_ADD = "ysq_btn_app_add";
    private static final String YSQ_BARITEMAP = "ysq_baritemap";

    /**
     * In app mode, drops every list column keyed ysq_priority. The removal goes through the
     * iterator so that the list is not changed under a running loop, which would throw
     * ConcurrentModificationException.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            List<IListColumn> listColumns = args.getListColumns();
            Iterator<IListColumn> iterator = listColumns.iterator();
            while (iterator.hasNext()) {
                IListColumn next = iterator.next();
                String listFieldKey = next.getListFieldKey();
                if (StringUtils.equals(listFieldKey, "ysq_priority")) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Runs on every filter container initialisation, before any custom parameter is read.
        ProcessMigrate.migrateProcess();

        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        Object proCodeParam = showParameter.getCustomParam("proCode");
        Object dptIdParam = showParameter.getCustomParam("dptIds");
        Object statusParam = showParameter.getCustomParam("status");
        // Mirrors beforeCreateListColumns so that the priority field disappears from both the
        // columns and the common filters.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
            while (iterator.hasNext()) {
                FilterColumn next = iterator.next();
                String fieldName = next.getFieldName();
                if (StringUtils.equals(fieldName, "ysq_priority")) {
                    iterator.remove();
                }
            }
        }
        String proCode = null;
        if (proCodeParam != null){
            proCode = proCodeParam.toString();
            
        }
        // This runs only when a non-empty process code was passed. The org.number default is then
        // replaced with an empty string.
        if (StringUtils.isNotEmpty(proCode)) {
            FilterColumn orgColumn = args.getFilterColumn("org.number");
            orgColumn.setDefaultValue("");
        }

        Long dptId = null;
        FilterColumn orgColumn = args.getFilterColumn("org.number");
        if (dptIdParam != null){
            // The dptIds value must be the text of a single integer. For example, "1001" becomes
            // the default value array {"1001"}. Any other text makes Long.valueOf throw
            // NumberFormatException.
            dptId = Long.valueOf(dptIdParam.toString());
        }
        if (orgColumn != null && dptId != null) {
            orgColumn.setDefaultValues(new Object[]{dptId.toString()});
        }

        //计划状态
        String dataStatus = null;
        FilterColumn dataStatusColumn = args.getFilterColumn("ysq_status");
        if (statusParam != null){
            dataStatus = statusParam.toString();
        }
        // The status default is preset only when the parameter is non-blank and the ysq_status
        // filter column exists.
        if (StringUtils.isNotBlank(dataStatus) && dataStatusColumn != null) {
            dataStatusColumn.setDefaultValues(new Object[]{dataStatus});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        QFilter appTypeFilter = null;
        // Exactly one of these two type filters is always added. With isAppOpen="1" the list holds
        // only standard schedules; with no isAppOpen it holds all other schedules.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            appTypeFilter = new QFilter("ysq_sch_type", "=", "standard");
        } else {
            appTypeFilter = new QFilter("ysq_sch_type", "!=", "standard");
        }
        e.addCustomQFilter(appTypeFilter);
        Object proCodeParam = showParameter.getCustomParam("proCode");
        String proCode = null;
        if (proCodeParam != null){
            proCode = proCodeParam.toString();

        }
        if (StringUtils.isNotEmpty(proCode)) {
            QFilter qFilter = new QFilter("ysq_proc_code", "=", proCode);
            e.addCustomQFilter(qFilter);
        }
        Object proverParam = showParameter.getCustomParam("proVer");
        // This checks only for null, so an empty proVer still adds a filter requiring ysq_proc_ver
        // to equal the empty string.
        if (proverParam != null){
            QFilter qFilter = new QFilter("ysq_proc_ver", "=", proverParam.toString());
            e.addCustomQFilter(qFilter);
        }
        Object appProcCode = showParameter.getCustomParam("app-proCode");
        // A blank app-proCode adds no filter, unlike proVer. When it is present, this is a second
        // equality filter on ysq_proc_code next to the one from proCode.
        if (appProcCode != null && StringUtils.isNotBlank(appProcCode.toString())) {
            QFilter qFilter = new QFilter("ysq_proc_code", "=", appProcCode.toString());
            e.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        // Runs after data binding so the toolbar items exist when their visibility is set.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            this.getView().setVisible(Boolean.FALSE, YSQ_TBLNEW);
            this.getView().setVisible(Boolean.FALSE, YSQ_BARITEMAP);
        } else {
            this.getView().setVisible(Boolean.FALSE, YSQ_BTN_APP_ADD);
        }

    }
}
