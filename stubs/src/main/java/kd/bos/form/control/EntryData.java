// Stand-in of the Kingdee platform (kd.bos): the rows an entry grid shows.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    /** The grid's paging data: "rowcount", the number of rows. */
    public Map<String, Object> getData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rowcount", dataEntitys.length);
        return data;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
