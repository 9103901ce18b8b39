/*
 * Resolves the drawer, payee and reviewer for a bill from the organization's strategy record in
 * bdm_drawer_strategy. The bill-based entry points read the three current values, the org and the
 * device from the bill, then hand them to getDrawerInfoNonOriginalBill. That method loads the
 * strategy and the device once and lets getUser choose each role's value. setOtherObjDrawers
 * writes the chosen values back onto the invoice.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票人策略：组织的策略(bdm_drawer_strategy)分别规定开票人、收款人、复核人的取值
 * 0 当前操作人；1 单据值优先，为空时开票人取当前操作人；2 开票设备上维护的人员；3、4 策略指定的人员；其他 单据值
 */
public final class DrawerStrategyHelper {

    /**
     * Both loads read this list, and getUser and getDrawerStrategyFromCache read these field
     * names, so any field used there must appear here.
     */
    private static final String STRATEGY_FIELDS = "org,drawerstrategy,payeestrategy,reviewerstrategy,drawername,payeename,reviewername";

    private DrawerStrategyHelper() {
    }

    /**
     * 非开票申请单（如小票、红字信息表、待开发票）按组织的开票人策略取开票人、收款人、复核人
     *
     * @param drawer 单据上的开票人
     * @param payee 单据上的收款人
     * @param reviewer 单据上的复核人
     * @param orgId 组织
     * @param jqbh 设备编号
     */
    public static DrawerInfo getDrawerInfoNonOriginalBill(String drawer, String payee, String reviewer, long orgId, Object jqbh) {
        DynamicObject strategy = loadStrategy(orgId);
        // With no strategy for the organization, the bill's own values pass through unchanged and
        // the device is never looked up.
        if (strategy == null) {
            return new DrawerInfo(drawer, payee, reviewer);
        }
        // The device is fetched once and shared by all three roles; it may be null, which getUser
        // handles under strategy 2.
        DynamicObject device = EquipmentUtil.getEquipmentDynamicObject(orgId, jqbh);
        return new DrawerInfo(getUser(strategy, device, "drawer", drawer),
                getUser(strategy, device, "payee", payee),
                getUser(strategy, device, "reviewer", reviewer));
    }

    /**
     * 开票申请单按组织的开票人策略取开票人、收款人、复核人（单据值为bill上的值，jqbh为开票设备）
     */
    public static DrawerInfo getOriginalBillDrawerStrategy(String jqbh, DynamicObject bill) {
        return getDrawerInfoNonOriginalBill(bill.getString("drawer"), bill.getString("payee"), bill.getString("reviewer"),
                DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")), jqbh);
    }

    /**
     * 按发票（待开发票）的组织、设备和开票人策略重设其开票人、收款人、复核人
     */
    public static void setOtherObjDrawers(DynamicObject invoice) {
        DrawerInfo info = getOriginalBillDrawerStrategy(invoice.getString("jqbh"), invoice);
        // getOriginalBillDrawerStrategy has already read all three old values, so overwriting them
        // one by one cannot affect the result.
        invoice.set("drawer", info.getDrawer());
        invoice.set("payee", info.getPayee());
        invoice.set("reviewer", info.getReviewer());
    }

    /**
     * 组织的开票人策略，未设置时为null
     */
    public static DrawerStrategyDTO getDrawerStrategyFromCache(long orgId) {
        DynamicObject strategy = loadStrategy(orgId);
        if (strategy == null) {
            return null;
        }
        DrawerStrategyDTO dto = new DrawerStrategyDTO();
        dto.setDrawerStrategy(strategy.getString("drawerstrategy"));
        dto.setPayeeStrategy(strategy.getString("payeestrategy"));
        dto.setReviewerStrategy(strategy.getString("reviewerstrategy"));
        dto.setDrawerName(strategy.getString("drawername"));
        dto.setPayeeName(strategy.getString("payeename"));
        dto.setReviewerName(strategy.getString("reviewername"));
        return dto;
    }

    /**
     * 组织的全部开票人策略
     */
    public static DynamicObject[] queryDrawerStrategyByOrg(long orgId) {
        // Unlike loadStrategy, this returns every matching record, possibly none, rather than a
        // single one.
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", STRATEGY_FIELDS, new QFilter("org", "=", orgId).toArray());
    }

    private static DynamicObject loadStrategy(long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("bdm_drawer_strategy", STRATEGY_FIELDS,
                new QFilter("org", "=", orgId).toArray());
    }

    private static String getUser(DynamicObject strategy, DynamicObject device, String key, String billValue) {
        // The role key builds the field names: for key payee it reads payeestrategy here,
        // payeename under strategies 3 and 4, and the device's payee field under strategy 2.
        switch (strategy.getString(key + "strategy")) {
            case "0":
                return RequestContext.get().getUserName();
            case "1":
                if (StringUtils.isNotBlank(billValue)) {
                    return billValue;
                }
                // Example: under strategy 1 a blank reviewer stays empty, while a blank drawer
                // becomes the current user name.
                return "drawer".equals(key) ? RequestContext.get().getUserName() : "";
            case "2":
                // With no device found, the bill value is kept rather than emptied.
                return device == null ? billValue : device.getString(key);
            case "3":
            case "4":
                return strategy.getString(key + "name");
            default:
                return billValue;
        }
    }
}
