// Stand-in of the Kingdee platform (kd.bos): a selected row of a list: its primary key, bill number, number and main org.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private String billNo;
    private String number;
    private Long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** The selected row of a list grid: billno, number and org come from the row's fields of those names. */
    public ListSelectedRow(DynamicObject row) {
        this(row.getPkValue());
        this.billNo = row.getString("billno");
        this.number = row.getString("number");
        DynamicObject org = row.getDynamicObject("org");
        this.mainOrgId = org == null ? null : (Long) org.getPkValue();
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getNumber() {
        return number;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }
}
