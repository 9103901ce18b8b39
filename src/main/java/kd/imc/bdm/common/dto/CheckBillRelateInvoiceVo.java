/*
 * Carries two flags from checking the pending invoices tied to a bill. Both start false and change
 * only through their setters, so a check that never ran reads as no other invoice and no failed
 * issue.
 */
package kd.imc.bdm.common.dto;

/**
 * 单据关联的待开发票的检查结果：是否含所选以外的发票、是否有开票失败的发票
 */
public class CheckBillRelateInvoiceVo {

    private boolean containOtherInvoice;
    private boolean issueFailedExist;

    public boolean isContainOtherInvoice() {
        return containOtherInvoice;
    }

    public void setContainOtherInvoice(boolean containOtherInvoice) {
        this.containOtherInvoice = containOtherInvoice;
    }

    public boolean isIssueFailedExist() {
        return issueFailedExist;
    }

    public void setIssueFailedExist(boolean issueFailedExist) {
        this.issueFailedExist = issueFailedExist;
    }
}
