/*
 * Holds one month's invoice summary figures parsed from a response: the yf string plus a count,
 * amount and tax for blue and for red invoices. Each figure field carries a BeanFieldAnnotation
 * whose dynamicFiled names the entity field it maps to. Only yf can be read back here; the other
 * fields have setters only.
 */
package kd.imc.bdm.lqpt.model.response.base.summary;

import java.math.BigDecimal;

import kd.ismc.dim.common.constant.BeanFieldAnnotation;

/**
 * 一个月的发票汇总确认信息：蓝字、红字发票的份数、金额、税额，对应开票量汇总(sim_lqpt_summary)的字段
 */
public class SummaryQueryDetailResponse {

    private String yf;
    /**
     * Counts are primitive int, so a count that is never set stays 0, while an amount or tax that
     * is never set stays null.
     */
    @BeanFieldAnnotation(dynamicFiled = "bluenum")
    private int lzfpfs;
    @BeanFieldAnnotation(dynamicFiled = "blueamount")
    private BigDecimal lzfpje;
    @BeanFieldAnnotation(dynamicFiled = "bluetax")
    private BigDecimal lzfpse;
    @BeanFieldAnnotation(dynamicFiled = "rednum")
    private int hzfpfs;
    @BeanFieldAnnotation(dynamicFiled = "redamount")
    private BigDecimal hzfpje;
    @BeanFieldAnnotation(dynamicFiled = "redtax")
    private BigDecimal hzfpse;

    public String getYf() {
        return yf;
    }

    public void setYf(String yf) {
        this.yf = yf;
    }

    public void setLzfpfs(int lzfpfs) {
        this.lzfpfs = lzfpfs;
    }

    public void setLzfpje(BigDecimal lzfpje) {
        this.lzfpje = lzfpje;
    }

    public void setLzfpse(BigDecimal lzfpse) {
        this.lzfpse = lzfpse;
    }

    public void setHzfpfs(int hzfpfs) {
        this.hzfpfs = hzfpfs;
    }

    public void setHzfpje(BigDecimal hzfpje) {
        this.hzfpje = hzfpje;
    }

    public void setHzfpse(BigDecimal hzfpse) {
        this.hzfpse = hzfpse;
    }
}
