// Stand-in of the Kingdee platform (kd.bos): gives a list grid its rows: the stored rows of its entity that pass its filters, in its order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Rows;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entity;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Set by the grid before it asks for rows. */
    public void setQuery(String entity, List<QFilter> filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Rows.load(entity, filters.toArray(new QFilter[0]), orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && (limit < 0 || i < start + limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
