/*
 * Narrows and presets the job list according to the custom parameters on the list's
 * ListShowParameter. setFilter turns the job-type choice into comparisons with "plan" and the
 * current user's id, and adds fixed filters for the app, schedule and process version passed in.
 * filterContainerInit trims the fast filters and fills default values for status, organization and
 * time range. beforeCreateListColumns hides columns. A non-blank isAppOpen parameter is the switch
 * that changes behaviour in all three hooks.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.upgrade.ProcessMigrate;

/**
 * 作业列表面板
 */
public class JobContainerInitPlugin extends AbstractListPlugin {

    /**
     * Only membership in this list is checked, so columns whose key is absent are removed and the
     * kept ones stay in the order they already had.
     */
    private static final List<String> ALLOWED_ORDERED_PROPERTIES = Collections.unmodifiableList(
        Arrays.asList("feq", "ysq_proc_name", "ysq_job_type", "ysq_curr_robot_name", "ysq_status",
            "ysq_start_time","ysq_run_time_sec")); // 允许的列名和顺序
    /**
     * Default value written into the ysq_job_time filter when dateType is "today"; the next two
     * constants serve "week" and "month" the same way.
     */
    private static final String KEY_TODAY = "13";
    private static final String KEY_WEEK = "10";
    private static final String KEY_MONTH = "63";
    private static final String BILLLISTAP = "billlistap";
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Long> list = new ArrayList<>();
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        List<QFilter> qFilters = e.getQFilters();
        //解析jobType过滤条件，移出后根据条件放回
        List<QFilter> jobTypeFilterList = new ArrayList<>();
        // The iterator's remove drops matching filters while scanning, and their replacements are
        // collected and appended only after the loop, because adding to qFilters inside it would
        // break the iteration.
        Iterator<QFilter> filterIterator = qFilters.iterator();
        while(filterIterator.hasNext()){
            QFilter oneFilter = filterIterator.next();
            String property = oneFilter.getProperty();
            // The picked value is matched by substring against three keywords and each hit is
            // OR-ed in, e.g. "plan,self" becomes ysq_job_type = 'plan' OR ysq_job_type = current
            // user id, while "other" matches every value unlike that id.
            if("ysq_job_type".equals(property)){
                filterIterator.remove();
                String jobTypes = oneFilter.getValue().toString();
                QFilter qFilter = null;
                if(jobTypes.contains("plan")){
                    if(null == qFilter){
                        qFilter = new QFilter("ysq_job_type","=","plan");
                    } else {
                        qFilter.or(new QFilter("ysq_job_type","=","plan"));
                    }
                }
                if(jobTypes.contains("self")){
                    if(null == qFilter){
                        qFilter = new QFilter("ysq_job_type","=",currentUserId.toString());
                    } else {
                        qFilter.or(new QFilter("ysq_job_type","=",currentUserId.toString()));
                    }
                }
                if(jobTypes.contains("other")){
                    if(null == qFilter){
                        qFilter = new QFilter("ysq_job_type","!=",currentUserId.toString());
                    } else {
                        qFilter.or(new QFilter("ysq_job_type","!=",currentUserId.toString()));
                    }
                }
                // If the value contains none of the three keywords, nothing is added back, so the
                // job-type condition disappears from the query altogether.
                if(null != qFilter){
                    jobTypeFilterList.add(qFilter);
                }
            }
        }
        //重新加入jobType过滤条件
        for (QFilter oneFilter : jobTypeFilterList) {
            qFilters.add(oneFilter);
        }
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        Long schId = (Long) showParameter.getCustomParam("ysq_sch_fid");
        Object appFid = showParameter.getCustomParam("appFid");
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Opening from an app shows only jobs whose ysq_com_job_type is 'standard'; any other
        // opening shows every job except those, so the two views never overlap.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            e.addCustomQFilter(new QFilter("ysq_com_job_type", "=", "standard"));
        } else {
            e.addCustomQFilter(new QFilter("ysq_com_job_type", "!=", "standard"));
        }
        // appFid is an ysq_app_mine id whose ysq_proc_code becomes the job filter; if no record
        // matches, no process filter is added.
        if (ObjectUtils.isNotEmpty(appFid)) {
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(appFid.toString()));
            DynamicObjectCollection query =
                QueryServiceHelper.query("ysq_app_mine", "ysq_proc_code", new QFilter[] {qFilter});
            DynamicObject dynamicObject = query.isEmpty() ? null : query.get(0);
            if (dynamicObject != null) {
                String appProcCode = dynamicObject.getString("ysq_proc_code");
                e.addCustomQFilter(new QFilter("ysq_proc_code", "=", appProcCode));
            }
        }
        // Limits the list to jobs belonging to the schedule passed as ysq_sch_fid.
        if (schId != null) {
            QFilter idFilter = new QFilter("ysq_sch_fid", "=", schId);
            e.addCustomQFilter(idFilter);
        }
        // 定时作业特定版本过滤
        String proCode = null;
        String proVer = null;
        Boolean contactVersion = null;
        if (customParams != null) {
            Object proCodeObj = customParams.get("ysq_proc_code");
            Object proVerObj = customParams.get("ysq_proc_ver");
            if (proCodeObj != null) {
                proCode = proCodeObj.toString();
            }
            if (proVerObj != null) {
                proVer = proVerObj.toString();
            }

            // Boolean.parseBoolean yields false for anything other than "true" (case ignored), so
            // only an explicit true enables the version filter below.
            if (customParams.get("contactVersion") != null) {
                contactVersion = Boolean.parseBoolean(customParams.get("contactVersion").toString());
            }
        }

        // ysq_proc_code,ysq_proc_ver
        if (StringUtils.isNotBlank(proVer)) {
            // The process-code filter is applied only when a version was also passed; a code given
            // without a version adds nothing.
            e.addCustomQFilter(new QFilter("ysq_proc_code", "=", proCode));
        }
        // Version matching needs contactVersion true as well, e.g. code A, version 2 and
        // contactVersion "false" list every version of A.
        if (StringUtils.isNotBlank(proVer) && Boolean.TRUE.equals(contactVersion)) {
            e.addCustomQFilter(new QFilter("ysq_proc_ver", "=", proVer));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Called on each filter-panel initialization, before any default below is set.
        ProcessMigrate.migrateProcess();
        // From an app, only the ysq_proc_name fast filter is kept; the others are removed through
        // the iterator.
        if (!Strings.isNullOrEmpty((String) getView().getFormShowParameter().getCustomParam("isAppOpen"))) {
            List<FilterColumn> list = args.getFastFilterColumns();
            Iterator<FilterColumn> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().getFieldName().equals("ysq_proc_name")) {
                    iterator.remove();
                }
            }
        }
        ListShowParameter showParameter = (ListShowParameter)getView().getFormShowParameter();
        Object dptIdParam = showParameter.getCustomParam("dptIds");
        String dateTypeParam = (String) showParameter.getCustomParam("dateType");
        String statusParam = (String)showParameter.getCustomParam("ysq_status");
        Object orgIdObj = showParameter.getCustomParam("org");
        Map<String, Object> customParams = showParameter.getCustomParams();
        List jobStatusList = null;
        if(customParams != null){
            jobStatusList = (List) customParams.get("jobStatus");
        }
        // A jobStatus list becomes the status filter's defaults; a single ysq_status parameter is
        // set on the same column further down, after this.
        if(jobStatusList != null){
            FilterColumn statusColumn = args.getFilterColumn("ysq_status");
            statusColumn.setDefaultValues(jobStatusList);
        }
        Long orgId = null;
        if(orgIdObj != null){
            orgId = Long.valueOf(orgIdObj.toString()) ;
        }
        Long dptId = null;
        FilterColumn orgColumn = args.getFilterColumn("org.number");
        if(dptIdParam != null){
            dptId = Long.valueOf(dptIdParam.toString()) ;
        }
        // dptIds presets the organization filter; an org parameter is applied to the same column
        // at the end of this method, after this one.
        if (orgColumn!=null && dptId != null) {
            //组织架构顶层设置
            orgColumn.setDefaultValues(new Object[]{dptId.toString()});
        }
        FilterColumn startTimeColumn = args.getFilterColumn("ysq_job_time");
        // Only the four values today, week, month and custom set a default; any other dateType
        // leaves the time column untouched.
        if(startTimeColumn != null && dateTypeParam != null && StringUtils.isNotBlank(dateTypeParam)){
            if("today".equals(dateTypeParam)){
                startTimeColumn.setDefaultValue(KEY_TODAY);
            }
            if("week".equals(dateTypeParam)){
                startTimeColumn.setDefaultValue(KEY_WEEK);
            }
            if("month".equals(dateTypeParam)){
                startTimeColumn.setDefaultValue(KEY_MONTH);
            }
            if("custom".equals(dateTypeParam) && showParameter.getCustomParam("customDate") != null){

                // customDate must start with yyyy-MM: characters 0–3 are the year and 5–6 the
                // month. The range runs from customDate to the last second of that month. Without
                // a picked date the time column keeps no default.
                String customDateParam = (String) showParameter.getCustomParam("customDate");
                // Year and month are read by fixed position, and getLastDayOfMonth turns them into
                // the inclusive upper bound paired with customDate.
                int year =  Integer.parseInt(customDateParam.substring(0,4));
                int month = Integer.parseInt(customDateParam.substring(5, 7));
                String lastDayOfMonth = getLastDayOfMonth(year, month);
                startTimeColumn.setDefaultValues(new Object[]{customDateParam,lastDayOfMonth});
            }
        }
        FilterColumn filterColumn = args.getFilterColumn("ysq_status");
        if(filterColumn!=null && statusParam != null && StringUtils.isNotBlank(statusParam)){
            filterColumn.setDefaultValue(statusParam);
        }
        //组织维度
        FilterColumn orgCoum = args.getFilterColumn("org.number");
        // Applied last, so a passed org is set on org.number after any dptIds default from above.
        if(orgId!=null){
            orgCoum.setDefaultValue(orgId.toString());
        }

    }

    /**
     * 获取指定月份的最后一天
     *
     * @param year
     *            年份
     * @param month
     *            月份（1-12）
     * @return 最后一天的日期字符串
     */
    public static String getLastDayOfMonth(int year, int month) {
        // Day is set to 1 before year and month so that a current day such as 31 cannot roll the
        // computed date into the following month when the target month is shorter;
        // getActualMaximum then reads the target month's real length.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        // Calendar months count from 0, so the 1-12 input is shifted down by one; e.g. month 4
        // gives lastDay 30 and a result ending "-04-30 23:59:59", and month 2 gives 29 in a leap
        // year, otherwise 28.
        cal.set(Calendar.MONTH, month - 1);
        // 获取指定月份的最后一天
        int lastDay = cal.getActualMaximum(Calendar.DATE);
        cal.set(Calendar.DATE, lastDay);
        // The time is pushed to 23:59:59 so the value covers the whole last day as an inclusive
        // bound; milliseconds keep their current value, but the pattern does not print them.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // From an app, every list column whose field key is not in ALLOWED_ORDERED_PROPERTIES is
        // removed before the list is built.
        if (!Strings.isNullOrEmpty((String) getView().getFormShowParameter().getCustomParam("isAppOpen"))) {
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterator = columns.iterator();
            while (iterator.hasNext()) {
                if (!ALLOWED_ORDERED_PROPERTIES.contains(iterator.next().getListFieldKey())) {
                    iterator.remove();
                }
            }
        }
    }
}
