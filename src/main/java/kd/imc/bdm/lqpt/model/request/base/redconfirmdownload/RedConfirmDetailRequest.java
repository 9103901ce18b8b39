/*
 * Mutable bean of four string keys for querying one red confirmation bill's details. None is
 * required or checked here, and unset fields stay null.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/**
 * 乐企红字确认单明细查询：纳税人识别号、销方税号、确认单uuid与编号
 */
public class RedConfirmDetailRequest {

    private String nsrsbh;
    private String xsfnsrsbh;
    /**
     * uuid and hzqrdbh are separate fields; the class does not require either one or link them.
     */
    private String uuid;
    private String hzqrdbh;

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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzqrdbh() {
        return hzqrdbh;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }
}
