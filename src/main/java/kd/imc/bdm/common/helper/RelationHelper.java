/*
 * Follows sim_bill_inv_relation rows in both directions between requisition bills and invoices,
 * skipping rows marked deleted, and then loads the full target objects by id. Also finds the
 * source system of a buyer-applied red information form that matches an invoice's infocode.
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;

/**
 * 开票申请单与发票的关系(sim_bill_inv_relation：sbillid 开票申请单，tbillid 发票，isdelete=Y 已取消)
 */
public final class RelationHelper {

    private static final String BILL_INV_RELATION = "sim_bill_inv_relation";

    private RelationHelper() {
    }

    /**
     * 开票申请单开出的发票
     */
    public static DynamicObject[] loadInvoiceByBills(DynamicObject[] bills) {
        // The ids of all given bills go into one in-query instead of one query per bill.
        Object[] billIds = Arrays.stream(bills).map(DataEntityBase::getPkValue).toArray();
        // distinct means an invoice linked from several bills is loaded only once.
        Object[] invoiceIds = Arrays.stream(BusinessDataServiceHelper.load(BILL_INV_RELATION, "sbillid,tbillid",
                new QFilter("sbillid", "in", billIds).and("isdelete", "!=", "Y").toArray()))
                .map(relation -> relation.get("tbillid")).distinct().toArray();
        // Loads complete sim_vatinvoice objects rather than only the relation fields.
        return BusinessDataServiceHelper.load(invoiceIds, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
    }

    /**
     * 开出发票的开票申请单
     */
    public static DynamicObject[] getOriBillByInvoice(DynamicObject invoice) {
        // Any isdelete value other than Y counts as an active link.
        Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load(BILL_INV_RELATION, "sbillid,tbillid",
                new QFilter("tbillid", "=", invoice.getPkValue()).and("isdelete", "!=", "Y").toArray()))
                .map(relation -> relation.get("sbillid")).distinct().toArray();
        return BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("sim_original_bill"));
    }

    /**
     * 红票按购方申请（下载）的红字信息表开具时，取信息表的来源系统；找不到时为空串
     */
    public static String getSystemSourceFromBuyerDownloadRedInfo(DynamicObject invoice) {
        String infoCode = invoice.getString("infocode");
        if (StringUtils.isBlank(infoCode)) {
            // A blank infocode returns an empty string without running a query.
            return "";
        }
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "infocode,applicant,systemsource",
                new QFilter("infocode", "=", infoCode).and("applicant", "in", new String[]{
                        RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode(), RedInfoConstant.ApplicantEnum.BUYERNOTDEDUCTED.getCode()})
                        .toArray());
        return redInfo == null ? "" : redInfo.getString("systemsource");
    }
}
