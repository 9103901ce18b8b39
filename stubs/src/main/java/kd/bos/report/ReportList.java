// Stand-in of the Kingdee platform (kd.bos): the grid of a report's rows; keeps the rows of the last query and the listeners of its hyperlink cells.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The rows the data plug-in's query gave (set by the runner's report command). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** A click on a hyperlink cell of the n-th row: the grid's listeners get the row. */
    public boolean hyperLinkClick(String field, int row) {
        if (hyperClickListeners.isEmpty() || row >= rows.size()) {
            return false;
        }
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, field, row, rows.get(row));
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(event);
        }
        return true;
    }
}
