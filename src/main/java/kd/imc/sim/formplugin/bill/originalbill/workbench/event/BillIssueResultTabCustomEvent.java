/*
 * Drives the workbench's issue-result tab. It lists the chosen invoices with their issue state.
 * When some issued paper invoices are still unprinted, it opens a print-tip dialog whose
 * parameters group them by type and by runs of consecutive numbers. A re-issue request is accepted
 * only when every referenced invoice failed; those invoices are resubmitted to the issuing queue
 * and the list is refreshed with them. Invoice ids come from the event args or, for showDetail,
 * from the invoiceIds page-cache entry.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceDTO;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceGroupDTO;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 工作台的开票结果页：开具结果（有未打印的纸质发票时打开打印提示）、重新开具失败的发票
 */
public class BillIssueResultTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 纸质发票超过8行明细时另打印销货清单 */
    private static final int PAPER_MAX_ROWS = 8;

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        JSONObject args = args(e);
        if ("issue/showDetail".equals(event)) {
            // The args key wins when present even if its array is empty; otherwise the cached
            // invoiceIds are used, defaulting to an empty array.
            JSONArray ids = args.containsKey("invoiceIds") ? args.getJSONArray("invoiceIds")
                    : JSON.parseArray(StringUtils.defaultIfBlank(getPageCacheVal(plugin, "invoiceIds"), "[]"));
            showDetail(plugin, ids.toArray(), event);
        } else if ("issue/reIssue".equals(event)) {
            reIssue(plugin, args.getString("reopenid"), event);
        }
    }

    private void showDetail(AbstractFormPlugin plugin, Object[] ids, String event) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        List<Map<String, Object>> list = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            Map<String, Object> row = new LinkedHashMap<>(8);
            // Only these seven fields are sent to the control, in this order.
            for (String field : new String[]{"id", "invoicetype", "invoicecode", "invoiceno", "totalamount", "issuestatus", "result"}) {
                row.put(field, invoice.get(field));
            }
            list.add(row);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("invoices", list);
        updateCustomControl(plugin, data, event);
        // The print tip opens after the reply, and only when printParams finds something to print.
        Map<String, Object> printParams = printParams(invoices);
        if (printParams != null) {
            ViewUtil.openDialog(plugin, printParams, "sim_inv_print_tip", "sim_inv_print_tipCALLBACK");
        }
    }

    /**
     * 打印提示的参数：开具成功未打印的纸质发票按发票种类、连续的发票号码分组，明细超过8行的另需打印清单
     */
    private static Map<String, Object> printParams(DynamicObject[] invoices) {
        Map<String, List<DynamicObject>> byType = new LinkedHashMap<>();
        // Keeps invoices issued successfully, of a paper type, and with printflag other than "1".
        // Sorting is on the concatenated code and number strings, so it is lexical.
        Arrays.stream(invoices).filter(inv -> IssueStatusEnum.ok.getCode().equals(inv.getString("issuestatus"))
                && InvoiceUtils.isPaperInvoice(inv.getString("invoicetype")) && !"1".equals(inv.getString("printflag")))
                .sorted(Comparator.comparing(inv -> inv.getString("invoicecode") + inv.getString("invoiceno")))
                .forEach(inv -> byType.computeIfAbsent(inv.getString("invoicetype"), k -> new ArrayList<>()).add(inv));
        // Null tells showDetail not to open the dialog.
        if (byType.isEmpty()) {
            return null;
        }
        Map<String, Object> params = new HashMap<>(4);
        List<WorkbenchPrintInvoiceDTO> details = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : byType.entrySet()) {
            List<List<WorkbenchPrintInvoiceDTO>> groups = new ArrayList<>();
            DynamicObject previous = null;
            for (DynamicObject invoice : entry.getValue()) {
                // A new group starts at the first invoice, a change of invoice code, or a gap in
                // the number. Example: code A with numbers 101, 102, 104 gives groups [101, 102]
                // and [104]. invoiceno must parse as a long.
                if (previous == null || !previous.getString("invoicecode").equals(invoice.getString("invoicecode"))
                        || Long.parseLong(invoice.getString("invoiceno")) != Long.parseLong(previous.getString("invoiceno")) + 1) {
                    groups.add(new ArrayList<>());
                }
                WorkbenchPrintInvoiceDTO dto = toPrint(invoice);
                groups.get(groups.size() - 1).add(dto);
                // Invoices with more than PAPER_MAX_ROWS item rows also go into detailInvoiceList,
                // and they stay in their groups as well.
                if (invoice.getDynamicObjectCollection("items").size() > PAPER_MAX_ROWS) {
                    details.add(dto);
                }
                previous = invoice;
                // Overwritten for each invoice, so the jqbh of the last invoice processed is the
                // one passed.
                params.put("jqbh", invoice.getString("jqbh"));
            }
            WorkbenchPrintInvoiceGroupDTO group = new WorkbenchPrintInvoiceGroupDTO();
            group.setList(groups);
            // Each invoice type code becomes its own key alongside jqbh and detailInvoiceList.
            params.put(entry.getKey(), JSON.toJSON(group));
        }
        if (!details.isEmpty()) {
            params.put("detailInvoiceList", JSON.toJSON(details));
        }
        return params;
    }

    private static WorkbenchPrintInvoiceDTO toPrint(DynamicObject invoice) {
        WorkbenchPrintInvoiceDTO dto = new WorkbenchPrintInvoiceDTO();
        dto.setId(invoice.getString("id"));
        dto.setInvoiceCode(invoice.getString("invoicecode"));
        dto.setInvoiceNo(invoice.getString("invoiceno"));
        dto.setInvoiceType(invoice.getString("invoicetype"));
        dto.setJqbh(invoice.getString("jqbh"));
        return dto;
    }

    /**
     * 重新开具开票失败的发票
     */
    private void reIssue(AbstractFormPlugin plugin, String reopenId, String event) {
        DynamicObject[] invoices = getInvObjsByInvId(reopenId);
        // An empty result or any invoice not in the failed state rejects the whole request.
        if (invoices.length == 0 || Arrays.stream(invoices).anyMatch(inv -> !IssueStatusEnum.failed.getCode().equals(inv.getString("issuestatus")))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("只有开票失败的发票可以重新开具", "BillIssueResultTabCustomEvent_0",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票", "BillIssueResultTabCustomEvent_1", "imc-sim-formplugin",
                new Object[0]));
        // Refreshes the list with exactly the resubmitted invoices.
        showDetail(plugin, Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray(), event);
    }

    /**
     * 发票（主键以逗号分隔）
     */
    public static DynamicObject[] getInvObjsByInvId(String invoiceIds) {
        // A null string yields no ids. Empty segments such as in "1,,2" are dropped by split. Any
        // non-numeric piece, including one with spaces, throws NumberFormatException.
        Object[] ids = Arrays.stream(StringUtils.split(StringUtils.defaultString(invoiceIds), ',')).map(Long::valueOf).toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
    }
}
