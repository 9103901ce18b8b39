/*
 * Shared base for the bill workbench's custom-control event handlers: subclasses implement
 * customEvent, and the static helpers cover page-cache access, replying to the control, opening
 * lists and dialogs, and turning bills into cached preview invoices. The split path runs
 * splitCacheBill, then splitByQuantity per bill, then allEleSpecialData and queryMergeDeviation.
 * It stores each bill's invoices, invoice count and relations under its id plus "invoice", "count"
 * and "relation". Other handlers and callbacks read and overwrite those same keys, so the key
 * names form a contract across the workbench.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.BillPreviewStatisticsDTO;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

/**
 * 单据处理工作台（页面上的自定义控件 customcontrolap）的事件处理基类与公共方法：
 * 页面缓存、向控件回送结果、单据按数量拆成发票、尾差
 */
public abstract class AbstractBillWorkbenchCustomEvent {

    /**
     * Key of the control that every reply is bound to.
     */
    protected static final String CUSTOM_CONTROL = "customcontrolap";
    private static final String ITEM = "sim_original_bill_item";
    /** 数电特殊票种在单据上的分录，拆分后的发票都带上 */
    private static final String[] ALL_ELE_SPECIAL_ENTRIES = {"estatesales", "buildings", "freights", "travelers", "deductions",
        "vehichevesselships", "estaterents"};

    /**
     * 处理自定义控件发来的事件
     */
    public abstract void customEvent(AbstractFormPlugin plugin, CustomEventArgs e);

