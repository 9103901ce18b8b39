/*
 * Mutable bean for the three values returned after applying: uuid, bill number and status code. It
 * is filled through the setters and not checked.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmapply;

/**
 * 乐企红字确认单申请的应答：uuid、红字确认单编号、确认状态代码
 */
public class RedConfirmBillApplyResponse {

    private String uuid;
    private String hzfpxxqrdbh;
    private String hzqrxxztDm;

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

    /**
     * The accessor keeps the field's mixed-case spelling, which matters if it is bound by property
     * name.
     */
    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }
}
