// Stand-in of the Kingdee platform (kd.bos): base data by organisation. A row of base data is usable by an organisation when
// that organisation created it (createorg), when it has no createorg, or when a store row of bd_assign
// ({"entity": name, "dataid": id, "org": id}) assigns it to the organisation.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Long> assigned = new ArrayList<>();
        QFilter byOrg = new QFilter("entity", "=", entityName).and("org", "=", orgId);
        for (DynamicObject row : DataStore.select("bd_assign", byOrg.toArray())) {
            assigned.add(DataStore.toLong(row.get("dataid")));
        }
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg")).or(new QFilter("id", "in", assigned));
    }

    /** The organisations each data row is assigned to (data ids without an assignment are left out). */
    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entityName, Long createOrgId, String appId) {
        Map<Long, Object> data = new HashMap<>();
        QFilter filter = new QFilter("entity", "=", entityName).and("dataid", "in", dataIds);
        for (DynamicObject row : DataStore.select("bd_assign", filter.toArray())) {
            @SuppressWarnings("unchecked")
            List<Long> orgs = (List<Long>) data.computeIfAbsent(DataStore.toLong(row.get("dataid")), k -> new ArrayList<Long>());
            orgs.add(DataStore.toLong(row.get("org")));
        }
        AssignQueryResponse response = new AssignQueryResponse();
        response.setData(data);
        return response;
    }
}
