/*
 * Prompt texts. Each getter reads its text from the imc-bdm-common bundle on every call, with the
 * Chinese wording as the default.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提示语
 */
public final class ShowTipsConstant {

    private ShowTipsConstant() {
    }

    public static String getORG_UNBIND_ENTERPRISE() {
        return ResManager.loadKDString("当前组织未绑定企业信息或未配置开票设备，请在基础资料中维护。", "ShowTipsConstant_0", "imc-bdm-common", new Object[0]);
    }
}
