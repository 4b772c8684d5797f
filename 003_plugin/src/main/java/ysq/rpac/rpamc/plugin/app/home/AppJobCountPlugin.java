/*
 * Shows how many standard RPA jobs the user's department has and their total run time for a chosen
 * period: today, the current week, or the month of a picked date. Every path ends in
 * queryAppJobCount, which builds a start filter and an optional end filter, then writes the count,
 * time and unit labels. The date-type dropdown, the date picker and refresh each choose a start
 * date and a period type. The count label opens the job list and passes the current date type as
 * parameters.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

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

import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * description:rpa作业情况查询
 */
public class AppJobCountPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(AppJobCountPlugin.class);
    // rpa作业数量
    private final static String YSQ_LABEL_JOB_NUM = "ysq_label_job_num";
    // 作业耗时
    private final static String YSQ_LABEL_JOB_TIME = "ysq_label_job_time";
    // 刷新
    private final static String YSQ_REFRESH = "ysq_refresh";
    // 日期类型：今日、本周、本月
    private final static String YSQ_DATETYPE = "ysq_datetype";
    // 月份日期选择:根据这个日期去查询哪个月的作业数量
    private final static String YSQ_JOB_DATE = "ysq_job_date";
    // 作业耗时时间单位:分钟、小时、秒
    private final static String YSQ_LABEL_TIME_UNIT = "ysq_label_time_unit";

    @Override
    public void beforeBindData(EventObject e) {
        // On first display the card uses today's midnight as the start, with no type and so no
        // upper bound.
        super.beforeBindData(e);

        //获取今日的rpa作业数量
        queryAppJobCount(getTodayDate(), null);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Label appJobNumLabel = this.getView().getControl(YSQ_LABEL_JOB_NUM);
        Label appJobTimeLabel = this.getView().getControl(YSQ_LABEL_JOB_TIME);

        appJobNumLabel.addClickListener(this);
        appJobTimeLabel.addClickListener(this);

        this.addClickListeners(YSQ_REFRESH);

        // The date-type field is also registered for clicks, but its value changes are handled in
        // propertyChanged.
        this.addClickListeners(YSQ_DATETYPE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();

        // For today a null type is passed, so only the start filter applies; for week and month
        // queryAppJobCount adds an upper bound.
        if (YSQ_DATETYPE.equals(fieldKey)) {
            //获取下拉框选择的时间类型
            String dateType = this.getModel().getValue(YSQ_DATETYPE).toString();
            if (StringUtils.equals("today", dateType)) {
                queryAppJobCount(getTodayDate(), null);
            } else if (StringUtils.equals("week", dateType)) {
                queryAppJobCount(getWeekStartDate(), "week");
            } else if (StringUtils.equals("month", dateType)) {
                queryAppJobCount(getMonthDate(), "month");
            }
        }

        // A picked date queries from that exact value to the end of its month, e.g. a value on the
        // 10th of a 31-day month counts jobs up to the 31st at 23:59:59.
        if (YSQ_JOB_DATE.equals(fieldKey)) {

            Date value = (Date) this.getModel().getValue(YSQ_JOB_DATE);
            // When the date is cleared, the card falls back to today and the dropdown is reset to
            // today to match.
            if (null == value) {
                queryAppJobCount(getTodayDate(), null);
                this.getModel().setValue(YSQ_DATETYPE, "today");
                return;
            }
            queryAppJobCount(value, "month");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        // Refresh puts the dropdown back to today and queries today directly.
        if (YSQ_REFRESH.equals(control.getKey())) {
            // 重置为今日并重新查询
            this.getModel().setValue(YSQ_DATETYPE, "today");
            this.queryAppJobCount(getTodayDate(), null);

        } else if (YSQ_LABEL_JOB_NUM.equals(control.getKey())) {

            // 获取下拉框当前的内容
            Object dateTypeObj = this.getModel().getValue(YSQ_DATETYPE);
            String dateType = dateTypeObj.toString();

            // These parameters tell the job list that it was opened from the card, and pass the
            // request-context org id and the current date type.
            Map<String, Object> map = new HashMap();
            map.put("isAppOpen", "true");
            map.put("dptIds", RequestContext.get().getOrgId());
            // 以什么类型打开
            map.put("dateType", dateType);

            // The picked date is sent only for the custom type, formatted as yyyy-MM-dd HH:mm:ss;
            // if no date is set, the key is left out.
            if ("custom".equals(dateType)) {
                // 指定日期：传入所选日期
                Object value = this.getModel().getValue(YSQ_JOB_DATE);
                if (value != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = formatter.format(value);
                    map.put("customDate", date);
                }
            }

            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_rpa_job", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);

        }
    }

    /**
     * 作业查询
     *
     * @param date 开始日期
     * @param dateType 日期类型:  week(查询一周的作业)、month(展示已选月份的作业)
     */
    private void queryAppJobCount(Date date, String dateType) {

        // 初始化过滤参数
        QFilter jobTimeFilter = new QFilter("ysq_job_time", ">=", date);
        // This stays null for the today case, and the null element is still placed in the filter
        // array below.
        QFilter dateEndFilter = null;
        // 作业类型：standard
        QFilter typeFilter = new QFilter("ysq_com_job_type", "=", "standard");
        // Rows are limited to the department from UserUtils.getDptId(), while the list opened on
        // click gets the org id from the request context.
        QFilter dptFilter = new QFilter("org", "=", UserUtils.getDptId());

        // 本周或本月，过滤条件追加
        if (StringUtils.isNotEmpty(dateType)) {
            // The week ends at DateUtils.getWeekEnd(); any other non-empty type is treated as a
            // month, with the end taken from the start date's year and month.
            if ("week".equals(dateType)) {
                dateEndFilter = new QFilter("ysq_job_time", "<=", DateUtils.getWeekEnd());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formatDate = sdf.format(date);
                //--取出年份和月份
                int year = Integer.parseInt(formatDate.substring(0, 4));
                // Year and month are read by position from the formatted string: characters 0 to 3
                // are the year and 5 to 6 the month, e.g. a month part "07" parses to 7.
                int month = Integer.parseInt(formatDate.substring(5, 7));

                dateEndFilter = new QFilter("ysq_job_time", "<=", getLastDayOfMonth(year, month));
            }
        }


        // 获取数据
        QFilter[] filters = {jobTimeFilter, typeFilter, dateEndFilter, dptFilter};

        // Only run seconds are selected, and both the count and the total come from this one
        // result.
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_job", "ysq_run_time_sec", filters);

        int size = query.size();

        Label numLabel = this.getView().getControl(YSQ_LABEL_JOB_NUM);
        numLabel.setText(size + "");

        Label jobTimeLabel = this.getView().getControl(YSQ_LABEL_JOB_TIME);
        // 处理耗时时间
        int time = 0;
        // Run seconds are summed into an int, and the total is 0 when no rows match.
        for (DynamicObject job : query) {
            time += job.getInt("ysq_run_time_sec");
        }

        Label timeUnitLabel = this.getView().getControl(YSQ_LABEL_TIME_UNIT);
        String timeUnit = "秒";
        // 大于1小时
        if (time > 60 * 60) {
            time = time / (60 * 60);
            timeUnit = "小时";
        } else if (time > 60) {
            // 大于1分钟
            time = time / 60;
            timeUnit = "分钟";
        }

        jobTimeLabel.setText(time + "");
        timeUnitLabel.setText(timeUnit + "");

    }

    /**
     * 获取今日的日期
     *
     * @return 今日零点
     */
    private static Date getTodayDate() {
        //获取当天零点零分零秒
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, and clearing the time fields turns the
        // current moment into today's midnight.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获得本周一00:00:00
     * 以周一为一周的第一天
     *
     * @return 本周一零点
     */
    private static Date getWeekStartDate() {

        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 for
        // Sunday and 1 for Monday.
        int dayWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
        //判断是否为周日
        int num = 0;
        // The offset steps back to Monday: Monday stays, Sunday goes back 6 days, and e.g.
        // Thursday (4) moves by 1 - 4 = -3 days.
        if (dayWeek == 1) {
            num = 0;
        } else if (dayWeek == 0) {
            num = -6;
        } else {
            num = 1 - dayWeek;
        }
        cal.add(Calendar.DATE, num);
        // 设置时分秒
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    //获得本月月初0点0分0秒
    private static Date getMonthDate() {
        // Adding zero months leaves the date as it is; the day is then set to the 1st and the
        // clock to midnight.
        Calendar cal = Calendar.getInstance();
        // 月加0
        cal.add(Calendar.MONTH, 0);
        //设置日为第一天
        cal.set(Calendar.DATE, 1);
        // 设置时分秒
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }


    /**
     * 获取某年某月的最后一天
     *
     * @param year
     * @param month
     * @return Date
     */
    private static Date getLastDayOfMonth(int year, int month) {
        // The month is 1-based, as parsed in queryAppJobCount; getActualMaximum gives the real
        // length of the target month, e.g. 29 for a leap-year February, and the time is set to
        // 23:59:59.
        Calendar cal = Calendar.getInstance();
        // 先置为1号，避免当天日期超出目标月天数时滚到下个月
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // 年
        cal.set(Calendar.YEAR, year);
        //月，因为Calendar里的月是从0开始，所以要-1
        cal.set(Calendar.MONTH, month - 1);
        // 当月最后一天
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // 日，设为最后一天
        cal.set(Calendar.DATE, lastDay);
        //时分秒
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTime();
    }

    /**
     * 判断本月月初是否晚于所选日期
     *
     * @param selDate
     * @return
     */
    private boolean compareDate(Date selDate) {
        // True when the first day of the current month lies after selDate, that is, when selDate
        // is in an earlier month.
        Date monthDate = getMonthDate();
        return monthDate.after(selDate);
    }
}
