/*
 * Drives the invoice picker for reverse operations on application bills. initData reads the bill
 * keys and operation key from the show parameters, caches the operation key, and fills the entry
 * with eligible blue invoices found by geFilterInvoice. opRedWorkbench then reads the selected
 * rows and the cached operation key and returns them with the keys to the parent form. That means
 * initData must have run on the same page first.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.RelationHelper;

/**
 * 开票申请单的逆向操作（红冲、作废、重开）选择发票
 */
public final class OriginSelectInvoiceControl {

    private static final String ENTRY = "entryentity";
    /**
     * Fields copied from each invoice into same-named entry columns; the invoice primary key goes
     * separately into invoiceid.
     */
    private static final String[] FIELDS = {"orgid", "billno", "invoicetype", "invoicecode", "invoiceno", "issuetime", "totalamount",
        "invoicestatus"};

    private OriginSelectInvoiceControl() {
    }

    public static boolean isReverseOperation(String operateKey) {
        // Reverse covers red, invalidate and plain reopen, and the red and invalidate checks each
        // also accept their reopen variant.
        return isRedOperation(operateKey) || isInvalidOperation(operateKey) || "bill_reopen".equals(operateKey);
    }

    public static boolean isRedOperation(String operateKey) {
        return "bill_red".equals(operateKey) || "bill_red_reopen".equals(operateKey);
    }

    public static boolean isInvalidOperation(String operateKey) {
        return "bill_invalid".equals(operateKey) || "bill_invalid_reopen".equals(operateKey);
    }

    public static String getReverseOperateName(String operateKey) {
        // Any key that is neither red nor invalidate is named reopen, including unknown keys.
        return isRedOperation(operateKey) ? "红冲" : isInvalidOperation(operateKey) ? "作废" : "重开";
    }

    /**
     * 单据开出的、可做该操作的蓝字发票：作废要正常状态，红冲、重开要正常或部分红冲
     */
    public static List<DynamicObject> geFilterInvoice(Object[] billIds, String operateKey) {
        // Only ids are loaded, since the bills are used just to look up their related invoices.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id", new QFilter("id", "in", billIds).toArray());
        List<DynamicObject> invoices = new ArrayList<>();
        for (DynamicObject invoice : RelationHelper.loadInvoiceByBills(bills)) {
            String status = invoice.getString("invoicestatus");
            // Only blue invoices pass. Invalidation needs a strictly normal status, while red and
            // reopen also accept partially red-reversed invoices.
            if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype")) && (isInvalidOperation(operateKey)
                    ? InvoiceStatus.isAbsoluteNormal(status) : InvoiceStatus.isNormalInvIncludePartRed(status))) {
                invoices.add(invoice);
            }
        }
        return invoices;
    }

    /**
     * 选择发票界面：列出单据（keys）关联的可操作（operateKey）发票
     */
    public static void initData(AbstractFormPlugin plugin) {
        Object keys = plugin.getView().getFormShowParameter().getCustomParam("keys");
        String operateKey = (String) plugin.getView().getFormShowParameter().getCustomParam("operateKey");
        plugin.getPageCache().put("operateKey", operateKey);
        // keys may arrive as a collection or an array; any other type fails the cast.
        Object[] billPks = keys instanceof Collection ? ((Collection<?>) keys).toArray() : (Object[]) keys;
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(ENTRY);
        for (DynamicObject invoice : geFilterInvoice(billPks, operateKey)) {
            DynamicObject row = rows.addNew();
            row.set("invoiceid", invoice.getPkValue());
            for (String field : FIELDS) {
                row.set(field, invoice.get(field));
            }
        }
    }

    /**
     * 把选中的发票带回开票申请单列表，由其打开逆向工作台
     */
    public static void opRedWorkbench(AbstractFormPlugin plugin) {
        EntryGrid grid = plugin.getControl(ENTRY);
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(ENTRY);
        List<Object> invoiceIds = new ArrayList<>();
        // Selected grid row indexes are mapped to their invoiceid in the order getSelectRows
        // returns them.
        for (int row : grid.getSelectRows()) {
            invoiceIds.add(rows.get(row).get("invoiceid"));
        }
        if (invoiceIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择发票", "OriginSelectInvoiceControl_0", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // The original keys go back unchanged, together with the chosen invoice ids and the
        // operation key.
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("keys", plugin.getView().getFormShowParameter().getCustomParam("keys"));
        returnData.put("invoiceIds", invoiceIds);
        returnData.put("operateKey", plugin.getPageCache().get("operateKey"));
        plugin.getView().returnDataToParent(returnData);
        plugin.getView().close();
    }
}
