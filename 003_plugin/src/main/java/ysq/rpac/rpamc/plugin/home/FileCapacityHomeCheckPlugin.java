/*
 * Draws a home-page pie chart of shared-file space usage and redraws it when refresh is clicked.
 * afterCreateNewData and the refresh click both call drawChart. drawChart reads used and total
 * from ShareFileServiceHelper.getFileCapacity, caps used at total, and plots used and remaining
 * space as two slices in MB. It puts the used percentage in the chart title. setSeriesData fills
 * the series and hides the slice label lines.
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;

/**
 * <p>   主页文件空间使用情况面板
 */
public class FileCapacityHomeCheckPlugin extends AbstractFormPlugin {

    public static final String YSQ_PIE_ROBOT = "ysq_pie_file";
    /**
     * 刷新  图表标题文字
     */
    private static final String YSQ_REFRESH = "ysq_refresh";
    private static final String PIT_TITLE = "文件空间使用情况";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        drawChart(YSQ_PIE_ROBOT);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(YSQ_REFRESH);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (YSQ_REFRESH.equals(control.getKey())) {
            drawChart(YSQ_PIE_ROBOT);
        }
    }
    /**
     * 文件空间使用情况饼图
     *
     * @param ckey
     */
    private void drawChart(String ckey) {
        PieChart assistantPieChart = this.getControl(ckey);
        // Clearing first makes a refresh replace the existing series instead of adding a second
        // one.
        assistantPieChart.clearData();
        //展示Tooltip组件
        assistantPieChart.setShowTooltip(true);

        //数据颜色key
        Map<String, String> color = new HashMap<>();
        color.put("used", "#00CFFF");
        color.put("notUse", "#CCCCCC");

        //创建文件空间使用情况的饼图
        Map<String, Long> licenseUseMap = ShareFileServiceHelper.getFileCapacity();
        Long used = licenseUseMap.get("used");
        Long total = licenseUseMap.get("total");
        // Capping keeps the remaining slice from going negative and the title at most 100%.
        if (used > total ){
            used = total;
        }

        long notUse =  total - used;
        Map<String, ItemValue[]> resMap = new HashMap<>();
        resMap.put(PIT_TITLE,
                new ItemValue[]{new ItemValue("已用(MB)", used / 1024 / 1024,
                        color.get("used")),
                 new ItemValue("未使用(MB)", notUse / 1024 / 1024, color.get("notUse"))});

        PieSeries series = assistantPieChart.createPieSeries(PIT_TITLE);
        // Inner and outer radii draw a ring, leaving the centre for the percentage title placed
        // there below.
        series.setRadius("40%", "60%");
        setSeriesData(series, resMap.get(PIT_TITLE));

        assistantPieChart.setShowTitle(true);
        // Integer percentage, truncated: used 300 of total 1000 gives "30%".
        assistantPieChart.setTitlePropValue("text",(used*100/total)+"%");
        assistantPieChart.setTitlePropValue("top","center");
        assistantPieChart.setTitlePropValue("left","center");

        // Chart changes made on the server reach the page only after this update.
        this.getView().updateView(ckey);
    }



    /**
     * 为PieSeries设置数据
     * @param series
     * @param items
     * @return PieSeries
     */
    private PieSeries setSeriesData(PieSeries series, ItemValue[] items) {
        series.setData(items);
        Map<String, Map<String, Boolean>> map02 = new HashMap<>();
        Map<String, Boolean> normalMap02 = new HashMap<>();
        map02.put("normal", normalMap02);
        // The "normal" state with show false hides the line joining each slice to its label.
        normalMap02.put("show", false);
        series.setPropValue("labelLine", map02);
        return series;
    }

    /**
     * 格式化文件大小
     * @param size
     * @return
     */
    private String formateSize(Integer size){
        String unit = "B";
        if ((size/1024) >0){
            size = size/1024;
            unit = "KB";
            if ((size/1024)>0){
                size = size/1024;
                unit = "MB";
                if ((size/1024)>0){
                    size = size/1024;
                    unit = "GB";
                }
            }
        }

        return size+unit;
    }

}
