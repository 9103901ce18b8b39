// Stand-in of the Kingdee platform (kd.bos): an embedded page; keeps its source url.
package kd.bos.form.control;

public class IFrame extends Control {

    private String src;

    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    public String state() {
        return src == null ? null : "src=" + src;
    }
}
