/*
 * Mutable bean for a downloaded red confirmation bill, holding header strings, two amounts and a
 * line list. The lines reuse RedConfirmBillApplyRequest.Mx, so applying and downloading share one
 * line shape. Values are stored as given, with no parsing or checks.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 乐企红字确认单明细：uuid、编号、状态、录入方身份、购销方、蓝票、冲红原因、金额税额、明细
 */
public class RedConfirmDetailResponse {

    private String uuid;
    private String hzfpxxqrdbh;
    private String hzqrxxztDm;
    private String lrfsf;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    private String lzfpdm;
    private String lzfphm;
    private String lzkprq;
    private String chyydm;
    /**
     * The two amounts stay null until set, and no scale or sign is applied here.
     */
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    /**
     * Kept as a string; no date format is enforced.
     */
    private String lrrq;
    /**
     * Fully qualified reference to the request's Mx type. It starts as an empty list, so the
     * getter is non-null until a setter call replaces it.
     */
    private List<kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest.Mx> hzqrxxmxList = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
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

    public String getChyydm() {
        return chyydm;
    }

    public void setChyydm(String chyydm) {
        this.chyydm = chyydm;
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

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest.Mx> getHzqrxxmxList() {
        return hzqrxxmxList;
    }

    /**
     * Keeps the given reference, so a null argument makes the getter return null.
     */
    public void setHzqrxxmxList(List<kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest.Mx> hzqrxxmxList) {
        this.hzqrxxmxList = hzqrxxmxList;
    }
}
