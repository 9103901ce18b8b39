// Stand-in of the Kingdee platform (kd.bos): the data of a form: header values and entry rows over one data row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {

    /** A header value, or an entry field's value at that entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** A sub-entry field's value at a row under the given row of its header entry. */
    void setValue(String key, Object value, int row, int parentRow);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    /** Removes the entry rows that hold no value. */
    void clearNoDataRow();

    /** Until endInit, setValue fires no events. */
    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    /** The data row; with includeEntry false the stand-in gives the same row (entries are always loaded). */
    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void setDataChanged(boolean changed);
}
