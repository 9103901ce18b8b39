/*
 * A scheduled task that retries pushing invoices through CallbackMcloudUtil, driven by rows of
 * invsm_qr_callback_log whose callback code is not "0000" and whose retry count is at most 10.
 * Each row names an invoice by vat_invoice_ids. If that invoice no longer exists, the row is
 * deleted. If the row's bus_type equals M_CLOUDE, the full invoice is loaded and passed to
 * dealInvoice2Mcloud. Other bus types are left untouched.
 */
package kd.imc.sim.formplugin.openapi.callback;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.table.InvsmQrCallbackLogConstant;
import kd.imc.bdm.common.util.CallbackMcloudUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

public class CallbackMcloudTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(CallbackMcloudTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        QFilter filter = new QFilter("retry_times", "<=", 10);
        filter.and("callback_code", "!=", "0000");

        // Sorting by retry_times ascending, then createdate, means rows with fewer retries come
        // first, so the batch cap from SyncTGInvoiceTask.getQueryCount() is filled with them
        // before heavily retried rows.
        DynamicObject args[] = BusinessDataServiceHelper.load("invsm_qr_callback_log", PropertieUtil.getAllPropertiesSplitByComma("invsm_qr_callback_log"),
                filter.toArray(), String.format("%s asc, %s asc", "retry_times", "createdate"), SyncTGInvoiceTask.getQueryCount());

        if (logger.isInfoEnabled()) {
            logger.info(String.format("定时同步发票到移动云查询到%s条记录", args.length));
        }

        if (args.length == 0) {
            return;
        }

        for (DynamicObject invsmLog : args) {
            try {
                long invId = invsmLog.getLong("vat_invoice_ids");
                if (logger.isInfoEnabled()) {
                    logger.info(String.format("当前发票ID是：%s", invId));
                }
                // An empty property list is passed, so this load only checks that the invoice
                // exists.
                DynamicObject vatInvObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                        new QFilter("id", "=", invId).toArray());
                if (null == vatInvObj) {
                    // The log row is deleted so a row pointing at a missing invoice is not picked
                    // up again on later runs.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("invsm_qr_callback_log"), new Object[] { invsmLog.getPkValue() });
                    continue;
                }

                if (InvsmQrCallbackLogConstant.BusTypeEnum.M_CLOUDE.getValue().equals(invsmLog.getString("bus_type"))) {
                    // The invoice is reloaded by primary key because the existence check above
                    // loaded no fields.
                    vatInvObj = BusinessDataServiceHelper.loadSingle(vatInvObj.getPkValue(), "sim_vatinvoice");
                    CallbackMcloudUtil.dealInvoice2Mcloud(vatInvObj);
                }
            } catch (Exception e) {
                logger.error("发票同步移动云失败", e);
            }
        }

    }


}
