// Stand-in of the Kingdee platform (kd.bos): a common column of a filter panel.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
