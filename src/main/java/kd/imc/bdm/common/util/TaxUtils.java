package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 销方（税务组织）信息
 */
public final class TaxUtils {

    private TaxUtils() {
    }

    /**
     * 按组织取销方名称、税号（税务组织bdm_org关联的企业信息）
     */
    public static SaleInfo getSaleInfoByOrg(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        DynamicObject epInfo = org == null ? null : org.getDynamicObject("epinfo");
        if (epInfo == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未维护税务组织的企业信息", "TaxUtils_0",
                    "imc-bdm-common", new Object[0]));
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleName(epInfo.getString("name"));
        saleInfo.setSaleTaxNo(epInfo.getString("number"));
        return saleInfo;
    }

    /**
     * 销方的默认地址电话、开户行及账号（销方地址银行配置sim_invoice_setting中默认的一条，无默认取第一条）
     */
    public static SaleAddrAndPayeeDTO getDefaultAddrAndPayee(SaleInfo saleInfo) {
        SaleAddrAndPayeeDTO dto = new SaleAddrAndPayeeDTO();
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", "invoiceaddr,openuserbank,isdefault",
                new QFilter("taxno", "=", saleInfo.getSaleTaxNo()).toArray());
        DynamicObject setting = null;
        for (DynamicObject row : settings) {
            if (setting == null || row.getBoolean("isdefault") && !setting.getBoolean("isdefault")) {
                setting = row;
            }
        }
        if (setting != null) {
            dto.setInvoiceAddr(setting.getString("invoiceaddr"));
            dto.setOpenUserBank(setting.getString("openuserbank"));
        }
        return dto;
    }
}
