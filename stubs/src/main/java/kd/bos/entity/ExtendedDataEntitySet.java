// Stand-in of the Kingdee platform (kd.bos): the rows a conversion made, by entity or entry key, in order.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> rows = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity row) {
        rows.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(row);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = rows.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
