// Stand-in of the Kingdee platform (kd.bos): the filter panel of a list page; keeps its bill and listeners; fires its search.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainer extends Control {

    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchClickListeners = new ArrayList<>();
    private String billFormId;
    private boolean needShareScheme = true;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        this.needShareScheme = needShareScheme;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public List<FilterContainerInitListener> getInitListeners() {
        return initListeners;
    }

    /** The search button: the listeners get the values chosen in the panel. */
    public void search(SearchClickEvent event) {
        for (AfterSearchClickListener listener : new ArrayList<>(searchClickListeners)) {
            listener.click(event);
        }
    }
}
