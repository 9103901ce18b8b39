// Stand-in of the Kingdee platform (kd.bos): hears row clicks on an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
