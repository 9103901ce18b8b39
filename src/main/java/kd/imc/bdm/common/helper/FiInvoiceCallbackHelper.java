/*
 * Loads the receivable-invoicing callback configuration for one seller tax number, reading only
 * its tax number and callback URL fields, through a single equality query on taxno.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务(应收)开票回调配置(bdm_fi_callback_config)
 */
public final class FiInvoiceCallbackHelper {

    private FiInvoiceCallbackHelper() {
    }

    /**
     * 销方税号的回调配置，未配置时为null
     */
    public static DynamicObject getFiCallbackConfig(String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_fi_callback_config", "taxno,callbackurl",
                new QFilter("taxno", "=", taxNo).toArray());
    }
}
