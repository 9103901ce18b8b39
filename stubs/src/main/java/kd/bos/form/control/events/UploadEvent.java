// Stand-in of the Kingdee platform (kd.bos): files were uploaded through a control: their urls and names.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String callbackKey;
    private final Object[] urls;
    private final Object[] names;

    public UploadEvent(Object source, String callbackKey, Object[] urls, Object[] names) {
        super(source);
        this.callbackKey = callbackKey;
        this.urls = urls;
        this.names = names;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }
}
