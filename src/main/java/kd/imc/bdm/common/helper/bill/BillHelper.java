/*
 * Builds a reusable query filter that keeps only records whose iscancel field is neither 1 nor Y.
 */
package kd.imc.bdm.common.helper.bill;

import kd.bos.orm.query.QFilter;

/**
 * 开票申请单的公共过滤
 */
public final class BillHelper {

    private BillHelper() {
    }

    /**
     * 回填发票记录中未取消的
     */
    public static QFilter notCancelFilter() {
        return new QFilter("iscancel", "not in", new String[]{"1", "Y"});
    }
}
