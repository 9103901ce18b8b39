/*
 * Sets or clears the DOES_NOT_CHANGE page-cache flag that value-change handlers check. noReact
 * sets it and react clears it, so the two calls must be paired around programmatic updates.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.IFormView;

/**
 * 开票申请单表单：程序改值期间不触发插件的值改变联动（页面缓存DOES_NOT_CHANGE）
 */
public final class OriginalBillHelper {

    private static final String DOES_NOT_CHANGE = "DOES_NOT_CHANGE";

    private OriginalBillHelper() {
    }

    public static void noReact(IFormView view) {
        view.getPageCache().put(DOES_NOT_CHANGE, "1");
    }

    public static void react(IFormView view) {
        view.getPageCache().remove(DOES_NOT_CHANGE);
    }
}
