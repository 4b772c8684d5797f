// Stand-in for the host platform: a series of a pie chart; keeps its data and settings.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {
    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private String innerRadius;
    private String outerRadius;
    private final Map<String, Object> propValues = new LinkedHashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data == null ? new ItemValue[0] : data.clone();
    }

    public void setRadius(String innerRadius, String outerRadius) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public String getInnerRadius() {
        return innerRadius;
    }

    public String getOuterRadius() {
        return outerRadius;
    }

    public void setPropValue(String prop, Object value) {
        propValues.put(prop, value);
    }

    public Object getPropValue(String prop) {
        return propValues.get(prop);
    }

    public Map<String, Object> getPropValues() {
        return propValues;
    }
}
