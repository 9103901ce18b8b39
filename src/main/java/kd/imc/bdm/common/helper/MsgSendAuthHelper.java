/*
 * Asks a remote quota service whether an enterprise may send SMS. getSmsRemain posts the tax
 * number and the product sms to the msgquota path under the configured bdm_license url, and
 * returns the remaining count. authEpInfoByTaxNo reduces that count to a yes or no, and the
 * current-organization method first resolves the tax number from the request context.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 短信推送权限：向发票云的许可与短信额度服务（配置 bdm_license.url）查询企业是否购买了短信服务且有剩余条数
 */
public final class MsgSendAuthHelper {

    private static final Log LOGGER = LogFactory.getLog(MsgSendAuthHelper.class);

    private MsgSendAuthHelper() {
    }

    /**
     * 当前组织的企业能否发送短信
     */
    public static Boolean msgSendAuthByCurrentOrgId() {
        return authEpInfoByTaxNo(TaxUtils.getSaleInfoByOrg(RequestContext.get().getOrgId()).getSaleTaxNo());
    }

    /**
     * 税号的企业能否发送短信：已许可且剩余条数大于0；服务不可用时不能发送
     */
    public static boolean authEpInfoByTaxNo(String taxNo) {
        return getSmsRemain(taxNo) > 0;
    }

    /**
     * 税号的企业剩余的短信条数：未许可或服务不可用时为0
     */
    public static int getSmsRemain(String taxNo) {
        String url = ImcConfigUtil.getValue("bdm_license", "url");
        // No request is sent when either the tax number or the configured url is blank.
        if (StringUtils.isBlank(taxNo) || StringUtils.isBlank(url)) {
            return 0;
        }
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("product", "sms");
        try {
            // removeEnd strips one trailing slash before msgquota is appended, avoiding a double
            // slash. The two timeout arguments are 10000 and 15000.
            JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(StringUtils.removeEnd(url, "/") + "/msgquota",
                    null, request.toJSONString(), 10000, 15000));
            JSONObject data = answer.getJSONObject("data");
            // A count is returned only when errcode equals the success code, data is present and
            // licensed is true; in every other case the result is zero.
            return ErrorType.SUCCESS.getCode().equals(answer.getString("errcode")) && data != null && data.getBooleanValue("licensed")
                    ? data.getIntValue("remain") : 0;
        } catch (RuntimeException e) {
            LOGGER.error("查询短信额度失败", e);
            return 0;
        }
    }
}
