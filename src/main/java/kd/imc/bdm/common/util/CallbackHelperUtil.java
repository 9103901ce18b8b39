/*
 * Sends invoice results to the business systems configured in bdm_business_system and keeps one
 * invsm_callback_log row per target URL. sendCallbackMessage writes each row as failed with zero
 * retries, then sends at once. callbackHandler finds a row from its JSON (by id, or by invoice
 * number, business type and code), reloads the invoice and sends again. Both paths end in
 * sendCallback, which posts the body and stores status, message, retry count and update time on
 * the row. postEas is a separate call that returns the EAS answer instead of writing a log row.
 */
package kd.imc.bdm.common.util;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 向业务系统（ERP）回调发票结果，记录在回调日志invsm_callback_log。
 * <p>
 * 业务系统bdm_business_system：number编码、systemtype类型（EAS等）、enable启用、回调地址callback_url、callback_url_two、callback_url_thr。
 * 回调日志：invoiceid、invoicecode、invoiceno、business_type业务类型、business_system_code业务系统、targetsystem、callback_url、
 * callback_status（0成功、1失败）、retry_times重试次数、callback_msg回调结果、create_time、update_time。
 */
public final class CallbackHelperUtil {

    private static final Log LOGGER = LogFactory.getLog(CallbackHelperUtil.class);

    private static final String BUSINESS_SYSTEM = "bdm_business_system";
    private static final String CALLBACK_LOG = "invsm_callback_log";
    private static final String SUCCESS = "0";
    private static final String FAIL = "1";
    /**
     * Passed as both timeout arguments of every postjson call in this class.
     */
    private static final int TIMEOUT = 10000;

    /** 财务应收单、暂估应收单、应收开票申请单 */
    private static final List<String> FI_SYSTEM_SOURCES = Arrays.asList("AR_FINARBILL", "AR_BUSBILL", "AR_ISSUEBILL");
    /** 应收开票申请单 */
    private static final String AR_ISSUE_BILL = "AR_ISSUEBILL";

    private CallbackHelperUtil() {
    }

    /**
     * 是否财务（应收）来源的单据
     */
    public static boolean isSystemSourceFi(String systemSource) {
        // Exact, case-sensitive match against the three sources; null gives false.
        return FI_SYSTEM_SOURCES.contains(systemSource);
    }

    /**
     * 是否由应收开票申请单下推
     */
    public static boolean isFromArIssueBill(String systemSource) {
        return AR_ISSUE_BILL.equals(systemSource);
    }

    /**
     * 业务系统，不存在时为null
     */
    public static DynamicObject getBusinessSystemByCode(String systemSource) {
        if (StringUtils.isBlank(systemSource)) {
            return null;
        }
        // Only these six fields are loaded, so callers can read nothing else from the result.
        return BusinessDataServiceHelper.loadSingle(BUSINESS_SYSTEM,
                "number,systemtype,enable,callback_url,callback_url_two,callback_url_thr",
                new QFilter("number", "=", systemSource).toArray());
    }

    /**
     * 已启用的业务系统接入配置，未配置或未启用时为null
     */
    public static DynamicObject getAccessConfig(String systemSource) {
        DynamicObject businessSystem = getBusinessSystemByCode(systemSource);
        // enable must be exactly "1"; a disabled system is treated like a missing one.
        return businessSystem != null && "1".equals(businessSystem.getString("enable")) ? businessSystem : null;
    }

    /**
     * EAS类型的业务系统编码
     */
    public static List<String> getEasSystemSource() {
        DynamicObject[] systems = BusinessDataServiceHelper.load(BUSINESS_SYSTEM, "number",
                new QFilter("systemtype", "=", "EAS").toArray());
        // Returns an empty list when no system has type EAS.
        List<String> codes = new ArrayList<>(systems.length);
        for (DynamicObject system : systems) {
            codes.add(system.getString("number"));
        }
        return codes;
    }

