// Stand-in of the Kingdee platform (kd.bos): an axis of a chart: its name, kind, categories and style properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final String name;
    private final AxisType type;
    private final List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys.clear();
        this.categorys.addAll(categorys);
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }
}
