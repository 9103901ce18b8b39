// Stand-in of the Kingdee platform (kd.bos): the source rows a conversion was asked for.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BeforeBuildRowConditionEventArgs {

    private final List<ListSelectedRow> selectedRows;

    public BeforeBuildRowConditionEventArgs(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }
}
