// Stand-in of the Kingdee platform (kd.bos): adding rows to an entry and moving its current row.
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    int createNewEntryRow(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