    /**
     * 调用EAS的接口：地址取业务系统回调配置的callback_url，没有时取业务系统的回调地址
     *
     * @return EAS的应答，调用失败时为空串
     */
    public static String postEas(DynamicObject callBackConfig, String param, String systemSource) {
        // URL order is callBackConfig's callback_url, then the business system's callback_url; if
        // both are blank the result is "".
        String url = callBackConfig == null ? null : callBackConfig.getString("callback_url");
        if (StringUtils.isBlank(url)) {
            DynamicObject businessSystem = getBusinessSystemByCode(systemSource);
            url = businessSystem == null ? null : businessSystem.getString("callback_url");
        }
        if (StringUtils.isBlank(url)) {
            LOGGER.info("postEas: 业务系统" + systemSource + "未配置地址");
            return "";
        }
        try {
            // Only UncheckedIOException is caught here; other runtime exceptions reach the caller.
            return HttpClientUtils.postjson(url, Collections.singletonMap("systemsource", systemSource), param,
                    TIMEOUT, TIMEOUT);
        } catch (UncheckedIOException e) {
            LOGGER.error("postEas error", e);
            return "";
        }
    }

    /**
     * 发票开具（作废、红冲）后回调业务系统：为业务系统的每个回调地址记一条回调日志并回调
     */
    public static void sendCallbackMessage(DynamicObject invoice, String systemSource, String businessType) {
        DynamicObject businessSystem = getBusinessSystemByCode(systemSource);
        // For an unknown system no log rows are written, so nothing can be retried later.
        if (businessSystem == null) {
            LOGGER.info("sendCallbackMessage: 业务系统" + systemSource + "不存在");
            return;
        }
        // Up to three targets, each blank field skipped, each with its own log row.
        for (String field : new String[]{"callback_url", "callback_url_two", "callback_url_thr"}) {
            String url = businessSystem.getString(field);
            if (StringUtils.isBlank(url)) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(CALLBACK_LOG);
            log.set("invoiceid", invoice.getPkValue());
            log.set("invoicecode", invoice.getString("invoicecode"));
            log.set("invoiceno", invoice.getString("invoiceno"));
            log.set("business_type", businessType);
            log.set("business_system_code", systemSource);
            log.set("targetsystem", systemSource);
            log.set("callback_url", url);
            // Stored as failed with zero retries before sending, so the row still shows a failure
            // if the send never updates it.
            log.set("callback_status", FAIL);
            log.set("retry_times", 0);
            log.set("create_time", new Date());
            // Saved first so the row exists with a key before sendCallback saves it again.
            SaveServiceHelper.save(new DynamicObject[]{log});
            callback(log, invoice, false);
        }
    }

    /**
     * 处理一条回调（回调日志的json，含日志id或发票代码、号码与业务类型）
     *
     * @param retry 1为失败后的重试（计入重试次数）
     */
    public static void callbackHandler(String callbackLogJson, int retry) {
        JSONObject json = JSON.parseObject(callbackLogJson);
        DynamicObject log = findLog(json);
        if (log == null) {
            LOGGER.info("callbackHandler: 回调日志不存在 " + callbackLogJson);
            return;
        }
        DynamicObject invoice = findInvoice(log);
        // Without an invoice the row is marked failed, but retry_times is left as it is.
        if (invoice == null) {
            log.set("callback_status", FAIL);
            log.set("callback_msg", "发票不存在");
            log.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
            return;
        }
        // Only retry == 1 raises retry_times; any other value resends without counting.
        callback(log, invoice, retry == 1);
    }

    private static DynamicObject findLog(JSONObject json) {
        Object id = json.get("id");
        // A non-zero id wins. Otherwise the row is matched by invoiceNo and businessType, plus
        // invoiceCode when given, and the newest by create_time is used.
        if (id != null && DynamicObjectUtil.getDynamicObjectLongValue(id) != 0L) {
            return BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(id), CALLBACK_LOG);
        }
        QFilter filter = new QFilter("invoiceno", "=", json.getString("invoiceNo"))
                .and("business_type", "=", json.getString("businessType"));
        if (StringUtils.isNotBlank(json.getString("invoiceCode"))) {
            filter.and("invoicecode", "=", json.getString("invoiceCode"));
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load(CALLBACK_LOG,
                PropertieUtil.getAllPropertiesSplitByComma(CALLBACK_LOG), filter.toArray(), "create_time desc");
        return logs.length == 0 ? null : logs[0];
    }

