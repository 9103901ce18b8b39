// Stand-in of the Kingdee platform (kd.bos): the model of a list grid: the result of its last query.
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryResult;

public class ListModel {

    private final QueryResult queryResult;

    public ListModel(QueryResult queryResult) {
        this.queryResult = queryResult;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
