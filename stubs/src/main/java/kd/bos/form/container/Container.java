// Stand-in of the Kingdee platform (kd.bos): a panel holding other controls; keeps whether it is collapsed.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    public String state() {
        return collapse ? "collapsed" : null;
    }
}
