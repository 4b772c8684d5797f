/*
 * Drives a home dashboard of RPA job statistics for the current organisation. On bind, and
 * whenever the period selector, the job date or the refresh button changes, it works out a window
 * start and end mode, then fills the labels. setJobCount queries the matching jobs once for the
 * total and hands the same rows to setRunTime for summed run time, while setJobLabels runs one
 * count query per status. Every query uses the same base filters: job time from the window start,
 * org in the request's org id, and job type other than "standard". Clicking a count label opens
 * the job list in a new tab, carrying status, org and period as custom parameters.
 */
package ysq.rpac.rpamc.plugin.home;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.utils.DateUtils;

public class HomeFormPlugin extends AbstractFormPlugin  {

    private static Log log = LogFactory.getLog(HomeFormPlugin.class);
    /**
     * Keys of the form controls; the five job labels double as click targets, while the time and
     * unit labels only display the summed run time.
     */
    private static final String YSQ_LABEL_JOB_NUM = "ysq_label_job_num";
    private static final String YSQ_LABEL_JOB_RUN = "ysq_label_job_run";
    private static final String YSQ_LABEL_JOB_SUCC = "ysq_label_job_succ";
    private static final String YSQ_LABEL_JOB_FAIL = "ysq_label_job_fail";
    private static final String YSQ_LABEL_JOB_PEND = "ysq_label_job_pend";
    private static final String YSQ_LABEL_JOB_TIME = "ysq_label_job_time";
    private static final String YSQ_LABEL_TIME_UNIT = "ysq_label_time_unit";
    private static final String YSQ_JOB_DATE = "ysq_job_date";
    private static final String YSQ_REFRESH = "ysq_refresh";
    /**
     * Period selector field; this code reads the values "today", "week", "month" and "custom".
     */
    private static final String YSQ_DATE_TYPE = "ysq_datetype";
    private static String customDate = "";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Runs before any counts are filled, passing "start" to ProcessServiceHelper.
        ProcessServiceHelper.checkProcExistAndStartSchedule("start");

        // The initial window is today from midnight; a null dateType builds no upper-bound filter.
        setJobCount(getTodayDate(),null);

