/*
 * Shows how many standardRobot agents are running, free or offline, and a pie chart of robot
 * licenses used against the licensed total. Binding and refresh both call queryAppMineRobotCount
 * to rewrite the three labels, then drawChart to rebuild the chart. Each status label opens the
 * ysq_rpa_agent list and passes isAppOpen and that status code. The license total comes from
 * LicenseUtils, and the used count is the number of agents of the standard robot type.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotTypeEnums;
import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
* description: 统计【出售机器人】状态数量
*/
public class AppMineRobotCountPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(AppMineRobotCountPlugin.class);


    // 运行中
    private final static String YSQ_ROBOT_RUN = "ysq_robot_run";
    // 空闲
    private final static String YSQ_ROBOT_FREE = "ysq_robot_free";
    // 离线
    private final static String YSQ_ROBOT_OFFLINE = "ysq_robot_offline";
    // 图表控件
    private final static String YSQ_PIE_ROBOT = "ysq_pie_robot";
    // 刷新
    private final static String YSQ_REFRESH = "ysq_refresh";
    // 图表标题
    private final static String PIT_TITLE = "许可使用情况";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Labels are filled before the chart is drawn, and each step runs its own query.
        this.queryAppMineRobotCount();
        this.drawChart(YSQ_PIE_ROBOT);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加控件点击事件
        Label robotRunLabel = this.getView().getControl(YSQ_ROBOT_RUN);
        Label robotFreeLabel = this.getView().getControl(YSQ_ROBOT_FREE);
        Label robotOfflineLabel = this.getView().getControl(YSQ_ROBOT_OFFLINE);
        // Each status label is clickable, while refresh is registered by key and checked first in
        // click().
        robotRunLabel.addClickListener(this);
        robotFreeLabel.addClickListener(this);
        robotOfflineLabel.addClickListener(this);

        this.addClickListeners(YSQ_REFRESH);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        if (YSQ_REFRESH.equals(control.getKey())) {
            // Refresh repeats the binding-time steps in the same order.
            this.queryAppMineRobotCount();
            this.drawChart(YSQ_PIE_ROBOT);
        } else if (YSQ_ROBOT_RUN.equals(control.getKey())) {
            // 跳转到rpa机器人菜单，并带上过滤数据
            Map<String, Object> map = new HashMap();
            // 以什么类型打开
            map.put("isAppOpen", "true");
            // 运行中
            map.put("dataStatus", RoborDataStatusEnums.RUNNING.getCode());

            // The parameters mark the list as opened from the app and carry the running status
            // code for filtering.
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_rpa_agent", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);

        } else if (YSQ_ROBOT_FREE.equals(control.getKey())) {
            // 跳转到rpa机器人菜单，并带上过滤数据
            Map<String, Object> map = new HashMap();
            // 以什么类型打开
            map.put("isAppOpen", "true");
            // 空闲
            map.put("dataStatus", RoborDataStatusEnums.FREE.getCode());

            // This works like the running branch, with the free status code instead.
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_rpa_agent", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);

        } else if (YSQ_ROBOT_OFFLINE.equals(control.getKey())) {
            // 跳转到rpa机器人菜单，并带上过滤数据
            Map<String, Object> map = new HashMap();
            // 以什么类型打开
            map.put("isAppOpen", "true");
            // 离线
            map.put("dataStatus", RoborDataStatusEnums.OFFLINE.getCode());

            // This works like the running branch, with the offline status code instead.
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_rpa_agent", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);

        }

    }

    /**
     * 查询运行中、空闲、离线数量
     */
    private void queryAppMineRobotCount() {

        // Rows whose status matches none of the three codes are not counted, so the three labels
        // can add up to less than the query size.
        Integer runCount = 0,
                runFree = 0,
                runOffline = 0;
        // 出售机器人的标识
        QFilter agentTypeFilter =  new QFilter("ysq_agent_type", "=", "standardRobot");
        // 获取状态分类的数量
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", YsqAgentConstant.selAllFileds(),
                new QFilter[]{agentTypeFilter});

        String agentStatus;
        for (DynamicObject object : query) {
            agentStatus = object.getString("ysq_data_status");

            if (RoborDataStatusEnums.RUNNING.getCode().equals(agentStatus)) {
                ++runCount;
            } else if (RoborDataStatusEnums.FREE.getCode().equals(agentStatus)) {
                ++runFree;
            } else if (RoborDataStatusEnums.OFFLINE.getCode().equals(agentStatus)) {
                ++runOffline;
            }

        }

        Label robotRunLabel = this.getView().getControl(YSQ_ROBOT_RUN);
        Label robotFreeLabel = this.getView().getControl(YSQ_ROBOT_FREE);
        Label robotOfflineLabel = this.getView().getControl(YSQ_ROBOT_OFFLINE);
        robotRunLabel.setText(runCount + "");
        robotFreeLabel.setText(runFree + "");
        robotOfflineLabel.setText(runOffline + "");

    }


    /**
     * 画图
     *
     * @param ckey 图表控件名
     */
    private void drawChart(String ckey) {
        // The control is cast to PieChart, so ckey must name a pie chart control.
        PieChart assistantPieChart = (PieChart) this.getControl(ckey);

        // 把图里的数据清掉
        assistantPieChart.clearData();
        assistantPieChart.setShowTooltip(true);

        // 设置颜色
        Map<String, String> color = new HashMap<String, String>();
        color.put("used", "#00CFFF");
        color.put("notUse", "#CCCCCC");

        // Both branches of getLicenseUseStatus put used and total into the map, so the unboxing
        // below never sees a missing key.
        Map<String, Integer> licenseUseMap = getLicenseUseStatus();
        // 已用的
        Integer used = licenseUseMap.get("used");
        // 总共的
        Integer total = licenseUseMap.get("total");

        // 如果已用数大于总数，则用已用数=总数
        if (used > total) {
            // The cap keeps notUse from going negative, e.g. 12 robots against 10 licenses shows
            // 10 used, 0 unused and the title 10/10.
            used = total;
        }

        // 未使用的
        int notUse = total-used;

        // The items are stored under the chart title and read back at once, so the series name and
        // the data key are the same string.
        Map<String, ItemValue[]> resMap = new HashMap(2);
        ItemValue[] itemValues = new ItemValue[2];
        itemValues[0] = new ItemValue("已用许可", used, color.get("used"));
        itemValues[1] = new ItemValue("未使用许可", notUse, color.get("notUse"));
        resMap.put(PIT_TITLE, itemValues);

        PieSeries series = assistantPieChart.createPieSeries(PIT_TITLE);
        // The inner and outer radii draw the pie as a ring, and the used/total title is placed in
        // its centre.
        series.setRadius("40%", "60%");
        setSeriesData(series, resMap.get(PIT_TITLE));
        assistantPieChart.setShowTitle(true);
        assistantPieChart.setTitlePropValue("text", used + "/" + total);
        assistantPieChart.setTitlePropValue("top", "center");
        assistantPieChart.setTitlePropValue("left", "center");

        // 刷新组件
        this.getView().updateView(ckey);
    }

    /**
     * Sets the items as the series data and hides label lines through labelLine.normal.show =
     * false, then returns the same series.
     */
    private PieSeries setSeriesData(PieSeries series, ItemValue[] items) {
        series.setData(items);
        Map<String, Map<String, Boolean>> map02 = new HashMap<>();
        Map<String, Boolean> normalMap02 = new HashMap<>();
        map02.put("normal", normalMap02);
        normalMap02.put("show", false);
        series.setPropValue("labelLine", map02);
        return series;
    }

    /**
     * 获取机器人许可使用统计数量
     * @return 已用数与总数
     */
    private Map<String, Integer> getLicenseUseStatus() {
        // A null or zero robot license count gives 0/0 without querying any agents.
        LicenseVO licenseVO = LicenseUtils.licenseNums();
        HashMap<String, Integer> map = new HashMap<>();

        // 机器人_许可
        Integer robotsTotal = licenseVO.getCsRobot();
        if (robotsTotal == null || robotsTotal == 0) {
            // 没有机器人许可，则返回，"0"/"0"
            map.put("used", 0);
            map.put("total", 0);
        } else {
            // 查询rpa机器人表中标准机器人的数量
            DynamicObjectCollection robots = QueryServiceHelper.query("ysq_rpa_agent", "id",
                    new QFilter[]{new QFilter("ysq_agent_type", "=", RobotTypeEnums.STANDARD_ROBOT.getCode())});

            // Used is the number of agent rows of the standard robot type, whatever their status.
            map.put("used", robots.size());
            map.put("total", robotsTotal);
        }

        return map;
    }

}
