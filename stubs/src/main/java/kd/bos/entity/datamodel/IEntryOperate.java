// Stand-in of the Kingdee platform (kd.bos): adding rows to an entry and moving its current row.
package kd.bos.entity.datamodel;

public interface IEntryOperate {

    int createNewEntryRow(String entryKey);

    /** Inserts a new row before the given row (at the end when past it); returns its index. */
    int insertEntryRow(String entryKey, int row);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
