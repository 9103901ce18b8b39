// Stand-in of the Kingdee platform (kd.bos): the grid of a list; keeps the selected rows and the current one.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int current = -1;

    /** Selects the rows of these primary keys; the one at index current gets the focus. */
    public void select(List<Object> primaryKeys, int current) {
        selectedRows.clear();
        for (Object pk : primaryKeys) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        this.current = current;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current >= 0 && current < selectedRows.size() ? selectedRows.get(current) : null;
    }
}
