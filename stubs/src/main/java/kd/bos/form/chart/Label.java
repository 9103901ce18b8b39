// Stand-in of the Kingdee platform (kd.bos): the value labels of a chart series.
package kd.bos.form.chart;

public class Label {

    private boolean show;
    private Position position;
    private String color;
    private String formatter;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
