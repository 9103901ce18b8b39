/*
 * Builds the organization filters used when querying base data. Each method returns the same
 * equality filter on createorg. The methods differ only in the entity the caller applies the
 * filter to and in whether the organization is passed as a long id or as an object.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 基础资料的组织过滤：基础资料按创建组织(createorg)控制可用范围
 */
public final class ImcBaseDataHelper {

    private ImcBaseDataHelper() {
    }

    /**
     * 组织可用的商品信息(bdm_goods_info)
     */
    public static QFilter getGoodsInfoFilter(long orgId) {
        // Only records whose createorg equals exactly this id match, so records created by a
        // parent or child organization are excluded.
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * 组织可用的操作员(bdm_operator_info)
     */
    public static QFilter getOperatorFilter(long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * 组织可用的发票抬头(bdm_invice_title_strate)，org为组织id或组织
     */
    public static QFilter getInvTitleFilter(Object org) {
        // The id or loaded organization is turned into a long by DynamicObjectUtil before
        // filtering, and the match setting filter below does the same.
        return new QFilter("createorg", "=", DynamicObjectUtil.getDynamicObjectLongValue(org));
    }

    /**
     * 组织可用的红字确认单(sim_red_confirm_bill)
     */
    public static QFilter getRedConfirmFilter(long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * 组织可用的自动任务(bdm_auto_task)
     */
    public static QFilter getAutoTaskFilter(long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * 组织可用的红冲原蓝票匹配配置(bdm_match_ori_inv_setting)，org为组织id或组织
     */
    public static QFilter getBillMatchSettingFilter(Object org) {
        return new QFilter("createorg", "=", DynamicObjectUtil.getDynamicObjectLongValue(org));
    }
}
