// Stand-in of the Kingdee platform (kd.bos): a toolbar; keeps its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    @Override
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