        setJobLabels(getTodayDate(),null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // This plugin is registered as click listener on each label, so their clicks arrive in
        // click(), where the control key picks the status.
        Label jobNumLabel = (Label)this.getView().getControl(YSQ_LABEL_JOB_NUM);
        Label jobRunLabel = (Label)this.getView().getControl(YSQ_LABEL_JOB_RUN);
        Label jobSuccLabel = (Label)this.getView().getControl(YSQ_LABEL_JOB_SUCC);
        Label jobFailLabel = (Label)this.getView().getControl(YSQ_LABEL_JOB_FAIL);
        Label jobPendLabel = (Label)this.getView().getControl(YSQ_LABEL_JOB_PEND);
        jobNumLabel.addClickListener(this);
        jobRunLabel.addClickListener(this);
        jobSuccLabel.addClickListener(this);
        jobFailLabel.addClickListener(this);
        jobPendLabel.addClickListener(this);
        this.addClickListeners(new String[]{YSQ_REFRESH});
        this.addClickListeners(new String[]{YSQ_JOB_DATE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Each option sets the window start and the mode that picks the end: today has no end
        // bound, week ends at DateUtils.getWeekEnd(), and month ends at the last second of the
        // start date's month. Other values such as "custom" change nothing here.
        if (YSQ_DATE_TYPE.equals(fieldKey)){
            String dateType = this.getModel().getValue(YSQ_DATE_TYPE).toString();
            if (StringUtils.equals("today",dateType)){
                Date todayDate = getTodayDate();
                setJobCount(todayDate,null);
                setJobLabels(todayDate,null);
            }else if (StringUtils.equals("week",dateType)){
                Date weekStartDate = getWeekStartDate();
                setJobCount(weekStartDate,"week");
                setJobLabels(weekStartDate,"week");
            }else if(StringUtils.equals("month",dateType)){
                Date monthDate = getMonthDate();
                setJobCount(monthDate ,"month");
                setJobLabels(monthDate,"month");
            }

        }
        if (YSQ_JOB_DATE.equals(fieldKey)){
            // A picked job date is used as the start in month mode, so the window runs from that
            // date to 23:59:59 on the last day of its month; clearing the date falls back to today
            // and sets the selector back to "today".
            Date value = (Date)this.getModel().getValue(YSQ_JOB_DATE);
            if (value == null){
                setJobCount(getTodayDate(),null);
                setJobLabels(getTodayDate(),null);
                this.getModel().setValue(YSQ_DATE_TYPE,"today");
                return;
            }
            setJobCount(value ,"month");
            setJobLabels(value,"month");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Refresh clears the custom job date, recounts from today's midnight and puts the selector
        // on "today", so the counts shown and the selector agree.
        if (YSQ_REFRESH.equals(control.getKey())){
            //重置自定义时间
            this.getModel().setValue(YSQ_JOB_DATE,"");
            Date todayDate = getTodayDate();
            setJobCount(todayDate,null);
            setJobLabels(todayDate,null);
            this.getModel().setValue(YSQ_DATE_TYPE,"today");
        }
        // The total label passes a null status; the other labels pass the matching
        // RpaJobStatusEnums code.
        if (YSQ_LABEL_JOB_NUM.equals(control.getKey())){
            String status = null;
            toJobListPage(status);
        }
        if (YSQ_LABEL_JOB_RUN.equals(control.getKey())){
            String status = RpaJobStatusEnums.RUNNING.getCode();
            toJobListPage(status);
        }
        if (YSQ_LABEL_JOB_SUCC.equals(control.getKey())){
            String status = RpaJobStatusEnums.SUCCESS.getCode();
            toJobListPage(status);
        }
        if (YSQ_LABEL_JOB_FAIL.equals(control.getKey())){
            String status = RpaJobStatusEnums.FAILED.getCode();
            toJobListPage(status);
        }
        if (YSQ_LABEL_JOB_PEND.equals(control.getKey())){
            String status = RpaJobStatusEnums.PENDING.getCode();
            toJobListPage(status);
        }
    }

    /**
     * Opens the ysq_rpa_job list in a new main tab, handing it the org id, the status code and the
     * current period type as custom parameters.
     */
    private void toJobListPage(String status){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("ysq_rpa_job");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("dptIds", getDptId());
        listShowParameter.setCustomParam("ysq_status", status);
        Object dateTypeObj = this.getModel().getValue(YSQ_DATE_TYPE);
        String dateType = dateTypeObj.toString();
        listShowParameter.setCustomParam("dateType", dateType);
        // Only the custom period sends customDate, formatted as yyyy-MM-dd HH:mm:ss, or null when
        // no job date is set.
        if ("custom".equals(dateType)){
            Object value = this.getModel().getValue(YSQ_JOB_DATE);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = value == null ? null : formatter.format(value);
            listShowParameter.setCustomParam("customDate", date);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * Counts every job in the window for the total label; all fields are selected because
     * setRunTime sums ysq_run_time_sec from these same rows.
     */
    private void setJobCount(Date date,String dateType){

        QFilter jobTimeFilter = new QFilter("ysq_job_time",">=",date);
        QFilter typeFilter = new QFilter("ysq_com_job_type","!=", "standard");
        QFilter dptFilter = new QFilter("org","in",this.getDptId());
        QFilter dateEndFilter = null;

        // Any non-empty dateType other than "week" is handled as month: the start date is
        // formatted and year and month are cut out by position, so text whose characters 5-6 are
        // "03" gives month 3, and the end bound becomes that month's last day at 23:59:59.
        if (StringUtils.isNotEmpty(dateType)){
            if ("week".equals(dateType)) {
                dateEndFilter = new QFilter("ysq_job_time", "<=", DateUtils.getWeekEnd());
            }else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatDate = sdf.format(date);
                int year =  Integer.parseInt(formatDate.substring(0,4));
                int month = Integer.parseInt(formatDate.substring(5,7));
                dateEndFilter = new QFilter("ysq_job_time", "<=", HomeFormPlugin.getLastDayOfMonth(year,month));
            }
        }

        // When dateType is null or empty, dateEndFilter is null in this array and no end bound is
        // built.
        QFilter[] filters = new QFilter[]{jobTimeFilter,dptFilter,dateEndFilter,typeFilter};
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), filters);
        int size = query.size();
        Label numLabel = (Label)this.getView().getControl(HomeFormPlugin.YSQ_LABEL_JOB_NUM);
        numLabel.setText(size+"");

        setRunTime(query);
    }

    /**
     * Fills the four status labels, each through its own getJobCountByStatus query using the same
     * window as setJobCount.
     */
    private void setJobLabels(Date date,String dateType){

        Label runLabel = (Label)this.getView().getControl(HomeFormPlugin.YSQ_LABEL_JOB_RUN);
        Label succLabel = (Label)this.getView().getControl(HomeFormPlugin.YSQ_LABEL_JOB_SUCC);
        Label failLabel = (Label)this.getView().getControl(HomeFormPlugin.YSQ_LABEL_JOB_FAIL);
        Label pendLabel = (Label)this.getView().getControl(HomeFormPlugin.YSQ_LABEL_JOB_PEND);

        runLabel.setText(getJobCountByStatus(RpaJobStatusEnums.RUNNING.getCode(),date,dateType)+"");
        succLabel.setText(getJobCountByStatus(RpaJobStatusEnums.SUCCESS.getCode(),date,dateType)+"");
        failLabel.setText(getJobCountByStatus(RpaJobStatusEnums.FAILED.getCode(),date,dateType)+"");
        pendLabel.setText(getJobCountByStatus(RpaJobStatusEnums.PENDING.getCode(),date,dateType)+"");
    }

    /**
     * Sums run seconds and picks a unit with integer division: 7500 s is over 3600 and shows 2 小时,
     * 90 s shows 1 分钟, and exactly 60 s stays 60 秒 because both tests use >.
     */
    private void setRunTime(DynamicObjectCollection collection){
        int total = 0;
        String timeUnit = "秒";
        for (DynamicObject dynamicObject : collection) {
            total += dynamicObject.getInt("ysq_run_time_sec");
        }

        Label jobTimeLabel = (Label)this.getView().getControl(HomeFormPlugin.YSQ_LABEL_JOB_TIME);
        Label timeUunitLabel = (Label)this.getView().getControl(HomeFormPlugin.YSQ_LABEL_TIME_UNIT);

        if (total > 60*60){
            total = total / (60*60);
            timeUnit = "小时";
        } else if (total > 60){
            total = total / 60;
            timeUnit = "分钟";
        }
        jobTimeLabel.setText(total+"");
        timeUunitLabel.setText(timeUnit+"");
    }

    /**
     * Same window, org and type filters as setJobCount plus an equality on ysq_status; only id is
     * selected since just the row count is returned, as a string.
     */
    private String getJobCountByStatus(String status,Date date,String dateType){
        QFilter statusFilter = new QFilter("ysq_status","=",status);

        QFilter dateFilter = new QFilter("ysq_job_time",">=",date);
        QFilter dptFilter = new QFilter("org","in",this.getDptId());
        QFilter typeFilter = new QFilter("ysq_com_job_type","!=","standard");
        QFilter dateEndFilter = null;

        if (StringUtils.isNotEmpty(dateType)){
            if ("week".equals(dateType)) {
                dateEndFilter = new QFilter("ysq_job_time", "<=", DateUtils.getWeekEnd());
            }else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatDate = sdf.format(date);
                int year =  Integer.parseInt(formatDate.substring(0,4));
                int month = Integer.parseInt(formatDate.substring(5,7));
                dateEndFilter = new QFilter("ysq_job_time", "<=", HomeFormPlugin.getLastDayOfMonth(year,month));
            }
        }

        QFilter[] filters = new QFilter[]{statusFilter,dateFilter,dptFilter,dateEndFilter,typeFilter};
        DynamicObjectCollection rs = QueryServiceHelper.query("ysq_rpa_job", "id", filters);
        return rs.size()+"";
    }

    /**
     * Org id from the current request context, used both as the org filter value and as the dptIds
     * list parameter.
     */
    private Long getDptId(){
        RequestContext rc = RequestContext.get();
        Long orgId = rc.getOrgId();
        return orgId;
    }

    //获取当日0点时间
    private static Date getTodayDate(){
        // Calendar.getInstance() uses the default time zone, so this is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTime();
    }

    //获取本周第一天时间
    private static Date getWeekStartDate(){
        Calendar calendar = Calendar.getInstance();
        // Turns Calendar's Sunday=1..Saturday=7 into Sunday=0..Saturday=6 and steps back to
        // Monday: Wednesday gives 3 and num = 1 - 3 = -2; Sunday gives 0 and num = -6, so the week
        // starts on Monday.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int num = 0;
        if (dayOfWeek == 1) {
            num = 0;
        } else if (dayOfWeek == 0) {
            num = -6;
        } else {
            num = 1 - dayOfWeek;
        }

        calendar.add(Calendar.DATE,num);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    //获取当月第一天时间
    private static Date getMonthDate() {
        Calendar calendar=Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH,1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    private static Date getLastDayOfMonth(int year,int month){
        Calendar cal=Calendar.getInstance();
        // 先置为1号，避免当天日期超出目标月天数时滚到下个月
        cal.set(Calendar.DAY_OF_MONTH,1);
        cal.set(Calendar.YEAR,year);
        // Calendar months are zero-based, so month 3 is set as 2; getActualMaximum then gives that
        // month's length, 28 or 29 for month 2 depending on the year.
        cal.set(Calendar.MONTH,month-1);
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH,lastDay);
        // The end is set to 23:59:59 so jobs timed on the last day still pass the <= filter.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTime();
    }

    private boolean compareDate(Date selDate){
        Date monthDate = getMonthDate();
        return monthDate.after(selDate);
    }


}