    private static DynamicObject findInvoice(DynamicObject log) {
        // Prefers the stored invoice id; a zero id falls back to code and number, taking the first
        // match.
        long invoiceId = DynamicObjectUtil.getDynamicObjectLongValue(log.get("invoiceid"));
        if (invoiceId != 0L) {
            return BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                InvoiceUtils.getInvoiceFilter(log.getString("invoicecode"), log.getString("invoiceno")).toArray());
        return invoices.length == 0 ? null : invoices[0];
    }

    /**
     * 把发票结果发给日志上的回调地址，按业务系统的应答更新日志
     */
    private static void callback(DynamicObject log, DynamicObject invoice, boolean retry) {
        // The body is rebuilt from the invoice as loaded for this call, so a retry sends its
        // current state.
        sendCallback(log, buildCallbackBody(log, invoice), retry);
    }

    /**
     * 把回调报文发给日志上的回调地址（没有时取业务系统的回调地址），按业务系统的应答更新日志
     *
     * @param retry 失败后的重试（计入重试次数）
     */
    public static void sendCallback(DynamicObject log, JSONObject body, boolean retry) {
        String url = log.getString("callback_url");
        // Same fallback as postEas: the system's callback_url when the row has none.
        if (StringUtils.isBlank(url)) {
            DynamicObject businessSystem = getBusinessSystemByCode(log.getString("business_system_code"));
            url = businessSystem == null ? null : businessSystem.getString("callback_url");
        }
        // Stays failed unless an answer arrives with an accepted code.
        String status = FAIL;
        String message;
        if (StringUtils.isBlank(url)) {
            message = "业务系统未配置回调地址";
        } else {
            try {
                String answer = HttpClientUtils.postjson(url, null, body.toJSONString(), TIMEOUT, TIMEOUT);
                JSONObject result = JSON.parseObject(answer);
                String errcode = result == null ? null : result.getString("errcode");
                // Accepted codes are "0000" and "0". For example,
                // {"errcode":"0000","description":"ok"} gives status "0" and message "ok";
                // {"errcode":"E1"} gives "1" and "".
                status = "0000".equals(errcode) || SUCCESS.equals(errcode) ? SUCCESS : FAIL;
                message = result == null ? "" : StringUtils.defaultString(result.getString("description"));
            } catch (RuntimeException e) {
                LOGGER.error("callback error: " + url, e);
                message = e.getMessage();
            }
        }
        log.set("callback_status", status);
        // The message is cut to 500 characters before storing.
        log.set("callback_msg", StringUtils.left(message, 500));
        if (retry) {
            log.set("retry_times", log.getInt("retry_times") + 1);
        }
        log.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static JSONObject buildCallbackBody(DynamicObject log, DynamicObject invoice) {
        // data is a HashMap, so its keys come out in no set order; only the outer body keeps
        // insertion order.
        Map<String, Object> data = new HashMap<>(24);
        for (String field : new String[]{"billno", "orderno", "invoicecode", "invoiceno", "invoicetype", "issuetype",
            "invoicestatus", "totalamount", "invoiceamount", "totaltax", "buyername", "buyertaxno", "salername",
            "salertaxno", "pdffileurl", "fileurl", "xmlfileurl", "originalinvoicecode", "originalinvoiceno"}) {
            // Values are sent as the invoice holds them; only issuetime is formatted as text.
            data.put(field, invoice.get(field));
        }
        data.put("issuetime", DateUtils.format(invoice.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
        JSONObject body = new JSONObject(true);
        body.put("businessType", log.getString("business_type"));
        body.put("systemSource", log.getString("business_system_code"));
        body.put("data", data);
        return body;
    }
}
