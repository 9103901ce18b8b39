// Stand-in of the Kingdee platform (kd.bos): how a job is shown while it runs: its job, close callback and options.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private final JobInfo jobInfo;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private int timeout;
    private String clickClassName;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The class that handles a click on the job's notice when it ran in the background (here jobs run in the foreground). */
    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
