/*
 * Builds a new sales-invoice object from a received-invoice record using two field-pair tables,
 * one for the header and one for entry lines. In each pair, the first name is the target field and
 * the second is the source field.
 */
package kd.imc.sim.formplugin.bill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 进项票池（收票）发票：rim_inv_electric、rim_inv_special、rim_inv_ordinary
 */
public final class RimInvoiceHelper {

    private static final String[][] HEAD = {{"invoicecode", "invoice_code"}, {"invoiceno", "invoice_no"}, {"issuetime", "invoice_date"},
        {"invoicetype", "invoice_type"}, {"buyername", "buyer_name"}, {"buyertaxno", "buyer_tax_no"}, {"salername", "saler_name"},
        {"salertaxno", "saler_tax_no"}, {"invoiceamount", "total_amount"}, {"totaltax", "total_tax_amount"}};
    private static final String[][] ITEM = {{"goodsname", "goods_name"}, {"goodscode", "goods_code"}, {"specification", "specification"},
        {"unit", "unit"}, {"num", "num"}, {"unitprice", "unit_price"}, {"amount", "amount"}, {"taxrate", "tax_rate"}, {"tax", "tax_amount"}};

    private RimInvoiceHelper() {
    }

    /**
     * 进项发票转为销项发票（sim_vatinvoice）的字段，主键不变；剩余可红冲数量为明细数量
     */
    public static DynamicObject createInvoiceByRim(DynamicObject rim) {
        DynamicObject invoice = new DynamicObject("sim_vatinvoice");
        // The header and line primary keys are reused, so the converted object carries the same
        // ids as the source record.
        invoice.set("id", rim.getPkValue());
        copy(rim, invoice, HEAD);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (DynamicObject rimItem : rim.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            item.set("id", rimItem.getPkValue());
            copy(rimItem, item, ITEM);
            // The remaining red-reversible quantity starts as the full line quantity.
            item.set("itemremainrednum", rimItem.get("num"));
        }
        return invoice;
    }

    private static void copy(DynamicObject from, DynamicObject to, String[][] fields) {
        for (String[] field : fields) {
            // Values are set exactly as get returns them, with no type conversion. Fields missing
            // from the tables keep the new object's defaults.
            to.set(field[0], from.get(field[1]));
        }
    }
}
