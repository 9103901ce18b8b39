// Stand-in of the Kingdee platform (kd.bos): vertical alignment of a chart title.
package kd.bos.form.chart;

public enum YAlign {
    top
}
