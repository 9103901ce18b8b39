// Stand-in of the Kingdee platform (kd.bos): the progress form of a dispatched job; here the job runs at once, then the form closes with the task's state.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Registry;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {

    private JobForm() {
    }

    /** Runs the job's task with its parameters read back from JSON; the close callback gets {"taskinfo": TaskInfo as JSON} with the data the task fed back. */
    public static void dispatch(JobFormInfo formInfo, IFormView view) {
        JobInfo job = formInfo.getJobInfo();
        AbstractTask task = (AbstractTask) Registry.newInstance(job.getTaskClassname());
        // the parameters reach the task as the scheduler stores them: as JSON
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : JSON.parseObject(JSON.toJSONString(job.getParams()));
        task.execute(RequestContext.get(), params);
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setTaskEnd(true);
        if (task.getCustomData() != null) {
            taskInfo.setData(JSON.toJSONString(task.getCustomData()));
        }
        if (formInfo.getCloseCallBack() != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            formInfo.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(view, formInfo.getCloseCallBack().getActionId(), returnData));
        }
    }
}
