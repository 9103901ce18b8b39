package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应收（财务）的回调配置：业务系统回调配置 invsm_callback_config 中应收开票申请单（AR_ISSUEBILL）按销方税号配置的通知地址
 */
public final class FiInvoiceCallbackHelper {

    private FiInvoiceCallbackHelper() {
    }

    /**
     * 销方税号的上游应收开票申请单通知配置（callback_url），未配置时为null
     */
    public static DynamicObject getFiCallbackConfig(String taxNo) {
        return BusinessDataServiceHelper.loadSingle("invsm_callback_config", "business_system_code,taxno,callback_url",
                new QFilter("business_system_code", "=", "AR_ISSUEBILL").and("taxno", "=", taxNo).toArray());
    }
}
