/*
 * Adds two events to the processing tab of the split/merge workbench and passes every other event
 * to BillProcessTabCustomEvent. processNextStep forces the selected bills into one merged bill and
 * caches it the way BillTabCustomEvent does. It then resets the line row types of the first cached
 * preview invoice and tells the control whether any negative line that is not rowtype "1" is left.
 * openSpecifiedDiscount gathers that invoice, the original bill numbers and the line relations
 * from the page cache into the specified discount dialog.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

/**
 * 拆分合并工作台的处理页：所选单据合并为一张（一张发票），其中的负数行须指定到正数行作折扣（指定折扣行）
 */
public class BillSplitProcessTabCustomEvent extends BillProcessTabCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        // These two names are checked before delegating, so they override any handling in the
        // parent.
        if ("process/processnextstep".equals(event)) {
            processNextStep(plugin, args(e), event);
        } else if ("process/specifiedDiscount".equals(event)) {
            openSpecifiedDiscount(plugin);
        } else {
            super.customEvent(plugin, e);
        }
    }

    private void processNextStep(AbstractFormPlugin plugin, JSONObject args, String event) {
        // Bill ids come from the request's billIds; a null array makes loadBills use the form's
        // opening pks.
        DynamicObject[] bills = BillTabCustomEvent.loadBills(plugin, args.getJSONArray("billIds"));
        // Bill merging is always on; detail merging follows the request's mergeDetail flag.
        MergeResponseDTO response = new BillMergeHelper().mergeBill(new MergeRequestDTO.Builder().mergeBill(Boolean.TRUE)
                .mergeBillDetail(args.getBoolean("mergeDetail")).bills(bills).build());
        // Exactly one merged bill must result. Zero or several give the tip and an error reply,
        // with nothing cached.
        if (response.getBills().size() != 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选单据不满足单据合并条件，请重新选择", "BillSplitProcessTabCustomEvent_0",
                    "imc-sim-formplugin", new Object[0]));
            updateCustomControlError(plugin, null, event);
            return;
        }
        // cacheMerged replaces mergeBillIds, so the next line reads the new single merged id.
        Map<String, Object> data = BillTabCustomEvent.cacheMerged(plugin, response);
        String billId = getMergeBillIds(plugin, null).get(0);
        JSONArray invoices = JSON.parseArray(getPageCacheVal(plugin, billId + "invoice"));
        boolean negative = false;
        // Only the first preview invoice of the merged bill is adjusted.
        JSONArray items = invoices.getJSONObject(0).getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A line counts as discounted when the next line has rowtype "1". For rows
            // "0","1","0", row 0 becomes "2", row 1 is left alone and the last row becomes "0".
            boolean discounted = i + 1 < items.size() && "1".equals(items.getJSONObject(i + 1).getString("rowtype"));
            if (!"1".equals(item.getString("rowtype"))) {
                item.put("rowtype", discounted ? "2" : "0");
                // Discount amounts are zeroed on every line that is not rowtype "1".
                item.put("discountamount", BigDecimal.ZERO);
            }
            // After the rewrite above, only lines that came in as rowtype "1" are left out of the
            // negative tax check.
            negative |= item.getBigDecimal("taxamount").signum() < 0 && !"1".equals(item.getString("rowtype"));
        }
        // The adjusted lines are written back, so the next preview and the discount dialog see
        // them.
        putPageCache(plugin, billId + "invoice", invoices.toJSONString());
        data.put("negative", negative);
        updateCustomControl(plugin, data, event);
    }

    /**
     * 打开指定折扣行：合并后的发票、明细对应的原单据编号、明细与原单据明细的关系（tdetailid 为发票明细）
     */
    private void openSpecifiedDiscount(AbstractFormPlugin plugin) {
        String billId = getMergeBillIds(plugin, null).get(0);
        JSONArray invoices = JSON.parseArray(getPageCacheVal(plugin, billId + "invoice"));
        JSONObject invoice = invoices.getJSONObject(0);
        JSONArray items = invoice.getJSONArray("items");
        Map<Long, String> billNos = new HashMap<>();
        // loadBills(null) loads the bills from the opening pks and also refreshes the currentOrg
        // cache; their ids map to bill numbers.
        for (DynamicObject bill : BillTabCustomEvent.loadBills(plugin, null)) {
            billNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        JSONArray originItems = new JSONArray();
        // Each merge relation becomes one origin item: its tbillitemid as a string id, plus the
        // number of its source bill, which is null when that bill was not loaded.
        for (BillRelationDTO relation : JSON.parseArray(getPageCacheVal(plugin, "mergeRelations"), BillRelationDTO.class)) {
            JSONObject origin = new JSONObject();
            origin.put("id", String.valueOf(relation.getTbillitemid()));
            origin.put("billNo", billNos.get(relation.getSbillid()));
            originItems.add(origin);
        }
        JSONArray relations = JSON.parseArray(getPageCacheVal(plugin, billId + "relation"));
        for (int i = 0; i < relations.size(); i++) {
            JSONObject relation = relations.getJSONObject(i);
            // tbillitemid is used as a position in the items array: a value of 2 takes the id and
            // unit price of items[2].
            relation.put("tdetailid", items.getJSONObject(relation.getIntValue("tbillitemid")).getString("id"));
            relation.put("price", items.getJSONObject(relation.getIntValue("tbillitemid")).get("unitprice"));
        }
        JSONObject origin = new JSONObject();
        origin.put("items", originItems);
        Map<String, Object> params = new HashMap<>(8);
        // Each list is wrapped as {billId: value} through single, one entry per map.
        params.put("treatmentInvoiceList", single(billId, invoices));
        params.put("origin_treatmentInvoiceList", single(billId, new JSONArray(java.util.Collections.singletonList(origin))));
        params.put("invRealtion", single(billId, relations));
        // The dialog gets the totals under other names: invoiceamount as allAmount, totaltax as
        // allTax and totalamount as allTaxAmount.
        params.put("allAmount", invoice.getString("invoiceamount"));
        params.put("allTax", invoice.getString("totaltax"));
        params.put("allTaxAmount", invoice.getString("totalamount"));
        ViewUtil.openDialog(plugin, params, "sim_split_specified_discount", "sim_split_specified_discount");
    }

    private static JSONObject single(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }
}
