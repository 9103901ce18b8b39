/*
 * Carries a single invoicing date, kprq, as a java.util.Date; no other field is kept from the
 * answer.
 */
package kd.imc.bdm.lqpt.model.response.collect;

import java.util.Date;

/**
 * 乐企发票入账状态查询的应答：开票日期
 */
public class InvoiceStatusQueryResponse {

    private Date kprq;

    public Date getKprq() {
        return kprq;
    }

    public void setKprq(Date kprq) {
        this.kprq = kprq;
    }
}
