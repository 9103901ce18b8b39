/*
 * Read-only view of one callback log row. Each field names, through BeanFieldAnnotation, the
 * column it maps to. The class has only getters, and id and retryTimes stay 0 until they are
 * populated.
 */
package kd.imc.bdm.common.dto;

import kd.ismc.dim.common.constant.BeanFieldAnnotation;

/**
 * 回调日志(invsm_callback_log)，转为json后交回调处理（CallbackHelperUtil.callbackHandler）
 */
public class CallbackLogVo {

    /**
     * Each dynamicFiled value must match its column name exactly; for example, businessType maps
     * to business_type.
     */
    @BeanFieldAnnotation(dynamicFiled = "id")
    private long id;

    @BeanFieldAnnotation(dynamicFiled = "invoicecode")
    private String invoiceCode;

    @BeanFieldAnnotation(dynamicFiled = "invoiceno")
    private String invoiceNo;

    @BeanFieldAnnotation(dynamicFiled = "business_type")
    private String businessType;

    /**
     * A primitive int, so a missing retry count reads as 0, not null.
     */
    @BeanFieldAnnotation(dynamicFiled = "retry_times")
    private int retryTimes;

    public long getId() {
        return id;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getBusinessType() {
        return businessType;
    }

    public int getRetryTimes() {
        return retryTimes;
    }
}
