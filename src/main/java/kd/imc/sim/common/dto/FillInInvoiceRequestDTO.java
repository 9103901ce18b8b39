/*
 * Pairs the invoices being filled in with the bills issued together with them.
 */
package kd.imc.sim.common.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按发票回填：回填的发票（代码、号码、金额、税额）与一起开票的开票申请单
 */
public class FillInInvoiceRequestDTO {

    /**
     * The list is created once and never replaced, so callers add to it through getInvoices, while
     * bills stays null until setBills is called.
     */
    private final List<DynamicObject> invoices = new ArrayList<>();
    private DynamicObject[] bills;

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public void setBills(DynamicObject[] bills) {
        this.bills = bills;
    }
}
