// Stand-in of the Kingdee platform (kd.bos): the box of rows chosen so far in a selection page; keeps its items and remove listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addItems(List<ValueTextItem> added) {
        items.addAll(added);
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    @Override
    public String state() {
        List<String> values = new ArrayList<>();
        for (ValueTextItem item : items) {
            values.add(item.getValue());
        }
        return values.isEmpty() ? null : "items " + values;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    /** A remove-all reaches the listener's RemoveClick with no item value. */
    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    public List<F7SelectedListRemoveListener> getRemoveListeners() {
        return removeListeners;
    }

    public List<F7SelectedListRemoveListener> getRemoveAllListeners() {
        return removeAllListeners;
    }
}
