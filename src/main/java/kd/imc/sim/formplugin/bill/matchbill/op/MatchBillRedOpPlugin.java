/*
 * Turns match bills into red documents inside the operation transaction and saves them all
 * together. For each bill, redByConfirm handles bills matched to red confirmation bills, and
 * redByBlue handles bills matched to blue invoices. Both add to shared lists and a map from each
 * new invoice to its confirmation bill, and nothing in these is saved until every bill has been
 * processed. Invoices and red info tables are saved first. Their primary keys are then written
 * back to the confirmation bills and the relation records, and the match bills are saved last so
 * their updated sub-entry statuses persist.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.MatchBillRedHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 匹配单红冲（sim_match_bill.red）：未下推的蓝票匹配明细按蓝票生成负数发票，数电蓝票先申请红字确认单，税控专票生成红字信息表；
 * 匹配红字确认单的凭确认单生成负数发票。autoIssue 为 1 时提交开票，否则待开具
 */
public class MatchBillRedOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Reloads the bills by primary key with the full sim_match_bill type, so the entries and
        // sub-entries read below come from stored data.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // These collections are shared by every match bill in the batch and are only saved after
        // the loop ends.
        List<DynamicObject> invoices = new ArrayList<>();
        List<DynamicObject> redInfos = new ArrayList<>();
        // The key is the new invoice, which has no id yet. Its confirmation bill's redinvoiceid
        // can only be set after the invoices have been saved.
        Map<DynamicObject, DynamicObject> confirmByInvoice = new LinkedHashMap<>();
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject matchBill : matchBills) {
            List<String> errors = new ArrayList<>();
            // Records how many documents exist before this bill is processed. For example, if 3
            // are held before and still 3 after, with no errors, the bill is reported as having
            // nothing to red-flush.
            int count = invoices.size() + redInfos.size() + relations.size();
            String target = matchBill.getString("matchtarget");
            // A match target of "1" or "2" takes the confirmation-bill path; any other value,
            // including null, takes the blue-invoice path.
            if ("1".equals(target) || "2".equals(target)) {
                redByConfirm(matchBill, invoices, confirmByInvoice);
            } else {
                redByBlue(matchBill, invoices, redInfos, confirmByInvoice, relations, errors);
            }
            // The "nothing to red-flush" message is only added when no other error was recorded,
            // so it does not hide the real failure from apply.
            if (count == invoices.size() + redInfos.size() + relations.size() && errors.isEmpty()) {
                errors.add(String.format(ResManager.loadKDString("匹配单%s没有可红冲的匹配明细", "MatchBillRedOpPlugin_0",
                        "imc-sim-formplugin", new Object[0]), matchBill.getString("billno")));
            }
            for (String error : errors) {
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(matchBill, error));
            }
            // Runs for every bill, including bills that reported errors.
            NegativeBillMatchHelper.changePushStatus(matchBill);
        }
        Map<String, List<DynamicObject>> docs = new HashMap<>(2);
        docs.put("invoiceList", invoices);
        docs.put("redInfoList", redInfos);
        // Saves the invoices and red info tables before the loop that follows reads each invoice's
        // primary key.
        BillProcessTabUtil.saveInvoiceData(docs);
        for (Map.Entry<DynamicObject, DynamicObject> entry : confirmByInvoice.entrySet()) {
            entry.getValue().set("redinvoiceid", entry.getKey().getPkValue());
        }
        ImcSaveServiceHelper.save(confirmByInvoice.values().toArray(new DynamicObject[0]));
        // Relations for red info tables are built only after saving, using the matchbillid that
        // redByBlue set on each table.
        for (DynamicObject redInfo : redInfos) {
            relations.add(newMatchRelation(redInfo.getString("matchbillid"), redInfo));
        }
        ImcSaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        // Saving the bills persists the confirmissuestatus, pushstatus and infocode changes made
        // to their sub-entries.
        ImcSaveServiceHelper.save(matchBills);
        // The autoIssue option defaults to "0", which leaves the invoices waiting to be issued.
        if ("1".equals(operateOption.getVariableValue("autoIssue", "0")) && !invoices.isEmpty()) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 匹配红字确认单的：每张可用且未开具的确认单一张负数发票，其匹配明细置为已开具
     */
    private static void redByConfirm(DynamicObject matchBill, List<DynamicObject> invoices, Map<DynamicObject, DynamicObject> confirmByInvoice) {
        // Groups sub-entries by confirmation bill primary key. LinkedHashMap keeps the order in
        // which the bills were first seen.
        Map<Long, List<DynamicObject>> subsByConfirm = new LinkedHashMap<>();
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                if (!"0".equals(sub.getString("confirmissuestatus"))) {
                    subsByConfirm.computeIfAbsent(sub.getLong("redconfirmpk"), k -> new ArrayList<>()).add(sub);
                }
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : subsByConfirm.entrySet()) {
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(entry.getKey(), "sim_red_confirm_bill");
            // Skips confirmation bills that are missing, not in a usable status, or already linked
            // to an invoice. Their sub-entries keep their status, so a later run can pick them up
            // again.
            if (redConfirm == null || !MatchBillRedHelper.USABLE.contains(redConfirm.getString("confirmstatus"))
                    || redConfirm.getLong("redinvoiceid") != 0L) {
                continue;
            }
            DynamicObject invoice = MatchBillRedHelper.newRedInvoice(redConfirm, null, matchBill.getPkValue());
            invoices.add(invoice);
            confirmByInvoice.put(invoice, redConfirm);
            // Sub-entries are marked as issued only when an invoice was actually created for their
            // confirmation bill.
            entry.getValue().forEach(sub -> sub.set("confirmissuestatus", "0"));
        }
    }

    /**
     * 匹配蓝票的：按蓝票归集未下推的匹配明细，生成确认单（数电）、信息表（税控专票）或负数发票，明细置为已下推
     */
    private static void redByBlue(DynamicObject matchBill, List<DynamicObject> invoices, List<DynamicObject> redInfos,
            Map<DynamicObject, DynamicObject> confirmByInvoice, List<DynamicObject> relations, List<String> errors) {
        // Keeps each entry together with its sub-entry, because addRedItem needs both. The map is
        // keyed by blue invoice id.
        Map<Long, List<DynamicObject[]>> subsByBlue = new LinkedHashMap<>();
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                if ("-1".equals(sub.getString("pushstatus"))) {
                    subsByBlue.computeIfAbsent(sub.getLong("oriinvoiceid"), k -> new ArrayList<>()).add(new DynamicObject[]{item, sub});
                }
            }
        }
        for (Map.Entry<Long, List<DynamicObject[]>> entry : subsByBlue.entrySet()) {
            DynamicObject blue = BusinessDataServiceHelper.loadSingle(entry.getKey(), "sim_vatinvoice");
            String infoCode = null;
            // For fully electronic blue invoices, a confirmation bill is built from the grouped
            // lines and applied for. If apply fails, its error is already in errors and the
            // sub-entries stay unpushed.
            if (InvoiceUtils.isAllEInvoice(blue.getString("invoicetype"))) {
                DynamicObject redConfirm = MatchBillRedHelper.newRedConfirm(matchBill, entry.getKey());
                entry.getValue().forEach(pair -> MatchBillRedHelper.addRedItem(redConfirm, pair[0], pair[1]));
                if (!MatchBillRedHelper.apply(redConfirm, errors)) {
                    continue;
                }
                // Saved immediately so that its primary key exists for the relation record.
                ImcSaveServiceHelper.save(redConfirm);
                relations.add(newMatchRelation(matchBill.getPkValue(), redConfirm));
                infoCode = redConfirm.getString("number");
                // Only a confirmation bill that is already usable gets an invoice now. Otherwise
                // the invoice is created later through redByConfirm or the workbench.
                if (MatchBillRedHelper.USABLE.contains(redConfirm.getString("confirmstatus"))) {
                    DynamicObject invoice = MatchBillRedHelper.newRedInvoice(redConfirm, null, matchBill.getPkValue());
                    invoices.add(invoice);
                    confirmByInvoice.put(invoice, redConfirm);
                }
            } else {
                // Special invoices that are not electronic-paper get a red info table
                // (sim_red_info). Every other blue invoice goes straight to a negative
                // sim_vatinvoice.
                boolean redInfo = InvoiceUtils.isSpecialInvoice(blue.getString("invoicetype"))
                        && !AllEleAuthHelper.isElePaper(blue.getString("iselepaper"));
                DynamicObject redDoc = MatchBillRedHelper.newTaxControlRedDoc(matchBill, blue, redInfo ? "sim_red_info" : "sim_vatinvoice");
                entry.getValue().forEach(pair -> MatchBillRedHelper.addRedItem(redDoc, pair[0], pair[1]));
                MatchBillRedHelper.sumItems(redDoc);
                if (redInfo) {
                    redDoc.set("matchbillid", matchBill.getPkValue());
                }
                (redInfo ? redInfos : invoices).add(redDoc);
            }
            // In the tax-control branch infoCode is still null, so the infocode field of these
            // sub-entries is set to null.
            for (DynamicObject[] pair : entry.getValue()) {
                pair[1].set("pushstatus", "1");
                pair[1].set("infocode", infoCode);
            }
        }
    }

    private static DynamicObject newMatchRelation(Object matchBillId, DynamicObject redDoc) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
        // Converting through String accepts either a Long primary key or a numeric string. sbillid
        // is the match bill and tbillid is the red document.
        relation.set("sbillid", Long.valueOf(String.valueOf(matchBillId)));
        relation.set("tbillid", redDoc.getPkValue());
        return relation;
    }
}
