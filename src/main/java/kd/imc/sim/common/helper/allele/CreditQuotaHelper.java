package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数电授信额度：取企业信息（bdm_enterprise_baseinfo）上同步的可用授信额度
 */
public final class CreditQuotaHelper {

    private CreditQuotaHelper() {
    }

    /**
     * @return 千分位、两位小数的可用授信额度，未同步时为 0.00
     */
    public static String getCreditQuota(AbstractFormPlugin plugin, String taxNo) {
        return getNumberFormat(getCreditQuota(taxNo));
    }

    public static BigDecimal getCreditQuota(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return BigDecimal.ZERO;
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,creditquota",
                new QFilter("number", "=", taxNo).toArray());
        return enterprise == null ? BigDecimal.ZERO : enterprise.getBigDecimal("creditquota");
    }

    public static String getNumberFormat(BigDecimal value) {
        return new DecimalFormat("#,##0.00").format((value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP));
    }
}
