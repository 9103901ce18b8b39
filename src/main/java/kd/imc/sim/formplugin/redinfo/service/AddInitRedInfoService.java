/*
 * Builds the record for a new red information table from the page's custom parameters. If the
 * applicant is the saler and an invoice id is given, the record is converted from that
 * sim_vatinvoice. Otherwise a blank sim_red_info gets the organisation's name and tax number on
 * the applicant's side, the paper special invoice type and the default device. In both cases the
 * listed parameters and applytaxno are written last.
 */
package kd.imc.sim.formplugin.redinfo.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.RedInfoHelper;

/**
 * 新增：销方申请且系统中有原蓝票（页面参数 id）时按蓝票剩余可红冲的明细生成，否则本组织为申请方（销方或购方）、明细手工填写
 */
public class AddInitRedInfoService extends AbstractInitRedInfoService {

    /**
     * These are set after the record is built, so they override anything the invoice conversion
     * put into the same fields.
     */
    private static final String[] PARAMS = {"applicant", "infotype", "originalinvoicecode", "originalinvoiceno", "originalissuetime",
            "billno", "systemsource"};

    @Override
    protected DynamicObject getRedInfo(AbstractFormPlugin plugin) {
        FormShowParameter parameter = plugin.getView().getFormShowParameter();
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(parameter.getCustomParam("org"));
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        boolean saler = RedInfoConstant.ApplicantEnum.SALER.getCode().equals(parameter.getCustomParam("applicant"));
        Object invoiceId = parameter.getCustomParam("id");
        DynamicObject redInfo;
        if (saler && invoiceId != null) {
            redInfo = RedInfoHelper.convertInvoice2RedInfo(BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice"), saleInfo);
        } else {
            redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
            // Field names are built from the side: a saler applicant fills salername and
            // salertaxno, a buyer fills buyername and buyertaxno.
            String side = saler ? "saler" : "buyer";
            redInfo.set(side + "name", saleInfo.getSaleName());
            redInfo.set(side + "taxno", saleInfo.getSaleTaxNo());
            redInfo.set("invoicetype", InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
            DynamicObject device = EquipmentUtil.getDefaultDev(orgId);
            // With no default device, jqbh stays null, which RedInfoUploadValidator later rejects
            // as no device chosen.
            redInfo.set("jqbh", device == null ? null : device.getString("equipmentno"));
        }
        for (String param : PARAMS) {
            redInfo.set(param, parameter.getCustomParam(param));
        }
        // applytaxno is the organisation's tax number whichever side applied.
        redInfo.set("applytaxno", saleInfo.getSaleTaxNo());
        return redInfo;
    }
}
