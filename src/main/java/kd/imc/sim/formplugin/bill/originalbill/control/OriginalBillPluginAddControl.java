/*
 * Fills defaults on a new application bill. initNewBill handles manual creation: it sets org,
 * number, date, status, fixed codes, zeroed totals, seller details and payee. initBotpBill handles
 * pushed-down bills by completing seller data. getAddrAndPayee resolves seller name, tax number,
 * address and bank, either from a given tax number or from an org.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.BillValidaterHelper;

/**
 * 新增开票申请单的默认值
 */
public final class OriginalBillPluginAddControl {

    /**
     * Header amounts are reset to zero so totals start from a defined value before lines are
     * added.
     */
    private static final String[] ZERO_FIELDS = {"invoiceamount", "totaltax", "totalamount", "deduction", "surplusamount", "surplustax"};

    private OriginalBillPluginAddControl() {
    }

    /**
     * 手工新增：组织、单据编号与日期、状态、默认发票种类与含税标志、销方信息、开票人与收款复核人；明细由用户增行或由所选红字确认单带出
     */
    public static void initNewBill(AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = plugin.getModel();
        long orgId = RequestContext.get().getOrgId();
        model.setValue("orgid", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        // The bill number is the fixed prefix plus a globally generated long id.
        model.setValue("billno", "KPSQ" + DBServiceHelper.genGlobalLongId());
        model.setValue("billdate", new Date());
        model.setValue("billstatus", BillStatusEnum.TEMP_SAVE.getCode());
        // Each pair is field then value. The invoice type defaults to all-electronic normal.
        String[][] defaults = {{"invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode()}, {"hsbz", "1"}, {"billproperties", "1"},
            {"billsource", "6"}, {"billsourcetype", "A"}, {"confirmstate", "0"}, {"validstate", "0"}, {"closestatus", "0"},
            {"specialtype", "00"}, {"taxationstyle", "0"}, {"buyerproperty", "0"}, {"iselepaper", "0"}};
        for (String[] value : defaults) {
            model.setValue(value[0], value[1]);
        }
        for (String field : ZERO_FIELDS) {
            model.setValue(field, BigDecimal.ZERO);
        }
        // A null tax number forces the org branch. The org was set on the model above, so that org
        // is used.
        SaleAddrAndPayeeDTO sale = getAddrAndPayee(null, model.getDataEntity());
        model.setValue("salername", sale.getSaleName());
        model.setValue("salertaxno", sale.getSaleTaxNo());
        model.setValue("saleraddr", sale.getInvoiceAddr());
        model.setValue("salerbank", sale.getOpenUserBank());
        model.setValue("drawer", RequestContext.get().getUserName());
        // The payee lookup goes by the seller tax number just resolved. When none is found, payee
        // and reviewer stay unset.
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleTaxNo(sale.getSaleTaxNo());
        DynamicObject payee = TaxUtils.getPayeeByOrg(saleInfo);
        if (payee != null) {
            model.setValue("payee", payee.getString("payee"));
            model.setValue("reviewer", payee.getString("reviewer"));
        }
    }

    /**
     * 下推生成的单据：补全空着的销方信息
     */
    public static void initBotpBill(AbstractFormPlugin plugin) {
        BillValidaterHelper.setSaleInfo(plugin.getModel().getDataEntity());
        plugin.getView().updateView();
    }

    /**
     * 销方名称、税号、默认地址电话与开户行：给了销方税号时按税号，否则按单据（或当前）组织
     */
    public static SaleAddrAndPayeeDTO getAddrAndPayee(String salerTaxNo, DynamicObject bill) {
        SaleInfo saleInfo;
        if (StringUtils.isNotBlank(salerTaxNo)) {
            saleInfo = new SaleInfo();
            saleInfo.setSaleTaxNo(salerTaxNo);
            DynamicObject org = TaxUtils.getOrgDynamicObjectByTaxNo(salerTaxNo);
            // The seller name comes from the org registered for the tax number, or is empty when
            // none is found.
            saleInfo.setSaleName(org == null ? "" : org.getString("epinfo.name"));
        } else {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            // Org id 0 means the bill has no org, so the current request's org is used.
            saleInfo = TaxUtils.getSaleInfoByOrg(orgId == 0L ? RequestContext.get().getOrgId() : orgId);
        }
        SaleAddrAndPayeeDTO dto = TaxUtils.getDefaultAddrAndPayee(saleInfo);
        // Name and tax number are set from saleInfo explicitly, overwriting whatever the default
        // lookup put on the DTO.
        dto.setSaleName(saleInfo.getSaleName());
        dto.setSaleTaxNo(saleInfo.getSaleTaxNo());
        return dto;
    }
}
