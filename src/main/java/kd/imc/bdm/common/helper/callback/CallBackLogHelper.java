/*
 * Builds an unsaved invsm_callback_log record from a CallBackProcessVo. It copies the invoice
 * identity and the callback target, and starts the record in status 1 with zero retries. Callers
 * must persist the returned object themselves. With checkRepeat set, the method first queries for
 * an existing log and returns null instead of building a duplicate.
 */
package kd.imc.bdm.common.helper.callback;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.CallBackProcessVo;

/**
 * 回调日志（invsm_callback_log）
 */
public final class CallBackLogHelper {

    private static final String CALLBACK_LOG = "invsm_callback_log";

    private CallBackLogHelper() {
    }

    /**
     * 新的（未保存的）回调日志，待回调；地址为空时回调时取业务系统的地址
     *
     * @param issueType 发票的开票类型
     * @param checkRepeat 同一发票、业务类型、地址、批次已有日志时不再生成（返回null）
     */
    public static DynamicObject createCallBackObj(CallBackProcessVo vo, String issueType, boolean checkRepeat) {
        DynamicObject invoice = vo.getInvoice();
        // The duplicate check needs all four of invoice id, business type, callback url and
        // callback number to match. A log that differs in any one of them still allows a new
        // record.
        if (checkRepeat && QueryServiceHelper.exists(CALLBACK_LOG, new QFilter("invoiceid", "=", invoice.getPkValue())
                .and("business_type", "=", vo.getBusinessType()).and("callback_url", "=", vo.getCallbackUrl())
                .and("callbackno", "=", vo.getCallbackno()).toArray())) {
            return null;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(CALLBACK_LOG);
        log.set("invoiceid", invoice.getPkValue());
        log.set("invoicecode", invoice.getString("invoicecode"));
        log.set("invoiceno", invoice.getString("invoiceno"));
        log.set("issuetype", issueType);
        log.set("business_type", vo.getBusinessType());
        // The same system source is written to both business_system_code and targetsystem.
        log.set("business_system_code", vo.getSystemSource());
        log.set("targetsystem", vo.getSystemSource());
        log.set("callback_url", vo.getCallbackUrl());
        log.set("callbackno", vo.getCallbackno());
        log.set("callback_status", "1");
        log.set("retry_times", 0);
        // The creation time is taken when the object is built, not when it is later saved.
        log.set("create_time", new Date());
        return log;
    }
}
