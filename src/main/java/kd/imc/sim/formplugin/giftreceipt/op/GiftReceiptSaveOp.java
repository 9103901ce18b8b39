/*
 * Runs before a gift receipt save is committed. For each receipt it recomputes the header totals
 * from the items, clears the descriptive fields on discount rows, and sets the audit-success
 * status. For receipts sourced from the bill center with a linked id, it copies the bill number
 * and receipt state onto the linked bill center record. It then sets pushstatus and every item's
 * rowpushstatus to "1" and zeroes their unpushed amount, tax and quantity.
 * GiftReceiptSaveValidator is registered for this save operation.
 */
package kd.imc.sim.formplugin.giftreceipt.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.giftreceipt.op.validater.GiftReceiptSaveValidator;

/**
 * @description: 赠品管理保存服务端插件
 */
public class GiftReceiptSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new GiftReceiptSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] giftReceigts = e.getDataEntities();
        for (DynamicObject giftreceipt : giftReceigts) {
            DynamicObjectCollection items = giftreceipt.getDynamicObjectCollection("items");
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            for (DynamicObject item : items) {
                // The sums include discount rows, whose negative values lower the totals. For
                // example, items of 100 and -10 give a totalamount of 90.
                totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
                totalTax = totalTax.add(item.getBigDecimal("tax"));
                //如果为折扣行，则清空单位、规格、数量、单价
                if ("1".equals(item.getString("rowtype"))) {
                    // Discount rows keep only their amount and tax. Unit and specification become
                    // empty strings, and quantity and unit price become null.
                    item.set("unit", "");
                    item.set("specification", "");
                    item.set("num", null);
                    item.set("taxunitprice", null);
                }
            }
            giftreceipt.set("totalamount", totalAmount);
            giftreceipt.set("totaltax", totalTax);

            // Every saved receipt gets the audit-success status, whatever its source.
            giftreceipt.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());

            long billcenterId = giftreceipt.getLong("billcenterid");
            String source = giftreceipt.getString("source");
            // Receipts not from the bill center, or with a linked id of 0, keep the totals
            // computed above but change no bill center record.
            if (!"billcenter".equals(source) || billcenterId == 0) {
                continue;
            }
            // The load is limited to the header fields and item fields that are written below.
            DynamicObject billcenter = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data",
                    String.join(",",
                            "giftbillno",
                            "giftstatus",
                            "pushstatus",
                            "sim_isomerism_item_data.rowpushstatus",
                            "sim_isomerism_item_data.unpushamount",
                            "sim_isomerism_item_data.unpushtax",
                            "sim_isomerism_item_data.unpushnum"),
                    new QFilter("id","=", billcenterId).toArray());
            billcenter.set("giftbillno", giftreceipt.getString("billno"));
            billcenter.set("giftstatus", giftreceipt.getString("receiptstate"));
            billcenter.set("pushstatus", "1");
            DynamicObjectCollection billItems = billcenter.getDynamicObjectCollection("sim_isomerism_item_data");
            // Every item row of the linked record gets the same values, so no unpushed amount, tax
            // or quantity is left on it.
            for (DynamicObject billItem : billItems) {
                billItem.set("rowpushstatus","1");
                billItem.set("unpushamount", BigDecimal.ZERO);
                billItem.set("unpushtax", BigDecimal.ZERO);
                billItem.set("unpushnum", BigDecimal.ZERO);
            }
            // The linked record is saved inside the loop, so each receipt's bill center record is
            // written separately.
            ImcSaveServiceHelper.update(billcenter);
        }
    }

}
