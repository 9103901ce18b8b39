/*
 * Mutable bean of five string fields for a monthly summary query. All are passed through
 * unchecked, and unset ones stay null.
 */
package kd.imc.bdm.lqpt.model.request.base.summary;

/**
 * 乐企发票汇总确认信息查询：纳税人识别号、销方税号、销方省级税务机关代码、平台编号、月份(yyyy-MM)
 */
public class SummaryQueryRequest {

    private String nsrsbh;
    private String xsfnsrsbh;
    private String xsfsjswjgdm;
    private String ptbh;
    /**
     * Kept as a string, so the month format described above is not enforced by this class.
     */
    private String yf;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfsjswjgdm() {
        return xsfsjswjgdm;
    }

    public void setXsfsjswjgdm(String xsfsjswjgdm) {
        this.xsfsjswjgdm = xsfsjswjgdm;
    }

    public String getPtbh() {
        return ptbh;
    }

    public void setPtbh(String ptbh) {
        this.ptbh = ptbh;
    }

    public String getYf() {
        return yf;
    }

    public void setYf(String yf) {
        this.yf = yf;
    }
}
