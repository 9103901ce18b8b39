// Stand-in of the Kingdee platform (kd.bos): hears a progress bar's ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
