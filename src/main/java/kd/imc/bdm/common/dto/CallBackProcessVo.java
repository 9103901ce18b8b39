/*
 * One callback to a business system. The invoice, source system, business type and URL are fixed
 * when the object is built. The callback batch number is the only mutable field and stays null
 * until setCallbackno is called.
 */
package kd.imc.bdm.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次回调业务系统的内容：发票、业务系统、业务类型、回调地址、回调批次号
 */
public class CallBackProcessVo {

    /**
     * A DynamicObject held by reference, so changes made through getInvoice are visible to every
     * holder of that object.
     */
    private final DynamicObject invoice;
    private final String systemSource;
    private final String businessType;
    private final String callbackUrl;
    private String callbackno;

    public CallBackProcessVo(DynamicObject invoice, String systemSource, String businessType, String callbackUrl) {
        this.invoice = invoice;
        this.systemSource = systemSource;
        this.businessType = businessType;
        this.callbackUrl = callbackUrl;
    }

    public DynamicObject getInvoice() {
        return invoice;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getCallbackno() {
        return callbackno;
    }

    public void setCallbackno(String callbackno) {
        this.callbackno = callbackno;
    }
}
