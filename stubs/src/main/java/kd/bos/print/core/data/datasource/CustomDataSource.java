// Stand-in of the Kingdee platform (kd.bos): the data source of a print template: the bill printed and its main data row.
package kd.bos.print.core.data.datasource;

import kd.bos.print.core.data.DataRowSet;

public class CustomDataSource {

    private final String formId;
    private final Object pkId;
    private final DataRowSet mainDataRow;

    public CustomDataSource(String formId, Object pkId, DataRowSet mainDataRow) {
        this.formId = formId;
        this.pkId = pkId;
        this.mainDataRow = mainDataRow;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public DataRowSet getMainDataRow() {
        return mainDataRow;
    }
}
