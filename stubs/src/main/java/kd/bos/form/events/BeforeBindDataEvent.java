// Stand-in of the Kingdee platform (kd.bos): a list grid is about to show its rows.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
