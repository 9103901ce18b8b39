// Stand-in of the Kingdee platform (kd.bos): hears that a list grid is about to show its rows.
package kd.bos.form.events;

public interface BeforeBindDataListener {

    void beforeBindData(BeforeBindDataEvent e);
}
