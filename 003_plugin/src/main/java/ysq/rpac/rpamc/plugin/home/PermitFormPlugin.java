/*
 * Draws three ring charts of license use for robots, assistants and studios, once on new data and
 * again on refresh. drawChart asks getLicenseUseStatus for a used/total pair per chart key, clamps
 * used to total, splits the ring into used and unused slices and writes used/total as a centered
 * title. Totals come from LicenseUtils.licenseNums(), while used counts are all ysq_rpa_agent rows
 * of the matching agent type.
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * @ClassName: PermitFormPlugin
 * @Description: 许可使用情况统计
 */
public class PermitFormPlugin extends AbstractFormPlugin{

    /**
     * Chart control keys; drawChart also passes them to getLicenseUseStatus to choose which
     * license count and agent type apply.
     */
    public static final String YSQ_PIE_ROBOT = "ysq_pie_robot";
    public static final String YSQ_PIE_ASSISTANT = "ysq_pie_assistant";
    public static final String YSQ_PIE_STUDIO = "ysq_pie_studio";
    private static final String YSQ_REFRESH = "ysq_refresh";
    private static final String PIT_TITLE = "许可使用情况";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        drawChart(YSQ_PIE_ROBOT);
        drawChart(YSQ_PIE_ASSISTANT);
        drawChart(YSQ_PIE_STUDIO);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{YSQ_REFRESH});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (YSQ_REFRESH.equals(control.getKey())){
            drawChart(PermitFormPlugin.YSQ_PIE_ROBOT);
            drawChart(PermitFormPlugin.YSQ_PIE_ASSISTANT);
            drawChart(PermitFormPlugin.YSQ_PIE_STUDIO);
        }
    }

    //ckey:控件id
    private void drawChart(String ckey){
        // Existing data is cleared first so each redraw starts from an empty chart.
        PieChart assistantPieChart = getControl(ckey);
        assistantPieChart.clearData();
        assistantPieChart.setShowTooltip(true);
        Map<String,String> color = new HashMap<>();
        color.put("used","#00CFFF");
        color.put("notUse","#CCCCCC");

        Map<String, Integer> licenseUseMap = getLicenseUseStatus(ckey);
        Integer used = licenseUseMap.get("used");
        Integer total = licenseUseMap.get("total");
        // 已用数量可能大于许可数量，截断为许可数量以便绘图
        if(used > total){
            used = total;
        }
        // Example: a total of 5 with 7 agents gives used 5, notUse 0 and title 5/5; a null or zero
        // license total gives 0 and 0 and title 0/0.
        int notUse =  total - used;
        Map<String, ItemValue[]> resMap = new HashMap<>();
        ItemValue[] itemValues = new ItemValue[2];
        itemValues[0] = new ItemValue("已用许可",used, color.get("used"));
        itemValues[1] = new ItemValue("未使用许可",notUse, color.get("notUse"));
        resMap.put(PIT_TITLE,itemValues);
        // resMap holds a single entry, so the loop builds exactly one series titled 许可使用情况.
        for (Map.Entry<String, ItemValue[]> entry : resMap.entrySet()) {
            PieSeries series = assistantPieChart.createPieSeries(entry.getKey());
            // Inner and outer radius make a ring, leaving the middle free for the used/total title
            // set below.
            series.setRadius("40%", "60%");
            setSeriesData(series, entry.getValue());
        }
        assistantPieChart.setShowTitle(true);
        assistantPieChart.setTitlePropValue("text", used + "/" + total);
        assistantPieChart.setTitlePropValue("top", "center");
        assistantPieChart.setTitlePropValue("left", "center");
        // Pushes the changed chart to the client.
        this.getView().updateView(ckey);
    }

    /**
     * Sets the two slices, then builds labelLine as {normal: {show: false}}; returns the same
     * series it was given.
     */
    private PieSeries setSeriesData(PieSeries series, ItemValue[] items) {
        series.setData(items);
        // 隐藏标签引导线
        Map<String, Map<String, Boolean>> map02 = new HashMap<>();
        Map<String, Boolean> normalMap02 = new HashMap<>();
        map02.put("normal", normalMap02);
        normalMap02.put("show", false);
        series.setPropValue("labelLine", map02);
        return series;
    }

    // used:已用数量, total:许可总数
    private Map<String, Integer> getLicenseUseStatus(String agentType){
        // When the license total is null or zero the agent query is skipped and both values are 0;
        // otherwise used is the count of every ysq_rpa_agent row of that type, with no org filter.
        LicenseVO licenseVO = LicenseUtils.licenseNums();
        HashMap<String, Integer> map = new HashMap<>();
        if(YSQ_PIE_ROBOT.equals(agentType)){
           Integer robotsTotal =  licenseVO.getRobots();
           if(robotsTotal == null || robotsTotal == 0){
               map.put("used", 0);
               map.put("total", 0);
           }else{
               // 已使用机器人数量
               DynamicObjectCollection robots = QueryServiceHelper.query("ysq_rpa_agent", "id",
                       new QFilter[]{ new QFilter("ysq_agent_type", "=","robot")});

               map.put("used",robots.size());
               map.put("total", robotsTotal);
           }
        }else if(YSQ_PIE_ASSISTANT.equals(agentType)){
            Integer assistantTotal =  licenseVO.getAssistants();
            if(assistantTotal == null || assistantTotal == 0){
                map.put("used", 0);
                map.put("total", 0);
            }else{
                // 已使用助理数量
                DynamicObjectCollection assistant = QueryServiceHelper.query("ysq_rpa_agent", "id",
                        new QFilter[]{ new QFilter("ysq_agent_type", "=","assistant")});
                map.put("used",assistant.size());
                map.put("total", assistantTotal);
            }
        }else if(YSQ_PIE_STUDIO.equals(agentType)){
            Integer studioTotal =  licenseVO.getStudios();
            if(studioTotal == null || studioTotal == 0){
                map.put("used", 0);
                map.put("total", 0);
            }else{
                // 已使用Studio数量
                DynamicObjectCollection studio = QueryServiceHelper.query("ysq_rpa_agent", "id",
                        new QFilter[]{ new QFilter("ysq_agent_type", "=","studio")});
                map.put("used",studio.size());
                map.put("total", studioTotal);
            }
        }
        return map;
    }


}
