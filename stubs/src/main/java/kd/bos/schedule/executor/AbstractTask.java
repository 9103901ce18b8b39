// Stand-in of the Kingdee platform (kd.bos): base of a schedule task; the host runs execute and keeps what the task fed back.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private int progress;
    private String progressDesc;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    /** The task's result data, shown to whoever dispatched it when the task ends. */
    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
