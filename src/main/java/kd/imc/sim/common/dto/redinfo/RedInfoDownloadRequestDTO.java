/*
 * Request bean for downloading red-letter information tables through the tax control component.
 * The field names are abbreviations, and the class comment gives their meanings in field order.
 * Every field is a String, dates included, stored as given with no defaults, so formatting and
 * validation are left to the caller.
 */
package kd.imc.sim.common.dto.redinfo;

/**
 * 红字信息表下载请求（税控组件）：开具方机号、核心板编号、开具方税号、设备编号、填开日期起止、销方税号、购方税号、信息表编号、下载范围、逾期状态、发票种类
 */
public class RedInfoDownloadRequestDTO {

    /**
     * Names such as kjf_jh keep the underscore in their accessors, so by JavaBean naming the bean
     * properties carry the same snake-case names.
     */
    private String kjf_jh;
    private String hxbzdh;
    private String kjf_nsrsbh;
    private String kjf_sbbh;
    /**
     * The start and end filing dates are plain strings; their order and format are not checked
     * here.
     */
    private String qstkrq;
    private String jstkrq;
    private String xhf_nsrsbh;
    private String ghf_nsrsbh;
    private String xxbbh;
    /**
     * The download range, overdue status and invoice type are free text here; this class defines
     * no allowed codes for them.
     */
    private String xzfw;
    private String yqzt;
    private String fpzl;

    public String getKjf_jh() {
        return kjf_jh;
    }

    public void setKjf_jh(String kjf_jh) {
        this.kjf_jh = kjf_jh;
    }

    public String getHxbzdh() {
        return hxbzdh;
    }

    public void setHxbzdh(String hxbzdh) {
        this.hxbzdh = hxbzdh;
    }

    public String getKjf_nsrsbh() {
        return kjf_nsrsbh;
    }

    public void setKjf_nsrsbh(String kjf_nsrsbh) {
        this.kjf_nsrsbh = kjf_nsrsbh;
    }

    public String getKjf_sbbh() {
        return kjf_sbbh;
    }

    public void setKjf_sbbh(String kjf_sbbh) {
        this.kjf_sbbh = kjf_sbbh;
    }

    public String getQstkrq() {
        return qstkrq;
    }

    public void setQstkrq(String qstkrq) {
        this.qstkrq = qstkrq;
    }

    public String getJstkrq() {
        return jstkrq;
    }

    public void setJstkrq(String jstkrq) {
        this.jstkrq = jstkrq;
    }

    public String getXhf_nsrsbh() {
        return xhf_nsrsbh;
    }

    public void setXhf_nsrsbh(String xhf_nsrsbh) {
        this.xhf_nsrsbh = xhf_nsrsbh;
    }

    public String getGhf_nsrsbh() {
        return ghf_nsrsbh;
    }

    public void setGhf_nsrsbh(String ghf_nsrsbh) {
        this.ghf_nsrsbh = ghf_nsrsbh;
    }

    public String getXxbbh() {
        return xxbbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public String getXzfw() {
        return xzfw;
    }

    public void setXzfw(String xzfw) {
        this.xzfw = xzfw;
    }

    public String getYqzt() {
        return yqzt;
    }

    public void setYqzt(String yqzt) {
        this.yqzt = yqzt;
    }

    public String getFpzl() {
        return fpzl;
    }

    public void setFpzl(String fpzl) {
        this.fpzl = fpzl;
    }
}
