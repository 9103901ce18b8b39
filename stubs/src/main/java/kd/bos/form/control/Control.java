// Stand-in of the Kingdee platform (kd.bos): a control of a form, made on demand by its key.
package kd.bos.form.control;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
