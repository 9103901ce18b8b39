/*
 * Carries only the invoice type code of one previewed invoice, through a plain getter and setter.
 */
package kd.imc.sim.common.billpreview;

/**
 * 开票预览的一张发票
 */
public class BillPreviewData {

    private String invoicetype;

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }
}
