/*
 * Normalises entered VAT rates to decimal strings and checks a line's preferential policy against
 * its rate and against the policies its tax code allows. checkPrivilegeType parses the rate
 * through convertTaxRate, then runs its checks in a fixed order and returns the first failing
 * message.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 税率工具
 */
public final class TaxRateUtil {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** 须为0税率的优惠政策 */
    private static final ImmutableSet<String> ZERO_RATE_PRIVILEGES = ImmutableSet.of("免税", "不征税", "出口退税", "普通零税率");

    /** 限定征收率的优惠政策 -> 征收率 */
    private static final Map<String, BigDecimal> FIXED_RATE_PRIVILEGES = ImmutableMap.of(
            "按3%简易征收", new BigDecimal("0.03"),
            "按5%简易征收", new BigDecimal("0.05"),
            "按5%简易征收减按1.5%计征", new BigDecimal("0.015"));

    private TaxRateUtil() {
    }

    /**
     * 把录入的税率统一为小数形式：13%、13 转为 0.13，0.13 不变；不是数字时原样返回
     */
    public static String convertTaxRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return taxRate;
        }
        String value = taxRate.trim();
        boolean percent = value.endsWith("%");
        // The percent flag forces the division below even for values under one, so "0.5%" becomes
        // 0.005.
        if (percent) {
            value = value.substring(0, value.length() - 1).trim();
        }
        BigDecimal rate;
        try {
            rate = new BigDecimal(value);
        } catch (NumberFormatException e) {
            return taxRate;
        }
        // Without a percent sign, any value of one or more is read as a percentage: "13" gives
        // 0.13, "1" gives 0.01, and "0.13" stays as it is.
        if (percent || rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.divide(HUNDRED);
        }
        // Zero in any scale prints as "0"; otherwise trailing zeros are dropped, so "13.0%" yields
        // "0.13".
        return rate.compareTo(BigDecimal.ZERO) == 0 ? "0" : rate.stripTrailingZeros().toPlainString();
    }

    /**
     * 校验明细的优惠政策（增值税特殊管理）与税率：优惠政策须为该税收分类编码可享受的；免税、不征税等须为0税率，
     * 0税率须享受这些优惠；按3%、5%简易征收等须为对应的征收率
     *
     * @param vatSpecialManagement 税收分类编码可享受的优惠政策，逗号分隔
     * @param privilegeType 明细的优惠政策，可为空
     * @return 不合规时的提示，合规时为null
     */
    public static String checkPrivilegeType(String vatSpecialManagement, String privilegeType, String taxRate) {
        // Blank or non-numeric rates return null, so they pass this check.
        if (StringUtils.isBlank(taxRate)) {
            return null;
        }
        BigDecimal rate;
        try {
            rate = new BigDecimal(convertTaxRate(taxRate));
        } catch (NumberFormatException e) {
            return null;
        }
        boolean zeroRate = rate.compareTo(BigDecimal.ZERO) == 0;
        // Without a policy, only a zero rate fails.
        if (StringUtils.isBlank(privilegeType)) {
            return zeroRate ? ResManager.loadKDString("税率为0时须享受优惠政策", "TaxRateUtil_4",
                    "imc-bdm-common", new Object[0]) : null;
        }
        // Zero-rate policies skip the allowed-list test; any other policy must equal one item of
        // vatSpecialManagement, which is split on ASCII or full-width commas and semicolons.
        if (!ZERO_RATE_PRIVILEGES.contains(privilegeType) && (StringUtils.isBlank(vatSpecialManagement)
                || !Arrays.asList(vatSpecialManagement.split("[,，;；]")).contains(privilegeType))) {
            return String.format(ResManager.loadKDString("该税收分类编码不可享受优惠政策：%s", "TaxRateUtil_0",
                    "imc-bdm-common", new Object[0]), privilegeType);
        }
        if (ZERO_RATE_PRIVILEGES.contains(privilegeType) && !zeroRate) {
            return String.format(ResManager.loadKDString("优惠政策为%s时税率须为0", "TaxRateUtil_1",
                    "imc-bdm-common", new Object[0]), privilegeType);
        }
        if (!ZERO_RATE_PRIVILEGES.contains(privilegeType) && zeroRate) {
            return String.format(ResManager.loadKDString("税率为0时不能享受优惠政策：%s", "TaxRateUtil_2",
                    "imc-bdm-common", new Object[0]), privilegeType);
        }
        // compareTo ignores scale, so 0.030 matches 0.03; "按3%简易征收" with rate "13" gives 0.13,
        // which differs, so the message quotes 0.03.
        BigDecimal fixedRate = FIXED_RATE_PRIVILEGES.get(privilegeType);
        if (fixedRate != null && fixedRate.compareTo(rate) != 0) {
            return String.format(ResManager.loadKDString("优惠政策为%1$s时税率须为%2$s", "TaxRateUtil_3",
                    "imc-bdm-common", new Object[0]), privilegeType, fixedRate.toPlainString());
        }
        return null;
    }
}
