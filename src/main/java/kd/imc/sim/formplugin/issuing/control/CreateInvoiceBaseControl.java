/*
 * Shared helpers for the issuing page sim_create_invoice that read and write the given plugin's
 * page model and page cache. Seller info is resolved from the organization. The taxation-style and
 * special-type drop-downs are rebuilt from the invoice type, and each resets the current value
 * when it is no longer among the options. ITEMS_CACHE is package-visible so that
 * CreateInvoiceControl can store and remove the item list under the same key.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 开票页面（sim_create_invoice）的基础初始化：组织与销方、发票种类相关的控件、开票明细缓存
 */
public final class CreateInvoiceBaseControl {

    /** 开票明细在页面缓存中的键 */
    static final String ITEMS_CACHE = "issueItemData";

    private CreateInvoiceBaseControl() {
    }

    /**
     * 清单标志只有税控纸票（专票、普票）可用
     */
    public static void enableInventoryMark(AbstractFormPlugin plugin) {
        // The type is read from the model, so the model must already hold the invoice type being
        // handled.
        String invoiceType = (String) plugin.getModel().getValue("invoicetype");
        boolean paper = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType);
        plugin.getView().setEnable(paper, "inventorymark");
        // Disabling alone would leave an earlier "1" on a non-paper type, so the value is reset as
        // well.
        if (!paper) {
            plugin.getModel().setValue("inventorymark", "0");
        }
    }

    /**
     * 页面控件发来的开票参数中的明细（JSON 数组文本）
     */
    public static String getItemsArs(String ars) {
        // Always returns JSON array text; blank input gives "[]".
        if (StringUtils.isBlank(ars)) {
            return "[]";
        }
        String text = ars.trim();
        // An object is reduced to its items field: {"items":[{"a":1}]} gives [{"a":1}], and an
        // object without items gives "[]". Any other text is returned trimmed and unchecked.
        if (text.startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            Object items = json.get("items");
            return items == null ? "[]" : JSON.toJSONString(items);
        }
        return text;
    }

    public static void putItemsCacheFromArs(String ars, AbstractFormPlugin plugin) {
        plugin.getPageCache().put(ITEMS_CACHE, getItemsArs(ars));
    }

    /**
     * 页面上的开票组织，未选时为当前组织
     */
    public static Long getOrgIdByView(AbstractFormPlugin plugin) {
        Object org = plugin.getModel().getValue("orgid");
        // A missing org, or an id of 0, falls back to the current request's organization.
        long orgId = org == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(org);
        return orgId == 0L ? RequestContext.get().getOrgId() : orgId;
    }

    /**
     * 组织的销方信息，组织未维护企业信息时提示并返回空的销方信息
     */
    public static SaleInfo getSaleInfoByOrg(long orgId, IFormView view) {
        try {
            // A business error is shown as a tip and an empty SaleInfo is returned, so callers
            // always get an object. Other exceptions propagate.
            return TaxUtils.getSaleInfoByOrg(orgId == 0L ? RequestContext.get().getOrgId() : orgId);
        } catch (KDBizException e) {
            view.showTipNotification(e.getMessage());
            return new SaleInfo();
        }
    }

    /**
     * 单张开票记住的上次发票种类（按用户）
     */
    public static String getSingleIssueCacheInvoiceTypeKey() {
        // The key includes the user id, so each user has a separately remembered type.
        return "sim_single_issue_invoicetype_" + RequestContext.get().getUserId();
    }

    /**
     * 征税方式选项：数电票为普通征税、差额征税（全额/差额开票）、减按征税，税控票为普通征税、减按计征、差额征税
     */
    public static void initInvoiceTaxationStyle(AbstractFormPlugin plugin, String invoiceType) {
        // Options are built in array order and keyed by display name. The current value is kept
        // only if it is still among the option values; otherwise it is reset to normal, for
        // example all_e_reduced_tax after switching to a tax-control type.
        TaxedTypeEnum[] types = InvoiceUtils.isAllEInvoice(invoiceType)
                ? new TaxedTypeEnum[]{TaxedTypeEnum.normal, TaxedTypeEnum.all_e_deduction_full, TaxedTypeEnum.all_e_deduction,
                    TaxedTypeEnum.all_e_reduced_tax}
                : new TaxedTypeEnum[]{TaxedTypeEnum.normal, TaxedTypeEnum.subtract, TaxedTypeEnum.deduction};
        Map<String, String> options = new LinkedHashMap<>();
        for (TaxedTypeEnum type : types) {
            options.put(type.getName(), type.getValue());
        }
        ViewUtil.setDropDownViewData(plugin, "taxedtype", options);
        if (!options.containsValue(plugin.getModel().getValue("taxedtype"))) {
            plugin.getModel().setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        }
    }

    /**
     * 销方名称、税号与默认的地址电话、开户行
     *
     * @param keepEdited 页面上已有地址银行时是否保留
     */
    public static void initSellerData(AbstractFormPlugin plugin, SaleInfo saleInfo, boolean keepEdited) {
        // Nothing is written without a seller tax number.
        if (saleInfo == null || StringUtils.isBlank(saleInfo.getSaleTaxNo())) {
            return;
        }
        plugin.getModel().setValue("salername", saleInfo.getSaleName());
        plugin.getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());
        // With keepEdited, a filled saleraddr keeps both the address and the bank as they are;
        // salerbank itself is not checked.
        if (keepEdited && StringUtils.isNotBlank((String) plugin.getModel().getValue("saleraddr"))) {
            return;
        }
        SaleAddrAndPayeeDTO addr = TaxUtils.getDefaultAddrAndPayee(saleInfo);
        plugin.getModel().setValue("saleraddr", addr.getInvoiceAddr());
        plugin.getModel().setValue("salerbank", addr.getOpenUserBank());
    }

    /**
     * 特殊票种选项：数电票为数电特殊票种，税控票为税控特殊票种，均含普通发票
     */
    public static void initSpecialTypeView(AbstractFormPlugin plugin, String salerTaxNo, Object invoiceType) {
        boolean allEle = InvoiceUtils.isAllEInvoice(invoiceType == null ? null : invoiceType.toString());
        Map<String, String> options = new LinkedHashMap<>();
        for (InvoiceSpecialType.InvoiceSpecialTypeEnum type : InvoiceSpecialType.InvoiceSpecialTypeEnum.values()) {
            boolean allEleType = InvoiceSpecialType.allEleSpecialType(type.getCode());
            // NORMAL is always offered. Any other type is offered only when its all-electronic
            // flag matches that of the invoice type.
            if (type == InvoiceSpecialType.InvoiceSpecialTypeEnum.NORMAL || allEle == allEleType) {
                options.put(type.getDescription(), type.getCode());
            }
        }
        ViewUtil.setDropDownViewData(plugin, "specialtype", options);
        // A special type that no longer fits the invoice type is reset to NORMAL.
        if (!options.containsValue(plugin.getModel().getValue("specialtype"))) {
            plugin.getModel().setValue("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.NORMAL.getCode());
        }
    }

    /**
     * 专票的购方只能是企业（购方性质锁定为0）
     */
    public static void updateInvoiceTypeView(boolean isSpecial, String invoiceType, IFormView view) {
        // The value is set before the field is locked. For a non-special type the field is
        // re-enabled, but its value is left as it was.
        if (isSpecial) {
            view.getModel().setValue("buyerproperty", "0");
        }
        view.setEnable(!isSpecial, "buyerproperty");
    }
}
