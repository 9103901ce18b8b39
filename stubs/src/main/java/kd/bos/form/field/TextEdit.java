// Stand-in of the Kingdee platform (kd.bos): the editor of a text field; keeps its click and button-click listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addButtonClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
