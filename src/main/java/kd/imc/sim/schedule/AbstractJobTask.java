/*
 * Launches this task as a realtime background job from a list or form plugin and reacts when the
 * job's progress form closes. Both dispatch methods build a JobInfo that carries the caller's
 * request, then open the platform job form with a close callback tagged "dispatchTask". The
 * caller's close handler passes the returned map to dispatchTaskCloseCallback. That method decodes
 * the task info and, for a finished task whose data JSON has "success" true, shows its errMsg as a
 * success notice and refreshes the list.
 */
package kd.imc.sim.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractJobTask extends AbstractTask {
    /**
     * 调度任务
     */
    public void dispatchTask(AbstractListPlugin listPlugin, Object request, String description) {
        // 发起异步任务
        JobInfo jobInfo = createJobInfo(listPlugin.getView(), request, description, null);
        // The list variant passes no task name, so the job always runs this subclass.
        formInfo(jobInfo, listPlugin, listPlugin.getView());
    }

    /**
     * 调度任务
     */
    public void formDispatchTask(AbstractFormPlugin formPlugin, Object request, String description, String taskName) {
        // 发起异步任务
        JobInfo jobInfo = createJobInfo(formPlugin.getView(), request, description, taskName);
        // Unlike the list variant, a caller-supplied taskName can make the job run a different
        // task class.
        formInfo(jobInfo, formPlugin, formPlugin.getView());
    }

    private JobInfo createJobInfo(IFormView view, Object request, String description, String taskName) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(description);
        jobInfo.setId(UUID.randomUUID().toString());
        // The job runs as the current user; this requires the context user id to parse as a long.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // A null or empty taskName falls back to the concrete subclass, e.g. a subclass named
        // XTask runs XTask.
        if (StringUtils.isEmpty(taskName)) {
            jobInfo.setTaskClassname(this.getClass().getName());
        } else {
            jobInfo.setTaskClassname(taskName);
        }

        Map<String, Object> params = new HashMap<>();
        //请求参数
        params.put("request", request);
        jobInfo.setParams(params);
        return jobInfo;
    }

    private void formInfo(JobInfo jobInfo, IFormPlugin plugin, IFormView view) {
        // 跳转动态表单
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // A plugin's close handler must match this action id to forward return data to
        // dispatchTaskCloseCallback.
        formInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTask"));
        formInfo.setCanBackground(true); //支持后台运行
        // 1 * 60 * 60 evaluates to 3600.
        formInfo.setTimeout(1 * 60 * 60);
        JobForm.dispatch(formInfo, view);
    }

    /**
     * 调度任务回调函数
     */
    @SuppressWarnings("unchecked")
    public static void dispatchTaskCloseCallback(AbstractListPlugin listPlugin, Object returnData) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        String taskInfoStr = (String) result.get("taskinfo");

        // Blank task info leads to no message and no refresh.
        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // Unfinished tasks are ignored here.
            if (taskInfo.isTaskEnd()) {
                // 任务结束
                String dataStr = taskInfo.getData();
                if (StringUtils.isNotBlank(taskInfo.getData())) {
                    Map<String, Object> data = SerializationUtils.fromJsonString(dataStr, Map.class);
                    Boolean success = (Boolean) data.get("success");
                    if (success) {
                        // 提示信息
                        listPlugin.getView().showSuccessNotification((String) data.get("errMsg"));
                        // 刷新列表
                        listPlugin.getView().invokeOperation("refresh");
                    } else {
                        // On failure, errMsg is shown as a tip, and the list is not refreshed.
                        listPlugin.getView().showTipNotification((String) data.get("errMsg"));
                    }
                }
            }
        }
    }
}
