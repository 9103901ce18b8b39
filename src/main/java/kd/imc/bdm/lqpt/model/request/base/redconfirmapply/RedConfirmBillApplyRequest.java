/*
 * Mutable bean for a red confirmation bill application, holding header strings, BigDecimal amounts
 * and a list of nested Mx lines. RedConfirmDetailResponse reuses Mx for its own lines. The class
 * only stores values: it does not validate, compute or round anything, and dates stay strings in
 * whatever format the caller supplies.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 乐企红字确认单申请：录入方身份、购销方、蓝票、冲红原因、冲红金额税额与明细
 */
public class RedConfirmBillApplyRequest {

    private String nsrsbh;
    private String lrfsf;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    private String lzfpdm;
    private String lzfphm;
    /**
     * Kept as a string, with no date parsing or format check.
     */
    private String lzkprq;
    /**
     * The four amount and tax fields stay null until set, and no scale or sign is enforced, so
     * values are sent exactly as the caller built them.
     */
    private BigDecimal lzhjje;
    private BigDecimal lzhjse;
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    /**
     * Plain string code, not checked against any list of values here.
     */
    private String chyydm;
    /**
     * Starts as an empty ArrayList, so lines can be added through the getter without ever calling
     * the setter.
     */
    private List<Mx> hzqrxxmxList = new ArrayList<>();

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getLzfpdm() {
        return lzfpdm;
    }

    public void setLzfpdm(String lzfpdm) {
        this.lzfpdm = lzfpdm;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public BigDecimal getLzhjje() {
        return lzhjje;
    }

    public void setLzhjje(BigDecimal lzhjje) {
        this.lzhjje = lzhjje;
    }

    public BigDecimal getLzhjse() {
        return lzhjse;
    }

    public void setLzhjse(BigDecimal lzhjse) {
        this.lzhjse = lzhjse;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getChyydm() {
        return chyydm;
    }

    public void setChyydm(String chyydm) {
        this.chyydm = chyydm;
    }

    /**
     * Returns the live list rather than a copy; adding to it changes this request.
     */
    public List<Mx> getHzqrxxmxList() {
        return hzqrxxmxList;
    }

    /**
     * Stores the given reference as is, so passing null makes the getter return null afterward.
     */
    public void setHzqrxxmxList(List<Mx> hzqrxxmxList) {
        this.hzqrxxmxList = hzqrxxmxList;
    }

    /**
     * 红字确认单明细：蓝票明细序号、商品和服务税收分类合并编码、项目名称、规格、单位、数量、单价、金额、税率、税额
     */
    public static class Mx {

        /**
         * Integer rather than int, so it can be left null when the caller does not set it.
         */
        private Integer lzmxxh;
        private String sphfwssflhbbm;
        private String xmmc;
        private String ggxh;
        private String dw;
        /**
         * Quantity, price, amount, rate and tax are independent fields; nothing here checks that
         * they agree with one another.
         */
        private BigDecimal fpspsl;
        private BigDecimal fpspdj;
        private BigDecimal je;
        /**
         * Kept under its own field name, with a getter and setter to match.
         */
        private BigDecimal sl1;
        private BigDecimal se;

        public Integer getLzmxxh() {
            return lzmxxh;
        }

        public void setLzmxxh(Integer lzmxxh) {
            this.lzmxxh = lzmxxh;
        }

        public String getSphfwssflhbbm() {
            return sphfwssflhbbm;
        }

        public void setSphfwssflhbbm(String sphfwssflhbbm) {
            this.sphfwssflhbbm = sphfwssflhbbm;
        }

        public String getXmmc() {
            return xmmc;
        }

        public void setXmmc(String xmmc) {
            this.xmmc = xmmc;
        }

        public String getGgxh() {
            return ggxh;
        }

        public void setGgxh(String ggxh) {
            this.ggxh = ggxh;
        }

        public String getDw() {
            return dw;
        }

        public void setDw(String dw) {
            this.dw = dw;
        }

        public BigDecimal getFpspsl() {
            return fpspsl;
        }

        public void setFpspsl(BigDecimal fpspsl) {
            this.fpspsl = fpspsl;
        }

        public BigDecimal getFpspdj() {
            return fpspdj;
        }

        public void setFpspdj(BigDecimal fpspdj) {
            this.fpspdj = fpspdj;
        }

        public BigDecimal getJe() {
            return je;
        }

        public void setJe(BigDecimal je) {
            this.je = je;
        }

        public BigDecimal getSl1() {
            return sl1;
        }

        public void setSl1(BigDecimal sl1) {
            this.sl1 = sl1;
        }

        public BigDecimal getSe() {
            return se;
        }

        public void setSe(BigDecimal se) {
            this.se = se;
        }
    }
}
