/*
 * A scheduled retry of failed invoice callbacks stored in invsm_callback_log. It selects up to 100
 * of the newest rows whose status is not "0", whose business type is one of four callback codes,
 * whose target system is not "originalbill" and whose retry count is below 10. Only rows created
 * between a start two days before the truncated current date and two minutes before now are
 * included. Rows of the invoiceError or billError callback type are handed straight to
 * SendCallBackHelper. Every other row is first converted to a CallbackLogVo. In a second pass,
 * each of these is serialized to JSON and sent through CallbackHelperUtil.callbackHandler.
 */
package kd.imc.sim.formplugin.openapi.callback;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.helper.callback.SendCallBackHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 回调平台发票定时任务
 */
public class CallbackTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CallbackTask.class);

    /**
     * These four codes (invoice open, cancel, red and ALLE invoice open) feed the "in" filter.
     * Rows with any other business type are never retried by this task.
     */
    private static final String[] businessTypes = {OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode()
             , OpenApiCallbackInterfaceCodeEnum.INVOICE_CANCEL.getCode()
             , OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode()
            ,OpenApiCallbackInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode()};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("CallbackTask 定时任务start");
        }
        Date today = new Date();
        // The window ends two minutes in the past, so very recent records are not retried yet. For
        // example, a run at 10:00 uses 09:58 as the upper bound.
        Date timeStart = DateUtils.addDay(DateUtils.trunc(today),-2);
        Date timeEnd = DateUtils.addMinute(today,-2);
        //查询回调失败的记录
        QFilter timeFilter = new QFilter("create_time", "<", timeEnd)
                .and("create_time", ">=", timeStart)
                .and("callback_status", "!=", "0")
                .and("business_type", "in", businessTypes)
                .and("targetsystem", "!=", "originalbill")
                .and("retry_times","<",10);

        // Rows are sorted by create_time descending and capped at 100 from offset 0. When more
        // than 100 rows match, the older ones are only reached on later runs.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("invsm_callback_log",
                PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_log"), timeFilter.toArray(),
                "create_time desc",0,100);
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("CallbackTask_List_size:"+dynamicObjects.length);
        }
        if(dynamicObjects.length==0){
            return;
        }
        List<CallbackLogVo> callbackLogList = new ArrayList<>(dynamicObjects.length);
        // Error-type rows are dispatched here and skipped with continue. Only the remaining rows
        // reach the callback loop below.
        for(DynamicObject callBackLogDynamicObject:dynamicObjects){
            //发票异常或单据异常类型的记录单独处理
            if(CallBackLogTypeEnum.invoiceError.getValue().equals(callBackLogDynamicObject.getString("callbacktype"))
                    || CallBackLogTypeEnum.billError.getValue().equals(callBackLogDynamicObject.getString("callbacktype"))) {
                SendCallBackHelper.handlerErrorCallBackTask(callBackLogDynamicObject);
                continue;
            }
            // Each row's fields are copied into a CallbackLogVo. Its JSON form is what
            // callbackHandler receives.
            CallbackLogVo callbackVo = DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, callBackLogDynamicObject);
            callbackLogList.add(callbackVo);
        }
        for(CallbackLogVo callbackLog:callbackLogList) {
            if(LOGGER.isInfoEnabled()){
                LOGGER.info(String.format("CallbackTask_发票代码：%s，号码%s，回调类型%s，进行重试回调第%s次",
                        callbackLog.getInvoiceCode(),callbackLog.getInvoiceNo(),
                        callbackLog.getBusinessType(),callbackLog.getRetryTimes()));
            }
            // Callbacks are sent one at a time in the order collected, newest record first.
            CallbackHelperUtil.callbackHandler(JSON.toJSONString(callbackLog), 1);
        }
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("CallbackTask 发票回调定时任务end");
        }
    }
}
