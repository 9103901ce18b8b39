// Stand-in of the Kingdee platform (kd.bos): text entered in a search box: the fields searched and the text.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        super(source);
        this.searchFields = searchFields;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
