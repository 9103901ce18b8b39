// Stand-in of the Kingdee platform (kd.bos): a custom (client-side) control; keeps the data last sent to it.
package kd.bos.form.control;

public class CustomControl extends Control {

    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String state() {
        return data == null ? null : "data=" + data;
    }
}
