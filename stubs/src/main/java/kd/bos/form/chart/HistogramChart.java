// Stand-in of the Kingdee platform (kd.bos): a bar chart control: its axes and series, shown once refreshed.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class HistogramChart extends Control {

    private final List<BarSeries> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final Map<Position, String> margins = new LinkedHashMap<>();
    private boolean draggable;
    private boolean showTooltip;
    private XAlign titleXAlign;
    private YAlign titleYAlign;
    private String shown;

    public void clearData() {
        series.clear();
        xAxes.clear();
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        this.titleXAlign = x;
        this.titleYAlign = y;
    }

    public void setMargin(Position position, String margin) {
        margins.put(position, margin);
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        // The y axis is made but never attached, so refresh and state never show it, unlike the
        // platform chart, which draws it.
        return new Axis(name, type);
    }

    /** What the chart shows from now on: the x categories and each series' values. */
    public void refresh() {
        StringBuilder text = new StringBuilder();
        for (Axis axis : xAxes) {
            text.append(axis.getCategorys());
        }
        for (BarSeries s : series) {
            text.append(' ').append(s.getName()).append('=').append(s.getData());
        }
        shown = text.toString().trim();
    }

    @Override
    public String state() {
        return shown == null ? null : "chart " + shown;
    }
}
