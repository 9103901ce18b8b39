/*
 * Fills the invoice issue page for a red (negative) invoice taken from a blue one. initRedInvoice
 * loads the blue invoice, checks its status and remaining red amount, and sets seller data and
 * drawer from the current org. bindRedInvoice then copies the header, sets issue type "1", records
 * the original code, number and primary key, and sends the remaining lines, negated, to the custom
 * HTML control.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

/**
 * 开票页面开红票：按蓝票带出购方与可红冲的明细（取负）
 */
public final class CreateInvoiceRedControl {

    private CreateInvoiceRedControl() {
    }

    /**
     * 从发票查询红冲进入：蓝票须正常或部分红冲且仍有可红冲金额
     */
    public static void initRedInvoice(AbstractFormPlugin plugin, Object redInvoiceFid) {
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(redInvoiceFid, "sim_vatinvoice");
        String status = blue.getString("invoicestatus");
        // Because && binds tighter than ||, this rejects any status other than "0" or "2", and
        // also any invoice whose remaining red amount is zero or less; e.g. status "2" with 0
        // remaining is rejected.
        if (!"0".equals(status) && !"2".equals(status) || blue.getBigDecimal("remainredamount").signum() <= 0) {
            throw new KDBizException(ResManager.loadKDString("蓝票已作废或已全额红冲，不能红冲", "CreateInvoiceRedControl_0",
                    "imc-sim-formplugin", new Object[0]));
        }
        // 销方信息与开票人取当前组织的
        CreateInvoiceBaseControl.initSellerData(plugin, CreateInvoiceBaseControl.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(plugin), plugin.getView()), false);
        CreateInvoiceControl.initDrawer(plugin);
        bindRedInvoice(plugin, blue);
    }

    /**
     * 红票的发票头取自蓝票，原蓝票代码号码为蓝票的，明细为蓝票各行剩余可红冲的数量、金额、税额取负
     */
    static void bindRedInvoice(AbstractFormPlugin plugin, DynamicObject blue) {
        for (String field : new String[]{"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerproperty", "invoicetype", "hsbz",
            "taxedtype", "specialtype", "jqbh", "redreason"}) {
            plugin.getModel().setValue(field, blue.get(field));
        }
        plugin.getPageCache().put("has_change_issue_type", "yes");
        plugin.getModel().setValue("issuetype", "1");
        plugin.getModel().setValue("originalinvoicecode", blue.getString("invoicecode"));
        plugin.getModel().setValue("originalinvoiceno", blue.getString("invoiceno"));
        // The blue invoice's primary key is kept in the page cache as a string under
        // "originInvoice".
        plugin.getPageCache().put("originInvoice", String.valueOf(blue.getPkValue()));
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject item : blue.getDynamicObjectCollection("items")) {
            // Lines with a remaining red amount of exactly zero are skipped, and all other lines
            // are sent.
            if (item.getBigDecimal("itemremainredamount").signum() == 0) {
                continue;
            }
            JSONObject line = TaxInvoiceServiceClient.toJson(item);
            // Only quantity, amount and tax are negated, and the other fields keep toJson's
            // values; e.g. a remaining 3 units, 300.00 amount and 39.00 tax become -3, -300.00 and
            // -39.00.
            line.put("num", item.getBigDecimal("itemremainrednum").negate());
            line.put("amount", item.getBigDecimal("itemremainredamount").negate());
            line.put("tax", item.getBigDecimal("itemremainredtax").negate());
            items.add(line);
        }
        Map<String, Object> show = new HashMap<>(4);
        // "eventkey" tells the HTML control that this payload holds red-invoice lines.
        show.put("eventkey", "redinvoice");
        show.put("items", items);
        ViewUtil.bindDataToHtml(plugin, show, CreateInvoiceControl.CUSTOM_CONTROL);
    }
}
