/*
 * Goods info constants. getOilUnit builds a new two-element array on every call, so a caller may
 * change its copy without affecting anyone else.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 商品信息(bdm_goods_info)
 */
public final class GoodsInfoConstant {

    private GoodsInfoConstant() {
    }

    /**
     * 成品油允许的计量单位
     */
    public static String[] getOilUnit() {
        return new String[] {"吨", "升"};
    }
}
