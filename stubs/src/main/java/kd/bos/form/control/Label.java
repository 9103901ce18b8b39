// Stand-in of the Kingdee platform (kd.bos): a label; keeps its text.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String state() {
        return text == null ? null : "text=" + text;
    }
}
