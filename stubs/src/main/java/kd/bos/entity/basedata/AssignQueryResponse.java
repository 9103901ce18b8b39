// Stand-in of the Kingdee platform (kd.bos): the answer to a base-data assignment query: the assigned organisations by data id, or an error message.
package kd.bos.entity.basedata;

import java.util.Map;

public class AssignQueryResponse {

    private Map<Long, Object> data;
    private String errorMsg;

    public Map<Long, Object> getData() {
        return data;
    }

    public void setData(Map<Long, Object> data) {
        this.data = data;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
