// Stand-in of the Kingdee platform (kd.bos): the grid of an entry; keeps the selected rows and its row-click and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    /** Selects rows; the focus row becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
