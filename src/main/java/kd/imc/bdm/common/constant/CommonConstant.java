/*
 * Shared constants: a tip display time in milliseconds, and a list title read from the
 * imc-bdm-common bundle on each call.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公共常量
 */
public final class CommonConstant {

    /** 提示信息的显示时长（毫秒） */
    public static final int SHOW_TIPNOTIFICATION_TIME = 5000;

    private CommonConstant() {
    }

    /**
     * 企业基础信息列表的标题
     */
    public static String getBDM_ENTERPRISE_BAS_LAYOUT_DESCRIPTION() {
        return ResManager.loadKDString("企业基础信息", "CommonConstant_0", "imc-bdm-common", new Object[0]);
    }
}
