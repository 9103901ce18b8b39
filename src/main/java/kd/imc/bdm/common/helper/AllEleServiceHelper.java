/*
 * Calls an all-electronic invoice HTTP service. Every public method builds a request object and
 * passes it to the private post, which turns it into JSON, reads its request_path, adds the seller
 * tax number as taxNo and posts it to the configured base URL plus that path. Missing
 * configuration and runtime failures during the call come back as a JSON object with the FAIL
 * errcode and a description. Because of this, callers read errcode and description from the same
 * shape whether or not the service was reached. doPost and doPostList map the answer into response
 * DTOs. isNeedLogin and elePaperInvoiceAbolish compare errcode against the SUCCESS code
 * themselves.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 数电（全电）发票服务：地址取配置 bdm_allele_service.url，接口路径取请求的 request_path；
 * 请求为请求对象的json加上销方税号 taxNo，应答为 {errcode, description, data, totalElement}
 */
public final class AllEleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(AllEleServiceHelper.class);
    /** 税局账号登录状态 */
    private static final String LOGIN_STATUS_PATH = "/alle/login/status";
    /** 数电纸票作废 */
    private static final String PAPER_INVOICE_ABOLISH_PATH = "/alle/invoice/paperInvoiceAbolish";

    private AllEleServiceHelper() {
    }

    /**
     * 调用数电接口，应答数据转为指定类型（clazz为null时不转换）
     */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> clazz) {
        // Data is converted only when it is a JSON object. An array or scalar data value, or a
        // null clazz, leaves the DTO's data null while errcode and description are still copied.
        JSONObject answer = post(taxNo, request);
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        Object data = answer.get("data");
        if (clazz != null && data instanceof JSONObject) {
            response.setData(((JSONObject) data).toJavaObject(clazz));
        }
        return response;
    }

    /**
     * 调用数电的分页查询接口
     */
    public static <T> AllEleResponseListDTO<T> doPostList(String taxNo, Object request, Class<T> clazz) {
        JSONObject answer = post(taxNo, request);
        AllEleResponseListDTO<T> response = new AllEleResponseListDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        // fastjson's getIntValue gives 0 when totalElement is absent, so a failure answer from
        // post reports a total of 0.
        response.setTotalElement(answer.getIntValue("totalElement"));
        JSONArray data = answer.getJSONArray("data");
        // A missing data array becomes an empty list, so callers can iterate the result without a
        // null check, even on failure.
        response.setData(data == null ? new ArrayList<>() : data.toJavaList(clazz));
        return response;
    }

    /**
     * 税局账号需要（扫码）登录时打开登录页(bdm_tax_login，关闭回调bdm_tax_login)，返回true；已登录返回false
     *
     * @param params 带入登录页的参数，含销方税号salertaxno、账号account
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> params) {
        String taxNo = (String) params.get("salertaxno");
        JSONObject request = new JSONObject();
        request.put("request_path", LOGIN_STATUS_PATH);
        request.put("account", params.get("account"));
        JSONObject answer = post(taxNo, request);
        JSONObject data = answer.getJSONObject("data");
        // Login is treated as needed in three cases: the status call did not return the success
        // code, it returned no data object, or data.needLogin is true. A configuration gap or a
        // network failure therefore also opens the login page.
        boolean needLogin = !ErrorType.SUCCESS.getCode().equals(answer.getString("errcode")) || data == null
                || data.getBooleanValue("needLogin");
        if (needLogin) {
            // A copy of params is passed, so the caller's own map object is not handed to the
            // dialog.
            ViewUtil.openDialog(plugin, new HashMap<>(params), "bdm_tax_login", "bdm_tax_login");
        }
        return needLogin;
    }

    /**
     * 数电纸票（含数电机动车发票）作废
     */
    public static MsgResponse elePaperInvoiceAbolish(DynamicObject invoice, String invalidReason) {
        JSONObject request = new JSONObject();
        request.put("request_path", PAPER_INVOICE_ABOLISH_PATH);
        request.put("account", invoice.getString("account"));
        request.put("invoiceType", invoice.getString("invoicetype"));
        request.put("invoiceCode", invoice.getString("invoicecode"));
        request.put("invoiceNo", invoice.getString("invoiceno"));
        request.put("invalidReason", invalidReason);
        JSONObject answer = post(invoice.getString("salertaxno"), request);
        // On success, the data part is serialized back to JSON text as the response data.
        // Otherwise the description and errcode are passed through, including the local errors
        // that post produces.
        if (ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return MsgResponse.valueOfSuccess(JSON.toJSONString(answer.get("data")));
        }
        return MsgResponse.valueOfError(answer.getString("description"), answer.getString("errcode"));
    }

    private static JSONObject post(String taxNo, Object request) {
        // The request must convert to a JSON object: a bean or map whose request_path key holds
        // the interface path.
        JSONObject body = (JSONObject) JSON.toJSON(request);
        String path = body.getString("request_path");
        String url = ImcConfigUtil.getValue("bdm_allele_service", "url");
        // Without a base URL or path, no HTTP call is made.
        if (StringUtils.isBlank(url) || StringUtils.isBlank(path)) {
            return error(ResManager.loadKDString("未配置数电发票服务地址或接口", "AllEleServiceHelper_0", "imc-bdm-common", new Object[0]));
        }
        // taxNo is set after the configuration check and replaces any taxNo key already present in
        // the request.
        body.put("taxNo", taxNo);
        LOGGER.info("数电服务请求：" + path + " " + body.toJSONString());
        try {
            // One trailing slash is removed from the base URL, so a base ending in '/' joined with
            // a path starting with '/' gives a single slash.
            String answer = HttpClientUtils.postjson(StringUtils.removeEnd(url, "/") + path, null, body.toJSONString(), 10000, 60000);
            LOGGER.info("数电服务应答：" + answer);
            return JSON.parseObject(answer);
        } catch (RuntimeException e) {
            LOGGER.error("调用数电服务失败", e);
            return error(String.format(ResManager.loadKDString("调用数电发票服务失败：%s", "AllEleServiceHelper_1",
                    "imc-bdm-common", new Object[0]), e.getMessage()));
        }
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        error.put("errcode", ErrorType.FAIL.getCode());
        error.put("description", message);
        return error;
    }
}
