/*
 * After a conversion, rewrites the invoice type of the target bills from the seller's and buyer's
 * electronic schedule settings. A first pass gathers every bill's org id and buyer name so that
 * buyer titles and orgs are each loaded with one query and indexed in maps. A second pass reads
 * those maps per bill and changes only fully electronic invoice types, unless billproperties is
 * "1".
 */
package kd.imc.sim.formplugin.decalaration.convert;

import java.util.HashMap;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.InvIssueTitleConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 转换后根据销售方与购买方的电子档案设置调整发票类型
 */
public class FillDataConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Serves two roles: the billproperties value that skips a bill, and a buyer schedule value
     * that allows conversion.
     */
    private static final String BOTH = "1";

    /**
     * Buyer schedule value that, like BOTH, allows conversion.
     */
    private static final String THREE = "0";

    private static final String FOUR = "2";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 目标单据体标识
        final String tgtName = this.getTgtMainType().getName();
        // 获取目标单据数据包
        final ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);

        // Sets remove duplicate keys, so many bills from one org or buyer add only one entry to
        // each IN filter.
        HashSet<Long> orgPks = new HashSet<>();
        HashSet<String> buyerNameSet = new HashSet<>();

        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject bill = entity.getDataEntity();
            final long orgPk = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            orgPks.add(orgPk);
            buyerNameSet.add(bill.getString("buyername"));
        }
        // Titles are filtered by name only; the tax number is matched in memory below.
        DynamicObject[] buyerTitles = BusinessDataServiceHelper.load("bdm_invice_title_strate", "name,taxno,eleschedule", new QFilter("name", QCP.in, buyerNameSet.toArray()).toArray());
        HashMap<String, DynamicObject> nameTaxNoMap = new HashMap<>();
        HashMap<String, DynamicObject> nameMap = new HashMap<>();
        for (DynamicObject buyerTitle : buyerTitles) {
            // The key joins name and tax number with no separator, e.g. "Acme" + "123" gives
            // "Acme123". If two titles give the same key, or share a name in nameMap, the last one
            // loaded wins.
            nameTaxNoMap.put(buyerTitle.getString("name") + buyerTitle.getString("taxno"), buyerTitle);
            nameMap.put(buyerTitle.getString("name"), buyerTitle);
        }
        // All bdm_org properties are loaded so that the epinfo.eleschedule and epinfo.castatus
        // paths can be read later.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org"), new QFilter("id", QCP.in, orgPks.toArray()).toArray());
        HashMap<Long, DynamicObject> orgPkMap = new HashMap<>();
        for (DynamicObject org : orgs) {
            orgPkMap.put(org.getLong("id"), org);
        }

        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject bill = entity.getDataEntity();
            String billProperties = bill.getString("billproperties");

            // 单据属性为1的单据不做规则判断
            if (!BOTH.equals(billProperties)) {
                final long orgPk = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
                // 根据组织主键获取组织信息
                DynamicObject org = orgPkMap.get(orgPk);
                String salerEleSchedule = null;
                // A bill whose org was not found keeps null seller settings, so the conversion
                // check below fails and its type is left as is.
                if (null != org) {
                    salerEleSchedule = org.getString("epinfo.eleschedule");
                }
                // 根据买方名称与识别号获取抬头信息
                String buyerName = bill.getString("buyername");
                String buyerTaxNo = bill.getString("buyertaxno");
                DynamicObject title = nameTaxNoMap.get(buyerName + buyerTaxNo);

                String value = ImcConfigUtil.getValue(CacheKeyEnum.ELE_SCHEDULE_USE_UNLY_NAME);
                // Name-only matching is a fallback, used only when the exact name plus tax number
                // lookup finds nothing and the config value equals the key's own config key.
                if (null == title && CacheKeyEnum.ELE_SCHEDULE_USE_UNLY_NAME.getConfigKey().equals(value)) {
                    title = nameMap.get(buyerName);
                }


                String buyerSchedule = null;
                if (null != title) {
                    buyerSchedule = title.getString(InvIssueTitleConstant.ELE_SCHEDULE);
                }
                String caStatus = null != org ? org.getString("epinfo.castatus") : null;
                String invoiceType = bill.getString("invoicetype");
                // A null status gives false, so the bill counts as having no CA.
                boolean caApplied = "1".equalsIgnoreCase(caStatus);
                // 全电发票按双方档案设置转换为电子或纸质发票
                if ("1".equals(salerEleSchedule)
                        && (THREE.equals(buyerSchedule) || BOTH.equals(buyerSchedule))
                        && InvoiceUtils.isAllEInvoice(invoiceType)) {
                    // invoiceType holds the value read before any set, so this check and the next
                    // one both test the original type.
                    if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                        // With CA applied the normal invoice becomes electronic; otherwise it
                        // becomes paper.
                        String invoiceTypeCode = caApplied ? InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode() : InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
                        bill.set("invoicetype", invoiceTypeCode);

                    }
                    if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                        // Special invoices become paper whatever the CA status.
                        bill.set("invoicetype", InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
                    }
                }
            }

        }
    }
}
