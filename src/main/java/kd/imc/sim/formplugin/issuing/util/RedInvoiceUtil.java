package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 红字（负数）开票明细
 */
public final class RedInvoiceUtil {

    /** 随单据方向取正负的明细数值字段 */
    private static final String[] SIGNED_FIELDS = {"num", "amount", "tax", "taxamount", "remainvalidnum", "remainvalidamount",
        "remainvalidtax", "fromamount", "fromtax", "fromtaxamount"};

    private RedInvoiceUtil() {
    }

    /**
     * 按单据属性(billproperties：-1红字，1蓝字)得到方向一致的明细副本：红字单据数量金额为负，蓝字为正；
     * 红字单据不带折扣行，折扣并入被折扣行
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject bill, DynamicObjectCollection items, String entity) {
        boolean red = "-1".equals(bill.getString("billproperties"));
        DynamicObjectCollection converted = new DynamicObjectCollection(items.getDynamicObjectType(), null);
        for (DynamicObject item : items) {
            if (red && "1".equals(item.getString("rowtype")) && !converted.isEmpty()) {
                DynamicObject discounted = converted.get(converted.size() - 1);
                for (String field : new String[] {"amount", "tax", "taxamount"}) {
                    discounted.set(field, discounted.getBigDecimal(field).add(item.getBigDecimal(field).abs()));
                }
                continue;
            }
            DynamicObject row = new DynamicObject(items.getDynamicObjectType());
            DynamicObjectUtil.copyDynamicObject(item, row, false, false, true);
            for (String field : SIGNED_FIELDS) {
                if (DynamicObjectUtil.checkDynamicObjectHasField(item, field)) {
                    BigDecimal value = item.getBigDecimal(field).abs();
                    row.set(field, red ? value.negate() : value);
                }
            }
            converted.add(row);
        }
        return converted;
    }
}
