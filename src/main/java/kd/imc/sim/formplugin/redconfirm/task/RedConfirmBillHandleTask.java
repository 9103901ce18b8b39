/*
 * Runs a bulk operation on red confirmation bills as a background job and reports progress to the
 * list page while it runs. The static dispatchTask runs on the list page and packs the request
 * into the job parameters under "request". The scheduler then calls execute, which applies the
 * operation to each primary key in turn, sends progress after each one and returns a result map
 * through custom data. Whatever the outcome, the finally block clears batchstatus on every loaded
 * bill and removes the batch cache entry.
 */
package kd.imc.sim.formplugin.redconfirm.task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillListPlugin;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

public class RedConfirmBillHandleTask extends AbstractTask implements SimFormPluginConstellationUntrans{

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillHandleTask.class);

    /**
     * Builds a realtime job that runs under the current user and shows it in a progress form that
     * can be sent to the background. When that form closes, the list plugin gets a callback with
     * the key "dispatchTaskRedConfirm".
     */
    public static void dispatchTask(RedConfirmBillListPlugin listPlugin, RedConfirmBillHandleRequest request){
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(listPlugin.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("红字确认单批量异步处理", "RedConfirmBillHandleTask_0", "imc-sim-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(RedConfirmBillHandleTask.class.getName());
        // The context user id is parsed as a long, so a non-numeric id throws
        // NumberFormatException before anything is dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        Map<String, Object> params = new HashMap<>();
        params.put("request", request);

        jobInfo.setParams(params);
        // 前台进度条形式展示定时任务执行信息
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCloseCallBack(new CloseCallBack(listPlugin, "dispatchTaskRedConfirm"));
        formInfo.setCanBackground(true);
        formInfo.setTimeout(600);

        JobForm.dispatch(formInfo, listPlugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("RedConfirmBillHandleTaskStart");
        // Serialising the stored value to JSON and parsing it back yields a typed
        // RedConfirmBillHandleRequest, whatever object form the scheduler kept in the map.
        RedConfirmBillHandleRequest request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), RedConfirmBillHandleRequest.class);

        Object[] pks = request.getPks();
        String description = request.getOpDescription();
        // Removes every occurrence of that character from the description to form the operation
        // word used in the summary messages. The untouched description is still used for the first
        // progress message.
        String operate = description.replace("中", "");
        try{

            String opKey = request.getOpKey();
            feedbackProgress(0, String.format(ResManager.loadKDString("红字确认单%s", "RedConfirmBillHandleTask_1", "imc-sim-formplugin", new Object[0]), description), null);
            int totalNum = pks.length;
            int successNum = 0;
            StringBuilder failReasonBuilder = new StringBuilder();
            // A single option carrying the request's account is shared by every per-bill call.
            OperateOption option = OperateOption.create();
            option.setVariableValue("account", request.getAccount());
            for(int i = 0; i < pks.length; i++){
                Object pk = pks[i];
                // Each key is run as its own operation, so one failure does not stop the rest. A
                // null result counts as a failure but adds no reason text.
                OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, "sim_red_confirm_bill", new Object[]{pk}, option);
                if(null != operationResult && operationResult.isSuccess()){
                    successNum++;
                } else if (null != operationResult) {
                    LOGGER.info(String.format("处理失败：%s", OperationConstant.getErrorMsg(operationResult)));
                    failReasonBuilder.append(OperationConstant.getErrorMsg(operationResult)).append(";");
                }
                // Integer percentage: with 3 keys, progress goes 33, 66, 100. With no keys the
                // loop never runs, so there is no division by zero.
                int progress = (i+1)*100/totalNum;
                String desc = String.format(ResManager.loadKDString("正在处理第%1$s个红字确认单，共%2$s个红字确认单", "RedConfirmBillHandleTask_2", "imc-sim-formplugin", new Object[0]), i + 1, totalNum);

                feedbackProgress(progress, desc, new HashMap<>());
            }
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("succesNum", successNum);
            // Both branches set errMsg; only the one for partial failure appends the reasons, each
            // ending with ";". Consumers must read the count under the key "succesNum" exactly as
            // spelled here.
            if(totalNum - successNum != 0){
                result.put("errMsg", String.format(ResManager.loadKDString("红字确认单%1$s成功:%2$s条，失败:%3$s条,失败原因：%4$s", "RedConfirmBillHandleTask_3", "imc-sim-formplugin", new Object[0]), operate, successNum, totalNum - successNum, failReasonBuilder.toString()));
            }else{
                result.put("errMsg", String.format(ResManager.loadKDString("红字确认单%1$s成功:%2$s条，失败:%3$s条", "RedConfirmBillHandleTask_4", "imc-sim-formplugin", new Object[0]), operate, successNum, totalNum - successNum));
            }
            result.put("failNum", totalNum - successNum);
            this.feedbackCustomdata(result);
        }catch (Exception e){
            LOGGER.error(e.getMessage(), e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("errMsg",  String.format(ResManager.loadKDString("红字确认单%1$s失败:%2$s", "RedConfirmBillHandleTask_5", "imc-sim-formplugin", new Object[0]), operate, e.getMessage()));
            this.feedbackCustomdata(result);
        }finally {
            // Reloads only the fields it needs, clears batchstatus and saves, so the bills leave
            // the batch state even after a failure. The cache key is the first loaded bill's apply
            // tax number followed by "batchSyncOperate".
            String fields = String.join(",", "batchstatus", "salertaxno", "buyertaxno", "applicant");
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields, new QFilter("id", "in", pks).toArray());
            String applyTaxNo = RedConfirmBillHelper.getApplyTaxNo(redConfirms[0]);
            for (DynamicObject redConfirm : redConfirms) {
                redConfirm.set("batchstatus", null);
            }
            SaveServiceHelper.update(redConfirms);
            CacheHelper.remove(applyTaxNo + "batchSyncOperate");
        }

    }

}
