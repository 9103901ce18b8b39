/*
 * Builds red (negative) invoice data from blue data. convertItemsBlueToRed returns a new item
 * collection whose signed amounts follow the bill's direction, and on red bills it folds discount
 * rows into the row above. blueInvoiceConvertToRed builds a new sim_vatinvoice from a blue invoice
 * that is waiting to be issued. It negates the header totals and, when asked, the item amounts,
 * and links the new invoice back to the blue one.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;

/**
 * 红字（负数）开票：明细与由蓝票生成的红票
 */
public final class RedInvoiceUtil {

    /** 随单据方向取正负的明细数值字段 */
    private static final String[] SIGNED_FIELDS = {"num", "amount", "tax", "taxamount", "remainvalidnum", "remainvalidamount",
        "remainvalidtax", "fromamount", "fromtax", "fromtaxamount"};

    private RedInvoiceUtil() {
    }

    /**
     * 按单据属性(billproperties：-1红字，1蓝字)得到方向一致的明细副本：红字单据数量金额为负，蓝字为正；
     * 红字单据不带折扣行，折扣并入被折扣行
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject bill, DynamicObjectCollection items, String entity) {
        // Any billproperties value other than "-1", null included, counts as blue, and the values
        // stay positive.
        boolean red = "-1".equals(bill.getString("billproperties"));
        DynamicObjectCollection converted = new DynamicObjectCollection(items.getDynamicObjectType(), null);
        for (DynamicObject item : items) {
            // On a red bill a discount row (rowtype "1") is not copied; its absolute amount, tax
            // and total are added to the last copied row. Example: a last row of -100 and a
            // discount of -10 give -100 + 10 = -90. A discount row that comes first, with nothing
            // copied yet, falls through and is copied as an ordinary row.
            if (red && "1".equals(item.getString("rowtype")) && !converted.isEmpty()) {
                DynamicObject discounted = converted.get(converted.size() - 1);
                for (String field : new String[] {"amount", "tax", "taxamount"}) {
                    discounted.set(field, discounted.getBigDecimal(field).add(item.getBigDecimal(field).abs()));
                }
                continue;
            }
            DynamicObject row = new DynamicObject(items.getDynamicObjectType());
            DynamicObjectUtil.copyDynamicObject(item, row, false, false, true);
            // Each signed field that is present takes its absolute value, negated on a red bill,
            // so the result does not depend on the sign stored in the source.
            for (String field : SIGNED_FIELDS) {
                if (DynamicObjectUtil.checkDynamicObjectHasField(item, field)) {
                    BigDecimal value = item.getBigDecimal(field).abs();
                    row.set(field, red ? value.negate() : value);
                }
            }
            converted.add(row);
        }
        return converted;
    }

    /**
     * 蓝票全额红冲的红票（待开）：表头随蓝票，金额取负，原发票为该蓝票；withItems时带出取负的明细
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blue, boolean withItems) {
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blue, red, false, withItems, true);
        for (String field : new String[] {"invoiceamount", "totaltax", "totalamount"}) {
            // abs().negate() forces each total negative whatever sign the blue invoice stores; 100
            // and -100 both become -100.
            red.set(field, blue.getBigDecimal(field).abs().negate());
        }
        // When withItems is false the loop walks an empty collection, so no item is touched.
        for (DynamicObject item : withItems ? red.getDynamicObjectCollection("items") : new DynamicObjectCollection()) {
            for (String field : SIGNED_FIELDS) {
                if (DynamicObjectUtil.checkDynamicObjectHasField(item, field)) {
                    item.set(field, item.getBigDecimal(field).abs().negate());
                }
            }
        }
        // The blue invoice's issue results (code, number, time, check code, status, red-flush
        // balances, result) are cleared, so the copy starts as an invoice that has not been
        // issued.
        for (String field : new String[] {"invoicecode", "invoiceno", "issuetime", "checkcode", "invoicestatus", "remainredamount",
            "canredtaxamount", "result"}) {
            red.set(field, null);
        }
        red.set("originalinvoicecode", blue.getString("invoicecode"));
        red.set("originalinvoiceno", blue.getString("invoiceno"));
        red.set("originalissuetime", blue.get("issuetime"));
        red.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        red.set("issuestatus", IssueStatusEnum.none.getCode());
        // A new order number is generated on each call, so repeated conversions of the same blue
        // invoice get different ones.
        red.set("orderno", UUID.next());
        // The remark quotes the blue invoice code and number through a localized template.
        red.set("invoiceremark", String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "RedInvoiceUtil_0",
            "imc-sim-formplugin", new Object[0]), blue.getString("invoicecode"), blue.getString("invoiceno")));
        return red;
    }
}
