// Stand-in of the Kingdee platform (kd.bos): what a list is opened with: also whether one row or many may be chosen, and the keys of a linked query.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
    private final FilterParameter listFilterParameter = new FilterParameter();
    private boolean multiSelect;

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    /** Filters the list is opened with. */
    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
