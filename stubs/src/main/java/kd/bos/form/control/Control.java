// Stand-in of the Kingdee platform (kd.bos): a control of a form, made on demand by its key.
package kd.bos.form.control;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;

public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** What the control shows beyond the model's values (for the runner's show), or null. */
    public String state() {
        return null;
    }

    /** Listeners a click on this control reaches besides the form's click listeners. */
    public List<ClickListener> getClickListeners() {
        return Collections.emptyList();
    }

    /** Listeners an upload through this control reaches. */
    public List<UploadListener> getUploadListeners() {
        return Collections.emptyList();
    }
}
