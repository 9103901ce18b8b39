/*
 * Scheduled job that marks gift receipt records expiring today as state 4 and saves them. It then
 * passes the bill center ids of records sourced from the bill center to GiftReceiptDisableOp. A
 * cluster-wide lock keyed on the class name stops concurrent runs from processing the same
 * records.
 */
package kd.imc.sim.schedule.giftreceipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.formplugin.giftreceipt.op.GiftReceiptDisableOp;

/**
 * 处理当天到期的增票资质数据
 */
public class GiftReceiptTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LyServerInvoiceHelper.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Try-with-resources releases the lock on every exit path. If another run holds the lock
        // for more than one second, this run does nothing.
        try (DLock lock = DLock.create(GiftReceiptTask.class.getName())) {
            boolean lockSuccess = lock.tryLock(1000L);
            if (!lockSuccess) {
                return;
            }
            Date today = new Date();
            // Matches state-1 records whose expiringdate lies in [start of today, start of
            // tomorrow), so a run at any hour covers the whole calendar day.
            QFilter qFilter = new QFilter("receiptstate", "=", "1").and("expiringdate", ">=", DateUtils.trunc(today)).and("expiringdate", "<", DateUtils.trunc(DateUtils.addDay(today, 1)));
            DynamicObject[] giftReceipts = BusinessDataServiceHelper.load("sim_gift_receipt", String.join(",", "receiptstate", "source", "billcenterid"), qFilter.toArray());
            if (giftReceipts.length == 0) {
                return;
            }
            try {
                LOGGER.info(String.format("GiftReceiptTask valid size: %d", giftReceipts.length));
                List<Object> billcenterIdList = new ArrayList<>();
                for (DynamicObject giftReceipt : giftReceipts) {
                    giftReceipt.set("receiptstate", "4"); // 已失效
                    // Only records whose source is billcenter contribute an id, so the list can be
                    // empty.
                    if ("billcenter".equals(giftReceipt.getString("source"))) {
                        billcenterIdList.add(giftReceipt.get("billcenterid"));
                    }
                }
                // Local records are saved before the bill center update. A failure in either step
                // is only logged, so a bill center failure leaves the local records already saved
                // as state 4.
                ImcSaveServiceHelper.update(giftReceipts);
                // 同步更新单据中心的状态
                new GiftReceiptDisableOp().updateBillCenterGiftStatus(billcenterIdList);
            } catch (Exception e) {
                LOGGER.error("GiftReceiptTask error ", e);
            }
        }
    }
}
