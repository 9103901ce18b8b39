// Stand-in of the Kingdee platform (kd.bos): what a form is opened with: its id, status, custom parameters, open style and close callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FormShowParameter {

    private String formId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String caption;
    private String pageId;
    private boolean showTitle = true;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, serialized(value));
    }

    public void setCustomParams(Map<String, Object> params) {
        params.forEach(this::setCustomParam);
    }

    /** A data row handed to a page reaches it serialized: a JSON object (references as objects, entries as arrays). */
    private static Object serialized(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            ((DynamicObject) value).values().forEach((k, v) -> json.put(k, serialized(v)));
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(serialized(row));
            }
            return rows;
        }
        return value;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The app a form belongs to: the part of its id before the first '_' (sim_vatinvoice: sim). */
    public String getAppId() {
        return formId != null && formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId;
    }
}
