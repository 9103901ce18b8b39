// Stand-in of the Kingdee platform (kd.bos): a bar series of a chart: its name, values and style.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a bar series; only its name and data values can be read back, while the style settings are
 * just stored.
 */
public class BarSeries {

    private final String name;
    private final List<Object> data = new ArrayList<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();
    private String barWidth;
    private String color;
    private Label label;

    public BarSeries(String name) {
        this.name = name;
    }

    public void addData(Object value) {
        data.add(value);
    }

    public List<Object> getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }
}
