package kd.imc.sim.formplugin.bill.originalbill.control;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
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
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 开票申请单的逆向操作（作废、红冲、重开）：选出单据关联的可操作发票，选定后进入逆向工作台
 */
public final class OriginSelectInvoiceControl {

    private static final String ENTRY = "entryentity";
    private static final String[] FIELDS = {"orgid", "billno", "invoicetype", "invoicecode", "invoiceno", "issuetime", "totalamount",
        "invoicestatus"};
    private static final List<String> INVALID = Arrays.asList("bill_invalid", "bill_invalid_reopen");
    private static final List<String> RED = Arrays.asList("bill_red", "bill_red_reopen");
    private static final String REOPEN = "bill_reopen";

    private OriginSelectInvoiceControl() {
    }

    public static boolean isReverseOperation(String operateKey) {
        return isInvalidOperation(operateKey) || isRedOperation(operateKey) || REOPEN.equals(operateKey);
    }

    public static boolean isInvalidOperation(String operateKey) {
        return INVALID.contains(operateKey);
    }

    public static boolean isRedOperation(String operateKey) {
        return RED.contains(operateKey);
    }

    public static String getReverseOperateName(String operateKey) {
        String name = isInvalidOperation(operateKey) ? ResManager.loadKDString("作废", "OriginSelectInvoiceControl_0", "imc-sim-formplugin", new Object[0])
                : isRedOperation(operateKey) ? ResManager.loadKDString("红冲", "OriginSelectInvoiceControl_1", "imc-sim-formplugin", new Object[0])
                : "";
        return operateKey.endsWith("reopen") ? name + ResManager.loadKDString("重开", "OriginSelectInvoiceControl_2", "imc-sim-formplugin", new Object[0]) : name;
    }

    /**
     * 单据关联的发票中可执行该操作的：作废为当月开具的正常税控蓝票，红冲为有可红冲金额的正常或部分红冲蓝票，重开为已全额红冲或作废的蓝票
     */
    public static List<DynamicObject> geFilterInvoice(Object[] billPks, String operateKey) {
        List<Object> invoiceIds = new ArrayList<>();
        for (DynamicObject relation : BusinessDataServiceHelper.load("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billPks).and("isdelete", "!=", "Y").toArray())) {
            invoiceIds.add(relation.get("tbillid"));
        }
        List<DynamicObject> invoices = new ArrayList<>();
        if (invoiceIds.isEmpty()) {
            return invoices;
        }
        Date monthStart = Date.from(LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        for (DynamicObject invoice : BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",", FIELDS) + ",remainredamount",
                new QFilter("id", "in", invoiceIds).and("issuetype", "=", "0").and("issuestatus", "=", IssueStatusEnum.ok.getCode()).toArray())) {
            String status = invoice.getString("invoicestatus");
            boolean can;
            if (isInvalidOperation(operateKey)) {
                Date issueTime = invoice.getDate("issuetime");
                can = InvoiceStatus.isAbsoluteNormal(status) && !InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                        && issueTime != null && !issueTime.before(monthStart);
            } else if (isRedOperation(operateKey)) {
                can = InvoiceStatus.isNormalInvIncludePartRed(status) && invoice.getBigDecimal("remainredamount").signum() > 0;
            } else {
                can = "3".equals(status) || "6".equals(status);
            }
            if (can) {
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
        for (int row : grid.getSelectRows()) {
            invoiceIds.add(rows.get(row).get("invoiceid"));
        }
        if (invoiceIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择发票", "OriginSelectInvoiceControl_3", "imc-sim-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("keys", plugin.getView().getFormShowParameter().getCustomParam("keys"));
        returnData.put("invoiceIds", invoiceIds);
        returnData.put("operateKey", plugin.getPageCache().get("operateKey"));
        plugin.getView().returnDataToParent(returnData);
        plugin.getView().close();
    }
}
