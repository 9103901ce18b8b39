/*
 * Holds the goods-name placeholder used when invoice details go to a separate sales list.
 */
package kd.imc.sim.common.constant;

/**
 * 单据常量
 */
public final class BillConstant {

    /** 明细超过8行开具清单时，发票首行的商品名称 */
    public static final String TIP_ITEM_DETAIL = "(详见销货清单)";

    private BillConstant() {
    }
}
