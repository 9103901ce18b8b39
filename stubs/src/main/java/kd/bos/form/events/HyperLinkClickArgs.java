// Stand-in of the Kingdee platform (kd.bos): a click on a hyperlink field of a list.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final String fieldName;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
