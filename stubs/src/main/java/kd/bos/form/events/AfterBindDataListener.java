// Stand-in of the Kingdee platform (kd.bos): hears that a list grid has shown its rows.
package kd.bos.form.events;

public interface AfterBindDataListener {

    void afterBindData(AfterBindDataEvent e);
}
