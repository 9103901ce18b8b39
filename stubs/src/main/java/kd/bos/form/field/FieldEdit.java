// Stand-in of the Kingdee platform (kd.bos): the editor of a field; keeps whether input is required.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Enables or locks this field in one entry row (the first argument is not used here). */
    public void setEnable(String unused, boolean enable, int row) {
        getView().setEnable(enable, row, getKey());
    }

    @Override
    public String state() {
        return mustInput ? "must input" : null;
    }
}
