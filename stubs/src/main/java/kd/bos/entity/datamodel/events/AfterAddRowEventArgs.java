// Stand-in of the Kingdee platform (kd.bos): a row was added to an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterAddRowEventArgs(Object source) {
        super(source);
    }
}
