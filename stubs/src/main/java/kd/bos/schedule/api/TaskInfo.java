// Stand-in of the Kingdee platform (kd.bos): the state of a dispatched task: whether it ended and the data it fed back (JSON).
package kd.bos.schedule.api;

public class TaskInfo {

    private boolean taskEnd;
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
