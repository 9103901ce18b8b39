/*
 * Computes tax under reduced-rate collection by reading the rates out of the preferential-policy
 * text. The percentage after 减按 is the reduced rate, and the percentage in 按…%简易征收 is the
 * collection rate. calcTaxWithoutTax multiplies a net amount by the reduced rate. calcTaxWithTax
 * also removes the collection rate from a gross amount. Both throw when the text lacks a rate they
 * need.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 减按征收：按征收率简易征收、减按较低税率计算税额（如“按5%简易征收减按1.5%计征”）
 */
public final class ReducedHelper {

    /** 按特殊公式计税的优惠政策 */
    public static final String REDUCED_PRIVILEGE_TYPE_SPECIAL = "按5%简易征收减按1.5%计征";

    private static final Pattern COLLECTION_RATE = Pattern.compile("按([0-9.]+)%简易征收");
    private static final Pattern REDUCED_RATE = Pattern.compile("减按([0-9.]+)%");
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private ReducedHelper() {
    }

    /**
     * 征税方式是否减按计征（1 减按计征，3 数电减按征税）
     */
    public static boolean isReduced(String taxationStyle) {
        return "1".equals(taxationStyle) || "3".equals(taxationStyle);
    }

    /**
     * 优惠政策是否须按特殊公式计税
     */
    public static boolean isSpecialCalc(Object privilegeType) {
        // The check uses contains, so the policy text may carry other words around the exact
        // phrase.
        return privilegeType != null && privilegeType.toString().contains(REDUCED_PRIVILEGE_TYPE_SPECIAL);
    }

    /**
     * 优惠政策的减按税率，如1.5% -> 0.015
     */
    public static BigDecimal getReducedTaxRate(String privilegeType) {
        return rate(REDUCED_RATE, privilegeType);
    }

    /**
     * 不含税金额的税额 = 金额 × 减按税率
     */
    public static BigDecimal calcTaxWithoutTax(String privilegeType, BigDecimal amount) {
        // With the special policy, 1000.00 × 0.015 = 15.00, rounded half-up to cents.
        return amount.multiply(getReducedTaxRate(privilegeType)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 含税金额的税额 = 含税金额 ÷ (1 + 征收率) × 减按税率
     */
    public static BigDecimal calcTaxWithTax(String privilegeType, BigDecimal taxAmount) {
        BigDecimal collectionRate = rate(COLLECTION_RATE, privilegeType);
        // Multiplying before dividing delays rounding to the single final step: 1050 × 0.015 =
        // 15.75, and dividing by 1.05 gives 15.00.
        return taxAmount.multiply(getReducedTaxRate(privilegeType))
                .divide(BigDecimal.ONE.add(collectionRate), 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Pattern pattern, String privilegeType) {
        Matcher matcher = pattern.matcher(privilegeType == null ? "" : privilegeType);
        // Text without the pattern throws IllegalArgumentException instead of giving zero; a null
        // policy is matched as an empty string and throws the same way.
        if (!matcher.find()) {
            throw new IllegalArgumentException("not a reduced privilege type: " + privilegeType);
        }
        // Dividing by 100 always terminates, so no rounding mode is needed; for example, 1.5 gives
        // 0.015.
        return new BigDecimal(matcher.group(1)).divide(HUNDRED);
    }
}
