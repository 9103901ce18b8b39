/*
 * Static helpers shared by the workbench tabs, with the page cache as their only shared state. The
 * list callbacks re-read the chosen row's fields and reply to the control under the list's key.
 * processnextstep stores each merged bill's preview invoices and their union. json2Array turns
 * those cached invoices into new sim_vatinvoice or sim_red_info objects tagged with their source
 * bills. saveInvoiceData saves them with relations and updates the source bills.
 * handleCustomEventSaveData afterwards finds the unissued invoices through those relations. All of
 * these use getSourceBills, which rebuilds the merged-to-source mapping from mergeRelations.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 单据处理工作台的处理页、预览页公共处理：弹框选择回送、进入预览、预览发票转为待开发票（或红字信息表）并保存
 */
public final class BillProcessTabUtil {

    private BillProcessTabUtil() {
    }

    /**
     * 选择蓝票的回调：发票代码号码等回送给控件
     */
    public static void handleCustomEventBlueCode(AbstractFormPlugin that, ClosedCallBackEvent event) {
        listReturn(that, event, "sim_vatinvoice", "invoicecode,invoiceno,invoicetype,issuetime", "process/openblueinfolist");
    }

    /**
     * 选择销方地址电话、开户行账号的回调
     */
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin that, ClosedCallBackEvent event) {
        listReturn(that, event, "sim_invoice_setting", "invoiceaddr,openuserbank", "preview/change_saler_address");
    }

    /**
     * 选择红字信息表的回调
     */
    public static void handleRedInfoCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        listReturn(that, event, "sim_red_info", "infocode,originalinvoicecode,originalinvoiceno", "process/openredinfolist");
    }

    /**
     * 选择地点（行政区划）的回调
     */
    public static void handleCustomEventopenQueryPlaceList(AbstractFormPlugin that, ClosedCallBackEvent event, String key) {
        // The key comes from the caller because the place list can be opened under more than one
        // event name.
        listReturn(that, event, "bd_admindivision", "name", key);
    }

    /**
     * 列表选中行的字段加上打开列表时缓存的事件参数，回送给控件；未选时回送失败
     */
    private static void listReturn(AbstractFormPlugin that, ClosedCallBackEvent event, String entity, String fields, String key) {
        Object returnData = event.getReturnData();
        // Anything other than a non-empty selection collection, such as a closed dialog, sends an
        // error reply.
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, key);
            return;
        }
        // Only the first selected row is used, re-queried by its primary key for the listed
        // fields.
        DynamicObject row = QueryServiceHelper.queryOne(entity, fields,
                new QFilter("id", "=", ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue()).toArray());
        Map<String, Object> data = new HashMap<>(8);
        // The fields string is split on commas, so "invoiceaddr,openuserbank" gives two keys.
        for (String field : fields.split(",")) {
            data.put(field, row.get(field));
        }
        // Args cached under the same key are laid over the row fields and win on a shared name; a
        // missing entry adds nothing.
        data.putAll(JSON.parseObject(StringUtils.defaultIfBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, key), "{}")));
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, data, key);
    }

    /**
     * 通用确认框的回调：确认时回送打开时的参数
     */
    public static void handleCustomEventShowConfirm(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // The cached args are sent back in both branches.
        Map<String, Object> data = JSON.parseObject(StringUtils.defaultIfBlank(
                AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "common/show_confirm"), "{}"));
        // Only Yes counts as confirming; any other result sends the error reply.
        if (event.getResult() == MessageBoxResult.Yes) {
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, data, "common/show_confirm");
        } else {
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, data, "common/show_confirm");
        }
    }

    /**
     * 保存结果提示关闭：缓存并回送这些单据的待开发票，选择去开票（返回数据不为空）时由控件接着提交开票
     */
    public static void handleCustomEventSaveData(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Set<Long> billIds = new LinkedHashSet<>();
        // Source bills of every merged bill are gathered, not only the first.
        getSourceBills(that).values().forEach(billIds::addAll);
        Set<Long> ids = new LinkedHashSet<>();
        // Live relations of those source bills give the ids of the documents made for them.
        for (DynamicObject relation : QueryServiceHelper.query("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).and("isdelete", "=", "N").toArray())) {
            ids.add(relation.getLong("tbillid"));
        }
        List<Long> invoiceIds = new ArrayList<>();
        for (DynamicObject invoice : QueryServiceHelper.query("sim_vatinvoice", "id",
                new QFilter("id", "in", ids).and("issuestatus", "=", IssueStatusEnum.none.getCode()).toArray())) {
            invoiceIds.add(invoice.getLong("id"));
        }
        // Cached so a later preview/confirm_issues with no invoiceIds submits this list.
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "invoiceIds", JSON.toJSONString(invoiceIds));
        Map<String, Object> data = new HashMap<>(2);
        data.put("invoiceIds", invoiceIds);
        // issue is true whenever the closed dialog returned any data.
        data.put("issue", event.getReturnData() != null);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, data, "preview/save_data");
    }

    /**
     * 进入预览：各单据的预览发票（控件改过的以 invoiceList 送来，否则取缓存），全部预览发票缓存为 previewInvoices
     */
    public static Map<String, Object> processnextstep(AbstractFormPlugin that, JSONObject ars) {
        // The request may carry an invoiceList object keyed by merged bill id, holding lists
        // edited in the control; ars may be null.
        JSONObject sent = ars == null ? null : ars.getJSONObject("invoiceList");
        Map<String, Object> invoiceMap = new LinkedHashMap<>();
        Map<String, Object> relationMap = new LinkedHashMap<>();
        JSONArray all = new JSONArray();
        for (String billId : AbstractBillWorkbenchCustomEvent.getMergeBillIds(that, ars)) {
            // A list sent for a bill wins over the cached one; a bill with neither gets an empty
            // list.
            JSONArray invoices = sent != null && sent.containsKey(billId) ? sent.getJSONArray(billId)
                    : JSON.parseArray(StringUtils.defaultIfBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, billId + "invoice"), "[]"));
            // Sent lists are written back, so json2Array later converts the edited version.
            AbstractBillWorkbenchCustomEvent.putPageCache(that, billId + "invoice", invoices.toJSONString());
            invoiceMap.put(billId, invoices);
            relationMap.put(billId, JSON.parseArray(StringUtils.defaultIfBlank(
                    AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, billId + "relation"), "[]")));
            // The union is what the preview tab's save check tests for emptiness.
            all.addAll(invoices);
        }
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "previewInvoices", all.toJSONString());
        Map<String, Object> map = new HashMap<>(4);
        map.put("invoiceList", invoiceMap);
        map.put("invoiceRelationMap", relationMap);
        map.put("billNoMap", JSON.parseObject(StringUtils.defaultIfBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "billNoMap"), "{}")));
        return map;
    }

    /**
     * 预览发票转为待开发票；须凭红字信息表开具的（税控专票的负数票且未填红字信息表编号）转为红字信息表。
     * 每张记下来源单据（合并前的单据）sourcebillids
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin that, JSONObject jsonArs) {
        // The mapping is built once and looked up for every merged bill.
        Map<String, Set<Long>> sources = getSourceBills(that);
        List<DynamicObject> invoices = new ArrayList<>();
        List<DynamicObject> redInfos = new ArrayList<>();
        for (String billId : AbstractBillWorkbenchCustomEvent.getMergeBillIds(that, jsonArs)) {
            JSONArray array = JSON.parseArray(StringUtils.defaultIfBlank(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, billId + "invoice"), "[]"));
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                // For example, an invoiceamount of -50 on a special invoice that is not electronic
                // paper and has no infocode becomes red info. With infocode filled, it becomes a
                // sim_vatinvoice with issuetype "1".
                boolean redInfo = json.getBigDecimal("invoiceamount").signum() < 0 && InvoiceUtils.isSpecialInvoice(json.getString("invoicetype"))
                        && !AllEleAuthHelper.isElePaper(json.getString("iselepaper")) && StringUtils.isBlank(json.getString("infocode"));
                DynamicObject doc = toInvoice(json, redInfo ? "sim_red_info" : "sim_vatinvoice");
                // Source ids are comma-joined; a merged bill without sources gets "", which
                // saveInvoiceData splits into no ids.
                doc.set("sourcebillids", StringUtils.join(sources.getOrDefault(billId, new LinkedHashSet<>()), ","));
                (redInfo ? redInfos : invoices).add(doc);
            }
        }
        Map<String, List<DynamicObject>> map = new HashMap<>(2);
        map.put("invoiceList", invoices);
        map.put("redInfoList", redInfos);
        return map;
    }

    /**
     * 合并后的单据 -> 合并前的单据（缓存 mergeRelations）
     */
    public static Map<String, Set<Long>> getSourceBills(AbstractFormPlugin that) {
        Map<String, Set<Long>> sources = new HashMap<>();
        List<BillRelationDTO> relations = JSON.parseArray(StringUtils.defaultIfBlank(
                AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations"), "[]"), BillRelationDTO.class);
        for (BillRelationDTO relation : relations) {
            // Keys are String forms of tbillid, matching the string ids in mergeBillIds; a source
            // listed twice is kept once.
            sources.computeIfAbsent(String.valueOf(relation.getTbillid()), k -> new LinkedHashSet<>()).add(relation.getSbillid());
        }
        return sources;
    }

    /**
     * 预览发票（json）转为待开发票或红字信息表
     */
    public static DynamicObject toInvoice(JSONObject json, String entity) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            // Only top-level scalar values are copied. Nested arrays and objects are skipped, and
            // so is id, whose value goes to sourcebillid instead.
            if (!(e.getValue() instanceof JSONArray) && !(e.getValue() instanceof JSONObject) && !"id".equals(e.getKey())) {
                invoice.set(e.getKey(), e.getValue());
            }
        }
        invoice.set("sourcebillid", json.get("id"));
        invoice.set("invoiceremark", json.getString("remark"));
        // Each document gets a new order number, the current date and the none issue status, the
        // status handleCustomEventSaveData filters on.
        invoice.set("orderno", UUID.next());
        invoice.set("billdate", new Date());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        // A negative amount gives issuetype "1", zero or positive gives "0"; -100 gives "1".
        invoice.set("issuetype", json.getBigDecimal("invoiceamount").signum() < 0 ? "1" : "0");
        JSONArray lines = json.getJSONArray("items");
        // A missing items array leaves the document with no lines.
        for (int i = 0; lines != null && i < lines.size(); i++) {
            DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
            for (Map.Entry<String, Object> e : lines.getJSONObject(i).entrySet()) {
                // Line id and seq are never copied, so each new line keeps its own.
                if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
                    item.set(e.getKey(), e.getValue());
                }
            }
            // policylogo and policycontants are also copied into taxpremark and taxprecon.
            item.set("taxpremark", lines.getJSONObject(i).get("policylogo"));
            item.set("taxprecon", lines.getJSONObject(i).get("policycontants"));
        }
        return invoice;
    }

    /**
     * 保存待开发票、红字信息表及其与来源单据的关系，来源单据置为已申请开票
     */
    public static void saveInvoiceData(Map<String, List<DynamicObject>> jsonList) {
        // Both keys that json2Array always supplies, invoiceList and redInfoList, must be present.
        List<DynamicObject> docs = new ArrayList<>(jsonList.get("invoiceList"));
        docs.addAll(jsonList.get("redInfoList"));
        if (docs.isEmpty()) {
            return;
        }
        // The documents are saved before the relations below, which read each document's
        // getPkValue().
        ImcSaveServiceHelper.save(docs.toArray(new DynamicObject[0]));
        List<DynamicObject> relations = new ArrayList<>();
        Set<Long> billIds = new LinkedHashSet<>();
        for (DynamicObject doc : docs) {
            // An empty sourcebillids string splits into no ids and adds no relation.
            for (String billId : StringUtils.split(doc.getString("sourcebillids"), ',')) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillid", Long.valueOf(billId));
                relation.set("tbillid", doc.getPkValue());
                // ttable records the entity name, telling sim_vatinvoice targets apart from
                // sim_red_info.
                relation.set("ttable", doc.getDataEntityType().getName());
                relation.set("pushtype", "0");
                relation.set("isdelete", "N");
                relation.set("createtime", new Date());
                relations.add(relation);
                // The set keeps a source bill shared by several documents once, so it is loaded
                // and updated once.
                billIds.add(Long.valueOf(billId));
            }
        }
        ImcSaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            bill.set("confirmstate", "2");
            // confirmamount is set to the bill's own totalamount, whatever the documents add up
            // to.
            bill.set("confirmamount", bill.getBigDecimal("totalamount"));
            bill.set("comprehensivestatus", "21");
        }
        ImcSaveServiceHelper.save(bills);
    }
}
