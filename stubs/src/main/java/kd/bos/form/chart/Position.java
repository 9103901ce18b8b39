// Stand-in of the Kingdee platform (kd.bos): a side of a chart.
package kd.bos.form.chart;

public enum Position {
    left, right, top
}
