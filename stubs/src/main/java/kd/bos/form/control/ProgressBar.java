// Stand-in of the Kingdee platform (kd.bos): a progress bar; keeps its percent, whether it runs, and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/**
 * Holds a progress bar's percent and listeners; start only sets the flag that makes state report
 * the percent.
 */
public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private int percent;
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void start() {
        started = true;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public String state() {
        return started ? "progress=" + percent + "%" : null;
    }
}
