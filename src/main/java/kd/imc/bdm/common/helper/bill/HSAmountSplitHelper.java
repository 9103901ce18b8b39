/*
 * Reads an organization's tax-inclusive split configuration and answers two questions from it:
 * which split rule applies and what limit each invoice type has. getHSAmountSplitRuleType loads
 * the configuration itself. The limit lookup takes a configuration that is already loaded, so a
 * caller can load it once and then query several invoice types.
 */
package kd.imc.bdm.common.helper.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 含税金额拆分设置（bdm_split_hs_config，每个组织一条）：拆分规则 splitrule（2 按顶额数量拆分），
 * 分录 entryentity 为各发票种类的含税拆分限额（invoicetype、limitamount）
 */
public final class HSAmountSplitHelper {

    private static final String CONFIG = "bdm_split_hs_config";

    private HSAmountSplitHelper() {
    }

    public static DynamicObject getHSAmountSplitConfigDynamicObject(long orgId) {
        return BusinessDataServiceHelper.loadSingle(CONFIG, "org,splitrule,entryentity.invoicetype,entryentity.limitamount",
                new QFilter("org", "=", orgId).toArray());
    }

    /**
     * 用户设置的该发票种类的含税拆分限额，未设置时为0
     */
    public static BigDecimal getUserSetHSAmountLimitByInvoiceType(DynamicObject config, String invoiceType) {
        if (config != null) {
            for (DynamicObject limit : config.getDynamicObjectCollection("entryentity")) {
                // The first entry whose type matches is used, and later entries for the same type
                // are ignored.
                if (limit.getString("invoicetype").equals(invoiceType)) {
                    return limit.getBigDecimal("limitamount");
                }
            }
        }
        // Zero covers both a missing configuration and a configuration with no entry for the type,
        // so callers cannot tell these cases apart.
        return BigDecimal.ZERO;
    }

    public static String getHSAmountSplitRuleType(long orgId) {
        DynamicObject config = getHSAmountSplitConfigDynamicObject(orgId);
        // Without a configuration the rule is reported as 1. With one, the stored splitrule is
        // returned as it is, even if blank.
        return config == null ? "1" : config.getString("splitrule");
    }
}
