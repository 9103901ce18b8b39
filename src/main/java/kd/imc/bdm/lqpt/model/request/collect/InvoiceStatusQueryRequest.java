/*
 * Mutable bean of five string fields for an invoice status query. Values are stored as given, with
 * no check for presence or format.
 */
package kd.imc.bdm.lqpt.model.request.collect;

/**
 * 乐企发票状态信息查询（FPZTXXCX）请求：纳税人识别号、发票代码、号码、类型、开票日期 yyyyMMdd
 */
public class InvoiceStatusQueryRequest {

    private String nsrsbh;
    private String fpdm;
    private String fphm;
    private String fplx;
    /**
     * The date stays a string, and nothing here checks the yyyyMMdd pattern.
     */
    private String kprq;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getFplx() {
        return fplx;
    }

    public void setFplx(String fplx) {
        this.fplx = fplx;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }
}
