// Stand-in of the Kingdee platform (kd.bos): horizontal alignment of a chart title.
package kd.bos.form.chart;

public enum XAlign {
    left
}
