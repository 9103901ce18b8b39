// Stand-in of the Kingdee platform (kd.bos): hears removals from a chosen-rows box.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent evt);
}
