/*
 * Fills a red invoice-application bill from blue invoices. copyVatInvoiceDetail clears the item
 * entry, copies each blue invoice's lines field by field into a detached collection, and has
 * RedInvoiceUtil turn them into red lines before OriginalBillPluginRowControl adds them to the
 * form. The other helpers report whether a red info table drives the items, and lock the header
 * fields taken from the blue invoice.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;

/**
 * 红字开票申请单从蓝票带出明细
 */
public final class OriginalBillPluginCopyRedInfoControl {

    private static final String[] ITEM_FIELDS = {"goodsname", "goodscode", "spbm", "specification", "unit", "taxrate", "num",
        "unitprice", "taxunitprice", "amount", "tax", "taxamount", "rowtype", "taxpremark", "taxprecon"};

    private OriginalBillPluginCopyRedInfoControl() {
    }

    public static void deleteRow(AbstractFormPlugin plugin) {
        plugin.getModel().deleteEntryData(OriginalBillPluginControl.ITEM);
    }

    /**
     * 已选了红字信息表（明细由信息表带出）
     */
    public static boolean isFromRedInfo(AbstractFormPlugin plugin) {
        // The items count as coming from a red info table once infocode is non-blank.
        return StringUtils.isNotBlank((String) plugin.getModel().getValue("infocode"));
    }

    /**
     * 由蓝票带出的购方、发票种类与含税标志不可改
     */
    public static void disableControl(AbstractFormPlugin plugin, DynamicObject invoice) {
        plugin.getView().setEnable(Boolean.FALSE, "buyername", "buyertaxno", "invoicetype", "hsbz");
    }

    /**
     * 用蓝票明细（冲红为负数）替换单据明细
     */
    public static void copyVatInvoiceDetail(AbstractFormPlugin plugin, DynamicObject[] invoices) {
        // Existing item rows are removed first, so the form ends up holding only lines derived
        // from the blue invoices.
        deleteRow(plugin);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection blueItems = invoice.getDynamicObjectCollection("items");
            // A fresh collection of the blue items' type is built for each invoice, with no
            // parent, so the blue invoice's own lines are never changed.
            DynamicObjectCollection items = new DynamicObjectCollection(blueItems.getDynamicObjectType(), null);
            for (DynamicObject blueItem : blueItems) {
                DynamicObject item = items.addNew();
                for (String field : ITEM_FIELDS) {
                    item.set(field, blueItem.get(field));
                }
                // Row type "0" becomes "2" and every other row type is copied unchanged,
                // overriding the plain copy made in the field loop.
                item.set("rowtype", "0".equals(blueItem.getString("rowtype")) ? "2" : blueItem.getString("rowtype"));
            }
            // Runs once per blue invoice, so lines from several invoices are appended one after
            // another.
            OriginalBillPluginRowControl.warpRow(RedInvoiceUtil.convertItemsBlueToRed(plugin.getModel().getDataEntity(), items,
                    "sim_original_bill"), plugin, plugin.getView());
        }
    }
}
