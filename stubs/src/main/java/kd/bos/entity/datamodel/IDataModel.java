// Stand-in of the Kingdee platform (kd.bos): the data of a form: header values and entry rows over one data row.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    /** A header value, or an entry field's value at that entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    /** Until endInit, setValue fires no events. */
    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    void setDataChanged(boolean changed);
}
