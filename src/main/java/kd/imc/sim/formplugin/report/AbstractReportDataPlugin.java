/*
 * Builds ORM query filters for invoice reports from the values in a report's filter panel, and
 * finds the enterprise names linked to the chosen organizations. Each init method reads one field
 * of FilterInfo and returns a QFilter, or null when the field is blank, so the caller must skip
 * nulls when it combines them. The organization methods share orgIdsSet. getOrgFilter resets it to
 * the selected or current organization ids, and getOrgNameFilter then narrows it to the ids that
 * also match a name. Calling initOrgFilter before initOrgNameFilter therefore yields the
 * intersection, while the reverse order lets getOrgFilter overwrite the narrowed set.
 */
package kd.imc.sim.formplugin.report;

import java.util.Date;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DateUtils;

/**
 * @description 报表数据的基类
 */

public abstract class AbstractReportDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Keys of the report's filter panel fields; each init method reads the field named by one of
     * these keys.
     */
    public static final String KEY_SEARCH_CRITERIA_START_DATE = "startdate";
    public static final String KEY_SEARCH_CRITERIA_END_DATE = "enddate";
    protected static final String KEY_SEARCH_CRITERIA_ORG = "org";
    protected static final String KEY_SEARCH_CRITERIA_INVOICE_KIND = "invoicekind";
    protected static final String KEY_SEARCH_CRITERIA_ISSUE_DEVICE = "issuedevice";
    protected static final String KEY_SEARCH_CRITERIA_INVOICE_NATURE = "invoicenature";
    /**
     * Organization ids in scope for the current query, written by getOrgFilter and
     * getOrgNameFilter; stays null until one of them assigns it.
     */
    protected  HashSet<Object>  orgIdsSet = null;

    /**
     * These keys are instance fields rather than static constants, so each plugin instance holds
     * its own copy.
     */
    protected String KEY_SEARCH_CRITERIA_ORG_NAME ="org_name";
    protected String  KEY_SEARCH_CRITERIA_GOODS ="goods";
    protected String KEY_SEARCH_CRITERIA_GOODS_CODE ="goodscode";
    protected  String KEY_SEARCH_CRITERIA_BUYER_NAME ="buyer_name";
    protected String KEY_SEARCH_CRITERIA_BUYER_TAX_NO ="buyer_taxno";
    protected  String KEY_SEARCH_CRITERIA_SELLER_TAX_NO ="seller_taxno";

    protected String KEY_SEARCH_CRITERIA_SELLER_NAME ="seller_name";
    /**
     * 获取时间段
     * @param filterInfo
     * @return
     */
    protected QFilter initTimePeriodFilter(FilterInfo filterInfo) {
        Date startDate = filterInfo.getDate(KEY_SEARCH_CRITERIA_START_DATE);
        Date endDate = filterInfo.getDate(KEY_SEARCH_CRITERIA_END_DATE);
        return getDateFilter(startDate, endDate);
    }

    /**
     * Uses the user's range only when both dates are set; if either is missing, both are replaced
     * by the current month up to today. For example, entering only a start date discards it and
     * yields the first day of this month through today's day end. The end bound is exclusive.
     */
    private QFilter getDateFilter(Date startDate, Date endDate) {
        if (null != startDate && null != endDate) {
            // Moves the end date to its day end, so invoices issued during the chosen last day
            // fall inside the range.
            endDate = DateUtils.getDayEnd(endDate);
        } else {
            Date now = new Date();
            startDate = DateUtils.getFirstDateOfMonth(now);
            endDate = DateUtils.getDayEnd(now);
        }
        QFilter startFilter = new QFilter("issuetime", ">=", startDate);
        QFilter endFilter = new QFilter("issuetime", "<", endDate);
        return startFilter.and(endFilter);
    }

    /**
     * 组织
     * @param filterInfo
     */
    protected QFilter initOrgFilter(FilterInfo filterInfo) {
        DynamicObjectCollection collection = filterInfo.getDynamicObjectCollection(KEY_SEARCH_CRITERIA_ORG);
        String orgName = filterInfo.getString(KEY_SEARCH_CRITERIA_ORG_NAME);
        return getOrgFilter(collection,orgName);
    }


    /**
     * Priority is selected organizations, then a blank result when an organization name is typed,
     * then the organization of the current request.
     */
    public QFilter getOrgFilter(DynamicObjectCollection collection,String orgName) {
        int size;
        // size is assigned inside the condition; the short-circuit means it is read only when the
        // collection is non-null.
        if (null != collection && (size = collection.size()) != 0) {
            orgIdsSet = new HashSet<>();
            Object[] ids = new Object[size];
            for (int i = 0; i < collection.size(); i++) {
                Object id = ((DynamicObject) collection.get(i)).get("id");
                orgIdsSet.add(id);
                ids[i] = id;
            }
            return new QFilter("orgid", "in", ids);
        }
        // With no organization picked but a name typed, no filter is returned here and orgIdsSet
        // keeps its previous value, so initOrgNameFilter's name match alone limits organizations.
        if(StringUtils.isNotBlank(orgName)){
            return null;
        }
        // Falls back to the logged-in organization from the request context, and records it in
        // orgIdsSet.
        orgIdsSet =  new HashSet<>();
        Object orgId = RequestContext.get().getOrgId();
        orgIdsSet.add(orgId);
        return new QFilter("orgid", "=", orgId);
    }

    /**
     * 发票种类
     * @param filterInfo
     */
    protected QFilter initInvoiceKindFilter(FilterInfo filterInfo) {
        String invoiceKind = filterInfo.getString(KEY_SEARCH_CRITERIA_INVOICE_KIND);
        if (StringUtils.isNotBlank(invoiceKind)) {
            return new QFilter("invoicetype", "=", invoiceKind);
        }
        return null;
    }
    /**
     * 开票设备
     * @param filterInfo
     */
    protected QFilter initIssueDeviceFilter(FilterInfo filterInfo) {
        String issueDevice = filterInfo.getString(KEY_SEARCH_CRITERIA_ISSUE_DEVICE);
        if (StringUtils.isNotBlank(issueDevice)) {
            // Drops one leading and one trailing comma before splitting. For example, ",A,B,"
            // becomes "A,B" and then ["A","B"]; an inner ",," would still yield an empty element.
            if(issueDevice.startsWith(",")){
                issueDevice = issueDevice.substring(1,issueDevice.length());
            }
            if(issueDevice.endsWith(",")){
                issueDevice = issueDevice.substring(0,issueDevice.length()-1);
            }
            String[] array = issueDevice.split(",");
            return new QFilter("jqbh","in",array);
        }
        return null;
    }

    /**
     * 查发票
     * @param filterInfo
     */
    protected QFilter initInvoiceNatureFilter(FilterInfo filterInfo) {
        String invoiceNature = filterInfo.getString(KEY_SEARCH_CRITERIA_INVOICE_NATURE);
        // Reads the same invoicenature field as initBlueOrRedFilter, but matches it against
        // invoicestatus.
        if (StringUtils.isNotBlank(invoiceNature)) {
            return new QFilter("invoicestatus", "=",invoiceNature);
        }
        // When no status is chosen, defaults to valid, successfully issued invoices instead of
        // returning null.
        return initExcludeCancelInvoiceFilter();
    }

    /**
     * 只查询非作废状态且开具成功的发票
     */
    protected QFilter initExcludeCancelInvoiceFilter() {
        // Both conditions must hold: the status is in InvoiceStatus.NotInvalidArray and the issue
        // status equals the ok code.
        return  new QFilter("invoicestatus", "in",InvoiceStatus.NotInvalidArray).and("issuestatus","=",IssueStatusEnum.ok.getCode());
    }

    /**
     * 增加查询蓝票、红票、全部
     * @param filterInfo
     */
    protected QFilter initBlueOrRedFilter(FilterInfo filterInfo) {
        // Reads the invoicenature field and matches it against issuetype; a blank value means no
        // restriction.
        String issueType = filterInfo.getString(KEY_SEARCH_CRITERIA_INVOICE_NATURE);
        if (StringUtils.isNotBlank(issueType)) {
            return new QFilter("issuetype", "=",issueType);
        }
        return  null;
    }

    /**
     * 销售明细查询增加商品名称筛选
     * @param filterInfo
     */
    protected QFilter initGoodsNameFilter(FilterInfo filterInfo) {
        String goodsName = filterInfo.getString(KEY_SEARCH_CRITERIA_GOODS);
        if(StringUtils.isNotBlank(goodsName)){
            // Wildcards on both sides make a contains match on the invoice's item-entry goods
            // name.
            return new QFilter("items.goodsname","like","%"+goodsName+"%");
        }
        return null;
    }

    /**
     * 销售明细查询增加商品编码筛选
     * @param filterInfo
     */
    protected QFilter initGoodsCodeFilter(FilterInfo filterInfo) {
        String goodsCode = filterInfo.getString(KEY_SEARCH_CRITERIA_GOODS_CODE);
        if(StringUtils.isNotBlank(goodsCode)){
            return new QFilter("items.goodscode","like","%"+goodsCode+"%");
        }
        return null;
    }

    /**
     * 组织名称
     * @param filterInfo
     */
    protected QFilter initOrgNameFilter(FilterInfo filterInfo) {
        String orgName = filterInfo.getString(KEY_SEARCH_CRITERIA_ORG_NAME);
        return getOrgNameFilter(orgName);
    }

    /**
     * Loads every bdm_org record whose name contains the text, then filters invoices on the ids
     * found.
     */
    private QFilter getOrgNameFilter(String orgName) {
        if(StringUtils.isNotBlank(orgName)){
            HashSet<Object> setCommon = new HashSet<>();
            QFilter nameFilter = new QFilter("name", "like","%"+orgName+"%");
            DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_org", "id", nameFilter.toArray());
            // No matching organization returns null, so no organization restriction is added and
            // orgIdsSet stays unchanged.
            if (null == objs || 0 == objs.length) {
                return null;
            }
            Object[] ids = new Object[objs.length];
            for (int i = 0; i < objs.length; i++) {
                ids[i] = objs[i].get("id");
            }

            // Keeps only ids already in orgIdsSet, or all ids when it is still null. For example,
            // orgIdsSet {1,2} and name matches {2,3} give orgIdsSet {2}.
            for (Object id : ids) {
                if(null == orgIdsSet){
                    setCommon.add(id);
                }else{
                    if(orgIdsSet.contains(id)){
                        setCommon.add(id);
                    }
                }
            }
            orgIdsSet = setCommon;
            // The returned filter uses every name-matched id, not the narrowed set. With the
            // example above, the filter is orgid in [2,3].
            return new QFilter("orgid", "in", ids);
        }
        return null;
    }

    /**
     * 销售明细查询增加购买方名称筛选
     * @param filterInfo
     */
    protected QFilter initBuyerNameFilter(FilterInfo filterInfo) {
        String buyerName = filterInfo.getString(KEY_SEARCH_CRITERIA_BUYER_NAME);
        if(StringUtils.isNotBlank(buyerName)){
            return new QFilter("buyername","like","%"+buyerName+"%");
        }
        return null;
    }

    /**
     * 销售明细查询增加购买方识别号筛选
     * @param filterInfo
     */
    protected QFilter initBuyerTaxNoFilter(FilterInfo filterInfo) {
        String buyerTaxNoFilter = filterInfo.getString(KEY_SEARCH_CRITERIA_BUYER_TAX_NO);
        if(StringUtils.isNotBlank(buyerTaxNoFilter)){
            return new QFilter("buyertaxno","like","%"+buyerTaxNoFilter+"%");
        }
        return null;
    }

    /**
     * sellerName
     * @param filterInfo
     */
    protected QFilter initSellerNameFilter(FilterInfo filterInfo) {
        String sellerName = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_NAME);
        if(StringUtils.isNotBlank(sellerName)){
            // Matches on the invoice's salername field with a contains search.
            return new QFilter("salername","like","%"+sellerName+"%");
        }
        return null;
    }

    /**
     * sellertaxno
     * @param filterInfo
     */
    protected QFilter initSellerTaxNoFilter(FilterInfo filterInfo) {
        String sellerTaxNoFilter = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_TAX_NO);
        if(StringUtils.isNotBlank(sellerTaxNoFilter)){
            // Matches on the invoice's salertaxno field with a contains search.
            return new QFilter("salertaxno","like","%"+sellerTaxNoFilter+"%");
        }
        return null;
    }

    /**
     * 查询对应组织企业名称
     * @param filterInfo
     * @return
     */
    public HashSet<String> queryEnterpriseName(FilterInfo filterInfo) {
        //组织名称查询，销方名称查询，销方识别号查询，默认条件查询
        String orgName = filterInfo.getString(KEY_SEARCH_CRITERIA_ORG_NAME);
        // Only the first non-blank criterion is used, in this order: organization name, seller
        // name, seller tax number, selected organizations, current organization.
        QFilter filter = null;
        if(StringUtils.isNotBlank(orgName)){
            filter = new QFilter("name","like","%"+orgName+"%");
            return initSet(filter);
        }
        String sellerName = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_NAME);
        if(StringUtils.isNotBlank(sellerName)){
            // Searches bdm_org through its linked enterprise name rather than the organization's
            // own name.
            QFilter epNameFilter = new QFilter("epinfo.name","like","%"+sellerName+"%");
            return initSet(epNameFilter);
        }
        String sellerTaxNo = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_TAX_NO);
        if(StringUtils.isNotBlank(sellerTaxNo)){
            // Matches the tax number text against the linked enterprise's number field.
            QFilter taxNoFilter = new QFilter("epinfo.number","like","%"+sellerTaxNo+"%");
            return initSet(taxNoFilter);
        }

        // Collects the ids of the organizations picked in the filter panel and looks up their
        // enterprises.
        DynamicObjectCollection collection = filterInfo.getDynamicObjectCollection(KEY_SEARCH_CRITERIA_ORG);
        if(null != collection && collection.size()>0){
            Object[] ids = new Object[collection.size()];
            for (int i = 0; i < collection.size(); i++) {
                Object id = ((DynamicObject)collection.get(i)).get("id");
                ids[i] = id;
            }
            QFilter orgIdsFilter = new QFilter("id","in",ids);
            return initSet(orgIdsFilter);
        }
        // With no criterion at all, returns the enterprise name of the request's current
        // organization.
        Object orgId = RequestContext.get().getOrgId();
        QFilter orgIdFilter = new QFilter("id", "=", orgId);
        return initSet(orgIdFilter);
    }

    /**
     * Queries bdm_org for the linked enterprise name of each matching record. Blank names are
     * skipped and duplicates collapse in the set, so no match gives an empty set rather than null.
     */
    private HashSet<String> initSet(QFilter filter) {
        HashSet<String> nameSet = new HashSet<>();

        DynamicObjectCollection orgs = QueryServiceHelper.query ("bdm_org", "epinfo.name", filter.toArray());
        for(DynamicObject org : orgs){
            String epinfoName = org.getString("epinfo.name");
            if(StringUtils.isBlank(epinfoName)){
                continue;
            }
            nameSet.add(epinfoName);
        }
        return nameSet;
    }
}
