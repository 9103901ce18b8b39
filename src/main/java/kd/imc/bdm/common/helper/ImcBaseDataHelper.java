package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料的组织过滤
 */
public final class ImcBaseDataHelper {

    private ImcBaseDataHelper() {
    }

    /**
     * 组织可用的商品信息(bdm_goods_info)
     */
    public static QFilter getGoodsInfoFilter(long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
