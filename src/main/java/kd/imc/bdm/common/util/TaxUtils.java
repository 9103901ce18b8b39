/*
 * Looks up a tax organization's seller identity by loading its bdm_org record, following the
 * epinfo reference for name and number, and gathering device numbers through EquipmentUtil.
 * Address, bank, payee and reviewer come from sim_invoice_setting rows matched on the seller's tax
 * number. getDefaultSetting picks the row flagged isdefault, or else the first row loaded. Small
 * predicates test the special invoice type and tobacco goods or enterprises. All methods are
 * static and keep no state, and each lookup queries the data service again.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.model.SaleInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 销方（税务组织）信息：税务组织bdm_org关联企业信息epinfo(bdm_enterprise_baseinfo，name名称、number税号)；
 * 销方地址银行、收款人复核人配置sim_invoice_setting(按税号taxno，isdefault默认)
 */
public final class TaxUtils {

    /** 农产品收购发票的特殊票种 */
    private static final String PURCHASE_SPECIAL_TYPE = "02";

    /** 卷烟的税收分类编码前缀 */
    private static final String TOBACCO_GOODS_CODE_PREFIX = "1030301";

    private TaxUtils() {
    }

    /**
     * 当前组织的销方名称、税号
     */
    public static SaleInfo getSaleInfoByOrg() {
        // Takes the org id from the current request context, so it throws the same KDBizException
        // as the overload when that org has no enterprise info.
        return getSaleInfoByOrg(RequestContext.get().getOrgId());
    }

