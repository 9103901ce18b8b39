// Stand-in of the Kingdee platform (kd.bos): hears row clicks on a list grid.
package kd.bos.list.events;

public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
