/*
 * Handles the bill tab's events: listing the workbench bills, opening one read-only, recording the
 * jqbh choice and merging the selection. Its static helpers are shared with the other tabs.
 * loadBills resolves ids and caches the org, briefs reduces bills to five fields, and cacheMerged
 * writes the merge result to the page cache. The cache entries cacheMerged writes are what the
 * processing and preview tabs read later. A jqbh value stored here is passed to every later split
 * in cacheMerged and changeSplitRule.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

/**
 * 工作台的单据页：打开时的单据、查看单据、选择设备、合并单据（合并后的单据按默认规则拆成预览发票，进入处理页）
 */
public class BillTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        JSONObject args = args(e);
        String event = e.getEventName();
        switch (event) {
            case "bill/init":
                Map<String, Object> data = new HashMap<>(2);
                // A null pks makes loadBills use the ids the workbench was opened with.
                data.put("bills", briefs(loadBills(plugin, null)));
                updateCustomControl(plugin, data, event);
                break;
            case "bill/showOriginalBill":
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("sim_original_bill");
                parameter.setPkId(args.getLong("id"));
                // The original bill opens in view status as a modal window.
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                plugin.getView().showForm(parameter);
                break;
            case "bill/changeJqbh":
                // Stored before replying; the args are echoed back unchanged.
                putPageCache(plugin, "jqbh", args.getString("jqbh"));
                updateCustomControl(plugin, args, event);
                break;
            case "bill/mergebill":
                mergeBill(plugin, args, event);
                break;
            default:
                break;
        }
    }

    /**
     * 工作台的单据：参数 pks（未给时为打开工作台时的 pks，数组或逗号分隔），组织缓存为 currentOrg
     */
    public static DynamicObject[] loadBills(AbstractFormPlugin plugin, JSONArray pks) {
        // With no ids given, the form's pks parameter is used. A string such as "101,102" is
        // wrapped into "[101,102]"; any other type is converted with JSON.toJSON and cast to an
        // array.
        if (pks == null) {
            Object param = plugin.getView().getFormShowParameter().getCustomParam("pks");
            pks = param instanceof String ? JSON.parseArray("[" + param + "]") : (JSONArray) JSON.toJSON(param);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        if (bills.length > 0) {
            // Only the first bill's org is cached, and the cache is left as it was when nothing
            // loads.
            putPageCache(plugin, "currentOrg", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"))));
        }
        return bills;
    }

    public static List<Map<String, Object>> briefs(DynamicObject[] bills) {
        // One five-field summary per bill, in the same order as the array.
        List<Map<String, Object>> list = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Map<String, Object> brief = new HashMap<>(8);
            for (String field : new String[]{"id", "billno", "buyername", "invoicetype", "totalamount"}) {
                brief.put(field, bill.get(field));
            }
            list.add(brief);
        }
        return list;
    }

    /**
     * 合并所选单据（mergeBill 合并单据、mergeDetail 合并明细），缓存合并关系、合并后的单据及其预览发票
     */
    private void mergeBill(AbstractFormPlugin plugin, JSONObject args, String event) {
        DynamicObject[] bills = loadBills(plugin, args.getJSONArray("pks"));
        // Both flags come straight from the request.
        MergeResponseDTO response = new BillMergeHelper().mergeBill(new MergeRequestDTO.Builder().mergeBill(args.getBoolean("mergeBill"))
                .mergeBillDetail(args.getBoolean("mergeDetail")).bills(bills).build());
        Map<String, Object> data = cacheMerged(plugin, response);
        // The control gets the split results plus summaries of the merged bills, not the original
        // ones.
        data.put("bills", briefs(response.getBills().toArray(new DynamicObject[0])));
        updateCustomControl(plugin, data, event);
    }

    /**
     * 缓存合并结果（mergeRelations、billNoMap、mergeBillIds 与每张合并后的单据），每张按默认规则（一张发票）拆成预览发票
     */
    public static Map<String, Object> cacheMerged(AbstractFormPlugin plugin, MergeResponseDTO response) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject bill : response.getBills()) {
            // Each merged bill is cached as JSON under its own id string, the entry
            // getPageCacheVal(plugin, billId) later reads.
            String id = bill.getString("id");
            ids.add(id);
            putPageCache(plugin, id, TaxInvoiceServiceClient.toJson(bill).toJSONString());
        }
        putPageCache(plugin, "mergeRelations", JSON.toJSONString(response.getRelations()));
        putPageCache(plugin, "billNoMap", JSON.toJSONString(response.getBillNoMap()));
        // Ids are stored in the response's order; the other tabs treat the first one as the
        // default bill.
        putPageCache(plugin, "mergeBillIds", JSON.toJSONString(ids));
        // Every merged bill is split with the cached jqbh and an empty SplitRequestDTO; the
        // resulting map becomes the reply data.
        return splitCacheBill(plugin, response, getPageCacheVal(plugin, "jqbh"), new SplitRequestDTO());
    }
}
