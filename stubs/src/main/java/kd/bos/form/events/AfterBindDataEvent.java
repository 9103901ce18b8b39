// Stand-in of the Kingdee platform (kd.bos): a list grid has shown its rows.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
