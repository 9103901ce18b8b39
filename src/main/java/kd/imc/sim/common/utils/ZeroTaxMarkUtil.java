/*
 * Derives an item's zero-rate mark from its tax rate and preferential-policy fields. The mark is
 * cleared for a blank or nonzero rate, and otherwise mapped from the policy text.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 明细的零税率标识（zerotaxmark）：0 出口零税，1 免税，2 不征税，3 普通零税率；非零税率为空
 */
public final class ZeroTaxMarkUtil {

    private ZeroTaxMarkUtil() {
    }

    public static void handlerZeroTaxMark(DynamicObject item) {
        String taxRate = item.getString("taxrate");
        // signum is used rather than equals, so "0", "0.00" and "0E-2" all count as a zero rate.
        if (StringUtils.isBlank(taxRate) || new BigDecimal(taxRate).signum() != 0) {
            item.set("zerotaxmark", "");
            return;
        }
        // The policy text in zzstsgl is read only when taxpremark is "1". Otherwise the policy is
        // empty and the item falls through to mark 3.
        String policy = "1".equals(item.getString("taxpremark")) ? item.getString("zzstsgl") : "";
        if ("免税".equals(policy)) {
            item.set("zerotaxmark", "1");
        } else if ("不征税".equals(policy)) {
            item.set("zerotaxmark", "2");
        } else if (policy.startsWith("出口")) {
            item.set("zerotaxmark", "0");
        } else {
            item.set("zerotaxmark", "3");
        }
    }
}