    /**
     * Returns null when the key was never cached, so parsing callers supply their own default.
     */
    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        return plugin.getPageCache().get(key);
    }

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        plugin.getPageCache().put(key, value);
    }

    /**
     * 把事件处理结果回送给控件：{eventkey, success: true, data}
     */
    public static void updateCustomControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        bind(plugin, data, eventKey, true);
    }

    public static void updateCustomControlError(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        bind(plugin, data, eventKey, false);
    }

    private static void bind(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey, boolean success) {
        Map<String, Object> show = new HashMap<>(4);
        show.put("eventkey", eventKey);
        show.put("success", success);
        // A null payload is sent as an empty map so the control always receives a data object.
        show.put("data", data == null ? new HashMap<>(0) : data);
        // Each reply carries the current time in milliseconds, so two replies with the same data
        // still differ.
        show.put("time", System.currentTimeMillis());
        ViewUtil.bindDataToHtml(plugin, show, CUSTOM_CONTROL);
    }

    /**
     * 打开预览统计：缓存中的预览发票（previewInvoices）按发票种类汇总张数、金额、税额；用户设置了不显示（sim_preview_setting.show=0）时不打开
     */
    public static void openPreviewStatistics(AbstractFormPlugin plugin) {
        // Looks up the current user's display setting; the user id string must parse as a long.
        DynamicObject setting = QueryServiceHelper.queryOne("sim_preview_setting", "show",
                new QFilter("userid", "=", Long.parseLong(RequestContext.get().getUserId())).toArray());
        // No setting row, or any value other than "0", opens the dialog.
        if (setting != null && "0".equals(setting.getString("show"))) {
            return;
        }
        Map<String, BillPreviewStatisticsDTO> statistics = new LinkedHashMap<>();
        // A missing previewInvoices entry becomes an empty array, so the dialog still opens with
        // no rows.
        JSONArray invoices = JSON.parseArray(StringUtils.defaultString(getPageCacheVal(plugin, "previewInvoices"), "[]"));
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            BillPreviewStatisticsDTO dto = statistics.computeIfAbsent(invoice.getString("invoicetype"), type -> {
                BillPreviewStatisticsDTO d = new BillPreviewStatisticsDTO();
                d.setInvoiceType(type);
                return d;
            });
            dto.setInvoiceCount(dto.getInvoiceCount() + 1);
            // Every cached invoice must carry invoiceamount, totaltax and totalamount; a missing
            // one gives null and the add fails. Example: two type-A invoices of
            // 100.00/13.00/113.00 and 50.00/6.50/56.50 sum to count 2, 150.00, 19.50, 169.50.
            dto.setInvoiceAmount(dto.getInvoiceAmount().add(invoice.getBigDecimal("invoiceamount")));
            dto.setTotalTax(dto.getTotalTax().add(invoice.getBigDecimal("totaltax")));
            dto.setTotalAmount(dto.getTotalAmount().add(invoice.getBigDecimal("totalamount")));
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("statistics", JSON.toJSONString(statistics.values()));
        ViewUtil.openDialog(plugin, ResManager.loadKDString("预览统计", "AbstractBillWorkbenchCustomEvent_0", "imc-sim-formplugin",
                new Object[0]), params, "sim_bill_preview_statistics", null);
    }

    /**
     * 事件参数（json），为空时为空对象
     */
    public static JSONObject args(CustomEventArgs e) {
        // Blank args become an empty object so callers can call getString or getJSONArray without
        // a null check.
        return StringUtils.isBlank(e.getEventArgs()) ? new JSONObject() : JSON.parseObject(e.getEventArgs());
    }

    /**
     * 工作台当前处理的（合并后）单据：事件参数 billIds，未给时为缓存的 mergeBillIds
     */
    public static List<String> getMergeBillIds(AbstractFormPlugin plugin, JSONObject args) {
        // A billIds key in args wins even when its array is empty; only null args or an absent key
        // fall back to the cache.
        JSONArray ids = args == null ? null : args.getJSONArray("billIds");
        if (ids == null) {
            ids = JSON.parseArray(StringUtils.defaultString(getPageCacheVal(plugin, "mergeBillIds"), "[]"));
        }
        return ids.toJavaList(String.class);
    }

    /**
     * 缓存的（合并后）单据
     */
    public static DynamicObject getCacheBill(AbstractFormPlugin plugin, String billId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // The bill is rebuilt from the JSON cached under its own id, not loaded from the database.
        DynamicObjectUtil.map2DynamicObject(JSON.parseObject(getPageCacheVal(plugin, billId)), bill);
        return bill;
    }

    /**
     * 打开列表选择数据：事件参数缓存在 cacheKey 下，选中的行在关闭回调 callbackId 中返回
     */
    public static void openList(AbstractFormPlugin plugin, CustomEventArgs e, String formId, QFilter filter, String callbackId,
            String cacheKey) {
        // Args are cached before the list opens so the close callback can read them under
        // cacheKey.
        putPageCache(plugin, cacheKey, args(e).toJSONString());
        ViewUtil.openListPage(plugin, filter, formId, callbackId);
    }

    /**
     * 数电特殊票种：单据上的特殊信息（特殊票种与其分录）带到每张拆分出的发票
     */
    public static void allEleSpecialData(DynamicObject bill, List<Map<String, Object>> invoices) {
        String specialType = bill.getString("specialtype");
        // Bills of any other special type are left untouched, and so are their invoices.
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return;
        }
        // The bill is converted once and the same entry values are put into every invoice, so all
        // invoices share those objects.
        JSONObject billJson = TaxInvoiceServiceClient.toJson(bill);
        for (Map<String, Object> invoice : invoices) {
            invoice.put("specialtype", specialType);
            for (String entry : ALL_ELE_SPECIAL_ENTRIES) {
                // Entries absent from the bill JSON are skipped rather than written as null.
                if (billJson.containsKey(entry)) {
                    invoice.put(entry, billJson.get(entry));
                }
            }
        }
    }

    public static List<Map<String, Object>> relations2ListMap(List<BillRelationDTO> relations) {
        List<Map<String, Object>> list = new ArrayList<>(relations == null ? 0 : relations.size());
        if (relations != null) {
            for (BillRelationDTO relation : relations) {
                // Round-trips each DTO through a JSON string to get a plain map of its properties.
                list.add(JSON.parseObject(JSON.toJSONString(relation)));
            }
        }
        return list;
    }

    /**
     * 单据的税额尾差：明细税额合计与按金额×税率逐行计算的税额合计之差，{单据id: 尾差}
     */
    public static Map<String, Object> queryMergeDeviation(DynamicObject bill) {
        BigDecimal deviation = BigDecimal.ZERO;
        for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
            BigDecimal rate = item.getBigDecimal("taxrate");
            // Example: amount 33.34 at rate 0.13 gives 4.3342, rounded to 4.33; a stored tax of
            // 4.34 adds 0.01 to the deviation, and differences of opposite sign across items
            // offset each other.
            BigDecimal calc = item.getBigDecimal("amount").multiply(rate).setScale(2, RoundingMode.HALF_UP);
            deviation = deviation.add(item.getBigDecimal("tax").subtract(calc));
        }
        Map<String, Object> map = new HashMap<>(2);
        // Keyed by the bill's primary key as a string, so results of several bills can be merged
        // with putAll.
        map.put(String.valueOf(bill.getPkValue()), deviation);
        return map;
    }

    /**
     * 单据按数量拆分成预览发票并缓存：fixedNumber 时每张发票每行最多 num 个数量，否则每行平均拆成 num 张；
     * 返回 {invoiceList: {单据id: 发票}, invoiceRelationMap: {单据id: 关系}, billNoMap, taxDeviationBillMap}
     */
    public static Map<String, Object> splitCacheBill(AbstractFormPlugin plugin, MergeResponseDTO request, String jqbh,
            SplitRequestDTO splitRequest) {
        Map<String, Object> invoiceMap = new HashMap<>(4);
        Map<String, Object> relationMap = new HashMap<>(4);
        Map<String, Object> deviationMap = new HashMap<>(4);
        // Looked up once per call by jqbh and applied to the last split piece of every item of
        // every bill.
        BigDecimal maxTaxDiff = new BillMergeHelper().getItemsMaxTaxDiff(jqbh);
        for (DynamicObject bill : request.getBills()) {
            List<BillRelationDTO> relations = new ArrayList<>();
            // relations is filled as a side effect of the split, one entry per invoice line.
            List<Map<String, Object>> invoices = splitByQuantity(bill, splitRequest, relations, maxTaxDiff);
            allEleSpecialData(bill, invoices);
            String billId = String.valueOf(bill.getPkValue());
            invoiceMap.put(billId, invoices);
            relationMap.put(billId, relations2ListMap(relations));
            deviationMap.putAll(queryMergeDeviation(bill));
            // The invoice and relation keys are read by the positive process tab and overwritten
            // by the specified-discount callback, which leaves count, the number of preview
            // invoices for this bill, as is.
            putPageCache(plugin, billId + "invoice", JSON.toJSONString(invoices));
            putPageCache(plugin, billId + "count", String.valueOf(invoices.size()));
            putPageCache(plugin, billId + "relation", JSON.toJSONString(relations));
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("invoiceList", invoiceMap);
        map.put("invoiceRelationMap", relationMap);
        map.put("billNoMap", request.getBillNoMap());
        map.put("taxDeviationBillMap", deviationMap);
        return map;
    }

    private static List<Map<String, Object>> splitByQuantity(DynamicObject bill, SplitRequestDTO splitRequest,
            List<BillRelationDTO> relations, BigDecimal maxTaxDiff) {
        // A null, zero or negative num is treated as 1.
        int num = splitRequest.getNum() == null || splitRequest.getNum() <= 0 ? 1 : splitRequest.getNum();
        boolean fixed = Boolean.TRUE.equals(splitRequest.getFixedNumber());
        List<List<JSONObject>> parts = new ArrayList<>();
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        for (DynamicObject item : items) {
            BigDecimal total = item.getBigDecimal("num");
            List<BigDecimal> quantities = new ArrayList<>();
            // A zero-quantity or rowtype "1" row stays whole in the first invoice; this also keeps
            // the later division by total from ever seeing zero.
            if (total.signum() == 0 || "1".equals(item.getString("rowtype"))) {
                quantities.add(total);
            } else if (fixed) {
                BigDecimal step = new BigDecimal(num);
                // Example: num 3 and total 7 give 3, 3, 1; total -7 gives -3, -3, -1, because the
                // loop walks the absolute value and reapplies the sign.
                for (BigDecimal left = total.abs(); left.signum() > 0; left = left.subtract(step)) {
                    quantities.add(left.min(step).multiply(new BigDecimal(total.signum())));
                }
            } else {
                // Rounds toward zero to whole units. Example: total 10 and num 3 give each 3 and
                // pieces 3, 3, 4; total 2 and num 3 give each 0, so the zero pieces are dropped
                // and only 2 remains.
                BigDecimal each = total.divide(new BigDecimal(num), 0, RoundingMode.DOWN);
                BigDecimal used = BigDecimal.ZERO;
                for (int i = 0; i < num; i++) {
                    // The last piece takes the remainder so the pieces always add up to total.
                    BigDecimal q = i == num - 1 ? total.subtract(used) : each;
                    if (q.signum() != 0) {
                        quantities.add(q);
                    }
                    used = used.add(q);
                }
            }
            BigDecimal amountLeft = item.getBigDecimal("amount");
            BigDecimal taxLeft = item.getBigDecimal("tax");
            BigDecimal rate = item.getBigDecimal("taxrate");
            for (int i = 0; i < quantities.size(); i++) {
                BigDecimal q = quantities.get(i);
                boolean last = i == quantities.size() - 1;
                // Non-last pieces take a share of amount rounded to 2 places; the last takes what
                // is left so the pieces sum exactly. Example: amount 100.00 over 1, 1, 1 gives
                // 33.33, 33.33, 33.34.
                BigDecimal amount = last ? amountLeft : item.getBigDecimal("amount").multiply(q).divide(total, 2, RoundingMode.HALF_UP);
                // Likewise for tax: at rate 0.13 and tax 13.00 the first two pieces get 4.33 each
                // and the last keeps 4.34.
                BigDecimal tax = last ? taxLeft : amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                // The last piece keeps the leftover tax only while it is within maxTaxDiff of
                // amount × rate; beyond that it is recomputed, and the pieces' tax may then no
                // longer sum to the item tax.
                if (last && tax.subtract(amount.multiply(rate)).abs().compareTo(maxTaxDiff) > 0) {
                    tax = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                }
                amountLeft = amountLeft.subtract(amount);
                taxLeft = taxLeft.subtract(tax);
                // Piece i of every item goes to invoice i, so the invoice count equals the largest
                // piece count of any item, and items with fewer pieces appear only in the first
                // invoices.
                while (parts.size() <= i) {
                    parts.add(new ArrayList<>());
                }
                // All other item fields are copied unchanged from the item JSON; only the quantity
                // and money fields are replaced.
                JSONObject line = TaxInvoiceServiceClient.toJson(item);
                line.put("num", q);
                line.put("amount", amount);
                line.put("tax", tax);
                line.put("taxamount", amount.add(tax));
                parts.get(i).add(line);
                BillRelationDTO relation = new BillRelationDTO();
                relation.setSbillid(bill.getLong("id"));
                relation.setSbillitemid(item.getLong("id"));
                // tbillid is the invoice's position in the returned list and tbillitemid is the
                // line's position within it, not stored ids.
                relation.setTbillid((long) i);
                relation.setTbillitemid((long) parts.get(i).size() - 1);
                relation.setAmount(amount);
                relation.setTax(tax);
                relation.setNum(q);
                relations.add(relation);
            }
        }
        List<Map<String, Object>> invoices = new ArrayList<>(parts.size());
        JSONObject head = TaxInvoiceServiceClient.toJson(bill);
        // The head carries the bill fields minus its items; the ordered JSONObject keeps key order
        // when the head is copied into each invoice.
        head.remove(ITEM);
        for (List<JSONObject> lines : parts) {
            JSONObject invoice = new JSONObject(true);
            invoice.putAll(head);
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (JSONObject line : lines) {
                amount = amount.add(line.getBigDecimal("amount"));
                tax = tax.add(line.getBigDecimal("tax"));
            }
            invoice.put("items", lines);
            // Invoice totals are summed from the invoice's own lines, so they match the split
            // amounts rather than the bill's header totals.
            invoice.put("invoiceamount", amount);
            invoice.put("totaltax", tax);
            invoice.put("totalamount", amount.add(tax));
            invoices.add(invoice);
        }
        return invoices;
    }
}
