// Stand-in for the host platform: a pie chart control; keeps its series and settings.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PieChart extends Control {

    /** Removes the series shown. */
    public void clearData() {
        getSeries().clear();
    }

    /** Adds a new empty series named name and returns it. */
    public PieSeries createPieSeries(String name) {
        PieSeries series = new PieSeries(name);
        getSeries().add(series);
        return series;
    }

    @SuppressWarnings("unchecked")
    public List<PieSeries> getSeries() {
        return (List<PieSeries>) getState().computeIfAbsent("series", k -> new ArrayList<PieSeries>());
    }

    public void setShowTitle(boolean showTitle) {
        getState().put("showTitle", showTitle);
    }

    public boolean isShowTitle() {
        return Boolean.TRUE.equals(getState().get("showTitle"));
    }

    public void setShowTooltip(boolean showTooltip) {
        getState().put("showTooltip", showTooltip);
    }

    public boolean isShowTooltip() {
        return Boolean.TRUE.equals(getState().get("showTooltip"));
    }

    public void setTitlePropValue(String prop, Object value) {
        getTitlePropValues().put(prop, value);
    }

    /** The title settings (for example "text"). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getTitlePropValues() {
        return (Map<String, Object>) getState().computeIfAbsent("title", k -> new LinkedHashMap<String, Object>());
    }
}
