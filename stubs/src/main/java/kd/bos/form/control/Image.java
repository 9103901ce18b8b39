// Stand-in of the Kingdee platform (kd.bos): an image that takes uploads; keeps its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    @Override
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
