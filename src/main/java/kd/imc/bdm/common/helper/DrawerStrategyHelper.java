package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.EquipmentUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票人策略：组织的策略(bdm_drawer_strategy)分别规定开票人、收款人、复核人的取值
 * 0 当前操作人；1 单据值优先，为空时开票人取当前操作人；2 开票设备上维护的人员；3、4 策略指定的人员；其他 单据值
 */
public final class DrawerStrategyHelper {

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
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle("bdm_drawer_strategy",
                "drawerstrategy,payeestrategy,reviewerstrategy,drawername,payeename,reviewername",
                new QFilter("org", "=", orgId).toArray());
        if (strategy == null) {
            return new DrawerInfo(drawer, payee, reviewer);
        }
        DynamicObject device = EquipmentUtil.getEquipmentDynamicObject(orgId, jqbh);
        return new DrawerInfo(getUser(strategy, device, "drawer", drawer),
                getUser(strategy, device, "payee", payee),
                getUser(strategy, device, "reviewer", reviewer));
    }

    private static String getUser(DynamicObject strategy, DynamicObject device, String key, String billValue) {
        switch (strategy.getString(key + "strategy")) {
            case "0":
                return RequestContext.get().getUserName();
            case "1":
                if (StringUtils.isNotBlank(billValue)) {
                    return billValue;
                }
                return "drawer".equals(key) ? RequestContext.get().getUserName() : "";
            case "2":
                return device == null ? billValue : device.getString(key);
            case "3":
            case "4":
                return strategy.getString(key + "name");
            default:
                return billValue;
        }
    }
}