    /**
     * 按组织取销方名称、税号（税务组织bdm_org关联的企业信息）与组织的开票设备、默认设备
     */
    public static SaleInfo getSaleInfoByOrg(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        // A missing org and an org without epinfo both end in the exception below, so callers
        // cannot tell the two apart.
        DynamicObject epInfo = org == null ? null : org.getDynamicObject("epinfo");
        if (epInfo == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织未维护税务组织的企业信息", "TaxUtils_0",
                    "imc-bdm-common", new Object[0]));
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setSaleName(epInfo.getString("name"));
        saleInfo.setSaleTaxNo(epInfo.getString("number"));
        // defaultdev is copied as a plain string and is not checked against the device list built
        // next.
        saleInfo.setDefaultDev(org.getString("defaultdev"));
        // Device numbers keep the order in which EquipmentUtil returns the equipment rows.
        saleInfo.setDevNoList(Arrays.stream(EquipmentUtil.getEquipmentDynamicObjectsByOrg(org)).map(device -> device.getString("equipmentno"))
                .collect(Collectors.toList()));
        return saleInfo;
    }

    /**
     * 税务组织，不存在时为null
     */
    public static DynamicObject getOrgDynamicObject(long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
    }

    /**
     * 企业信息为该税号的税务组织，不存在时为null
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        // Only id and epinfo are loaded. When several organizations share one tax number, the
        // first row returned wins, so the result depends on load order.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id,epinfo",
                new QFilter("epinfo.number", "=", taxNo).toArray());
        return orgs.length == 0 ? null : orgs[0];
    }

    /**
     * 组织的企业信息(bdm_enterprise_baseinfo)，未维护时为null
     */
    public static DynamicObject getEnterpriseDynamicObjectByOrg(long orgId) {
        DynamicObject org = getOrgDynamicObject(orgId);
        DynamicObject epInfo = org == null ? null : org.getDynamicObject("epinfo");
        // Loads the full bdm_enterprise_baseinfo record by epinfo's primary key rather than
        // returning the reference held on the org.
        return epInfo == null ? null : BusinessDataServiceHelper.loadSingle(epInfo.getPkValue(), "bdm_enterprise_baseinfo");
    }

    /**
     * 销方名称、税号和默认地址电话、开户行及账号（销方地址银行配置sim_invoice_setting中默认的一条，无默认取第一条）
     *
     * @param saleInfo 销方，为null时取当前组织
     */
    public static SaleAddrAndPayeeDTO getDefaultAddrAndPayee(SaleInfo saleInfo) {
        // A null argument falls back to the current organization, which can throw if that org has
        // no enterprise info.
        SaleInfo sale = saleInfo == null ? getSaleInfoByOrg() : saleInfo;
        SaleAddrAndPayeeDTO dto = new SaleAddrAndPayeeDTO();
        dto.setSaleName(sale.getSaleName());
        dto.setSaleTaxNo(sale.getSaleTaxNo());
        DynamicObject setting = getSaleAddrBankByOrg(sale);
        // Without any setting row, the DTO carries only name and tax number, and the address and
        // bank fields stay unset.
        if (setting != null) {
            dto.setInvoiceAddr(setting.getString("invoiceaddr"));
            dto.setOpenUserBank(setting.getString("openuserbank"));
        }
        return dto;
    }

    /**
     * 销方的默认地址银行配置（invoiceaddr地址电话、openuserbank开户行及账号），没有配置时为null
     */
    public static DynamicObject getSaleAddrBankByOrg(SaleInfo saleInfo) {
        // saleInfo must not be null here; its tax number drives the same query that getPayeeByOrg
        // uses.
        return getDefaultSetting(saleInfo.getSaleTaxNo());
    }

    /**
     * 销方默认配置中的收款人(payee)、复核人(reviewer)，没有配置时为null
     */
    public static DynamicObject getPayeeByOrg(SaleInfo saleInfo) {
        // Returns the very same default row as getSaleAddrBankByOrg; callers read payee and
        // reviewer from it.
        return getDefaultSetting(saleInfo.getSaleTaxNo());
    }

    private static DynamicObject getDefaultSetting(String taxNo) {
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting",
                "invoiceaddr,openuserbank,payee,reviewer,isdefault", new QFilter("taxno", "=", taxNo).toArray());
        DynamicObject setting = null;
        for (DynamicObject row : settings) {
            // Keeps the first row, then replaces it only by a default row when the held row is not
            // default. For rows A (not default), B (default) and C (default), A is taken, then B
            // replaces it, and C is skipped, so B is returned. With no default row the first row
            // stays, and no rows give null.
            if (setting == null || row.getBoolean("isdefault") && !setting.getBoolean("isdefault")) {
                setting = row;
            }
        }
        return setting;
    }

    /**
     * 是否农产品收购发票（收购方为开票方，购销方互换）
     */
    public static boolean isPurchaseInvoice(String specialType) {
        // Exact, case-sensitive match against the constant; null gives false.
        return PURCHASE_SPECIAL_TYPE.equals(specialType);
    }

    /**
     * 是否卷烟商品（按税收分类编码）
     */
    public static boolean isTobaccoGoods(String goodsCode) {
        // Prefix match, so any longer classification code starting with the prefix counts as
        // tobacco; null gives false.
        return goodsCode != null && goodsCode.startsWith(TOBACCO_GOODS_CODE_PREFIX);
    }

    /**
     * 该税号的企业是否卷烟企业（企业信息的istobacco）
     */
    public static boolean isTobaccoEnterprise(String taxNo) {
        // Blank tax numbers return false without querying.
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,istobacco",
                new QFilter("number", "=", taxNo).toArray());
        // A missing enterprise record counts as not tobacco.
        return enterprise != null && enterprise.getBoolean("istobacco");
    }

    /**
     * 组织的企业是否卷烟企业
     */
    public static boolean isTobaccoEnterprise(long orgId) {
        // Goes through getEnterpriseDynamicObjectByOrg, so a missing org or epinfo yields false
        // here instead of the exception getSaleInfoByOrg raises.
        DynamicObject enterprise = getEnterpriseDynamicObjectByOrg(orgId);
        return enterprise != null && enterprise.getBoolean("istobacco");
    }
}
