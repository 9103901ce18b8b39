// Stand-in of the Kingdee platform (kd.bos): hears clicks on buttons and other controls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
