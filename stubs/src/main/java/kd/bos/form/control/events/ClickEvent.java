// Stand-in of the Kingdee platform (kd.bos): a click on a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ClickEvent(Object source) {
        super(source);
    }
}
