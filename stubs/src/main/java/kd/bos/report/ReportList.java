// Stand-in of the Kingdee platform (kd.bos): the grid of a report's rows; keeps the listeners of its hyperlink cells.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
