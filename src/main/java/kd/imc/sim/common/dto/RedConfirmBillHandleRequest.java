/*
 * Carries one batch-handling request with an operation key, the bills' primary keys, a description
 * and an account. It can be built with the four-argument constructor or with the empty constructor
 * followed by setters.
 */
package kd.imc.sim.common.dto;

/**
 * 红字确认单批量处理（后台任务）请求：操作、单据主键、状态中描述、税局账号
 */
public class RedConfirmBillHandleRequest {

    private String opKey;
    /**
     * The array is stored and returned by reference, so later changes the caller makes to it show
     * through getPks.
     */
    private Object[] pks;
    private String opDescription;
    private String account;

    /**
     * Leaves every field null, so a caller using it must set each field it needs.
     */
    public RedConfirmBillHandleRequest() {
    }

    public RedConfirmBillHandleRequest(String opKey, Object[] pks, String opDescription, String account) {
        this.opKey = opKey;
        this.pks = pks;
        this.opDescription = opDescription;
        this.account = account;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public Object[] getPks() {
        return pks;
    }

    public void setPks(Object[] pks) {
        this.pks = pks;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
