/*
 * Composes invoice face text: non-red invoices get the stored remark as is, while red invoices get
 * a header naming the original invoice code and number placed before it.
 */
package kd.imc.sim.common.helper.issueinvoice;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.IssueType;

/**
 * 发票票面内容
 */
public final class BuildInvoiceHelper {

    private BuildInvoiceHelper() {
    }

    /**
     * 备注：红票以“对应正数发票代码:…号码:…”开头，其后为原备注
     */
    public static String buildRemark(DynamicObject invoice) {
        String remark = StringUtils.defaultString(invoice.getString("remark"));
        if (!IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            return remark;
        }
        String head = String.format("对应正数发票代码:%s号码:%s", invoice.getString("originalinvoicecode"), invoice.getString("originalinvoiceno"));
        // A null remark was already turned into an empty string, so the header then stands alone;
        // otherwise a single space joins header and remark.
        return remark.isEmpty() ? head : head + " " + remark;
    }
}
