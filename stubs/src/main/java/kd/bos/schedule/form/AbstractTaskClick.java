// Stand-in of the Kingdee platform (kd.bos): base of the handler of a click on a background job's notice: the job's task state and the main view.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private TaskInfo taskInfo;
    private IFormView mainView;

    public void initialize(TaskInfo taskInfo, IFormView mainView) {
        this.taskInfo = taskInfo;
        this.mainView = mainView;
    }

    public abstract void click(ClickEventArgs args);

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }
}
