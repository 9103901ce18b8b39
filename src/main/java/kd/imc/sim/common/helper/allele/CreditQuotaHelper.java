/*
 * Asks the fully digital platform for a tax number's remaining credit quota and formats it for
 * display. Every failure path gives zero.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

/**
 * 数电授信额度：向数电平台查询税号的可用授信额度
 */
public final class CreditQuotaHelper {

    private CreditQuotaHelper() {
    }

    /**
     * @return 千分位、两位小数的可用授信额度，查询失败时为 0.00
     */
    public static String getCreditQuota(AbstractFormPlugin plugin, String taxNo) {
        // Formats the looked-up quota with thousands separators and two decimals, so 1234567.891
        // becomes "1,234,567.89".
        return getNumberFormat(getCreditQuota(taxNo));
    }

    public static BigDecimal getCreditQuota(String taxNo) {
        // A blank tax number returns zero without sending a request.
        if (StringUtils.isBlank(taxNo)) {
            return BigDecimal.ZERO;
        }
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath());
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        // A failed call, missing data or a missing remainQuota all fall back to zero, so callers
        // cannot tell a real zero from a failed query.
        BigDecimal quota = response.getSuccess() && response.getData() != null ? response.getData().getBigDecimal("remainQuota") : null;
        return quota == null ? BigDecimal.ZERO : quota;
    }

    public static String getNumberFormat(BigDecimal value) {
        // null counts as zero. Rounding HALF_UP before formatting takes the choice away from
        // DecimalFormat's default HALF_EVEN, so 0.005 shows as "0.01".
        return new DecimalFormat("#,##0.00").format((value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP));
    }
}
