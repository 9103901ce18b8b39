/*
 * Edits and saves pending invoices from the invoicing page. batchEditBuildInvoiceDynamicObject
 * overlays the page's head fields and the cached detail JSON onto a loaded sim_vatinvoice record,
 * and fillItems rebuilds its detail rows and totals. batchEditSave loads the record named by
 * invoiceBatchFid in the page cache, applies that overlay and saves it. isWaitNeedEditAll reads a
 * per-tax-number switch and falls back to a global one.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 待开发票（sim_vatinvoice 中未开具的）在开票页面上的编辑与开具
 */
public class CreateInvoiceWaitControl {

    /** 开票页面上可改的发票头字段 */
    /** 明细的文本字段：控件未送的为空串 */
    private static final String[] ITEM_TEXT_FIELDS = {"rowtype", "goodsname", "goodscode", "specification", "unit", "taxpremark", "zzstsgl"};
    /**
     * Each listed field is copied from the page model onto the pending invoice, using the same
     * field name on both sides.
     */
    private static final String[] HEAD_FIELDS = {"invoicetype", "buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone",
        "buyeremail", "buyerproperty", "invoiceremark", "drawer", "payee", "reviewer", "jqbh", "terminalno", "account", "specialtype",
        "taxedtype", "hsbz"};

    /**
     * 待开发票的开具对象：edit 为1时按开票页面的内容（发票头与缓存的明细 issueItemData）更新，为0时原样返回
     */
    public static DynamicObject batchEditBuildInvoiceDynamicObject(AbstractFormPlugin plugin, IFormView view, DynamicObject waitInvoice,
            int edit) {
        // Any edit value other than 1 returns the same record untouched.
        if (edit != 1) {
            return waitInvoice;
        }
        for (String field : HEAD_FIELDS) {
            Object value = view.getModel().getValue(field);
            // Null page values are skipped, so a field that is empty on the page keeps the
            // record's stored value instead of being cleared.
            if (value != null) {
                waitInvoice.set(field, value);
            }
        }
        String items = plugin.getPageCache().get("issueItemData");
        // With no cached details, the existing rows and totals are left as they are.
        if (StringUtils.isNotBlank(items)) {
            fillItems(waitInvoice, JSON.parseArray(items));
        }
        return waitInvoice;
    }

    /**
     * 按明细（JSON）重建发票明细并汇总金额、税额、价税合计
     */
    public static void fillItems(DynamicObject invoice, JSONArray lines) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Old rows are dropped first, so the JSON fully replaces the details instead of adding to
        // them.
        items.clear();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            DynamicObject item = items.addNew();
            for (String field : ITEM_TEXT_FIELDS) {
                // Text fields start as empty strings, so columns missing from a line are not left
                // null; values present in the line then overwrite them.
                item.set(field, "");
            }
            for (Map.Entry<String, Object> e : line.entrySet()) {
                // id and seq are not copied, so the new rows do not take the keys or sequence
                // numbers sent by the control.
                if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
                    item.set(e.getKey(), e.getValue());
                }
            }
            BigDecimal lineAmount = line.getBigDecimal("amount") == null ? BigDecimal.ZERO : line.getBigDecimal("amount");
            BigDecimal lineTax = line.getBigDecimal("tax") == null ? BigDecimal.ZERO : line.getBigDecimal("tax");
            item.set("taxamount", lineAmount.add(lineTax));
            amount = amount.add(lineAmount);
            tax = tax.add(lineTax);
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
    }

    /**
     * 批量编辑保存：按页面内容更新待开发票并保存，返回上级页面
     */
    public void batchEditSave(AbstractFormPlugin plugin) {
        String batchFid = plugin.getPageCache().get("invoiceBatchFid");
        // Without a pending invoice id in the page cache, nothing is saved and the page stays
        // open.
        if (StringUtils.isBlank(batchFid)) {
            return;
        }
        DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(Long.valueOf(batchFid), "sim_vatinvoice");
        ImcSaveServiceHelper.save(batchEditBuildInvoiceDynamicObject(plugin, plugin.getView(), waitInvoice, 1));
        plugin.getView().returnDataToParent(ResManager.loadKDString("保存成功", "CreateInvoiceWaitControl_0", "imc-sim-formplugin",
                new Object[0]));
        plugin.getView().close();
    }

    /**
     * 单据生成的待开发票开具前是否须在页面上补全全部信息（配置 sim_wait_invoice.editall_税号，或 editall）
     */
    public static boolean isWaitNeedEditAll(String salerTaxNo) {
        // The per-tax-number key wins; the global editall key is read only when it is absent. For
        // example, no editall_<taxno> and editall "TRUE" gives true, while "0" or any other value
        // gives false.
        String value = ImcConfigUtil.getValue("sim_wait_invoice", "editall_" + salerTaxNo);
        if (value == null) {
            value = ImcConfigUtil.getValue("sim_wait_invoice", "editall");
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
