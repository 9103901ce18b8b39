/*
 * Result holders for the original bill utilities. CheckResult collects error messages and the
 * bills a check changed, which the caller is expected to save.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 原始单据工具类的返回结构
 */
public final class Dto {

    private Dto() {
    }

    /**
     * 校验结果：错误提示与需要回写的单据
     */
    public static class CheckResult {

        /**
         * Both lists start empty and are returned by reference, so callers and checks add to them
         * directly.
         */
        private final ArrayList<String> errMsgList = new ArrayList<>();
        private final ArrayList<DynamicObject> updateList = new ArrayList<>();

        public ArrayList<String> getErrMsgList() {
            return errMsgList;
        }

        public ArrayList<DynamicObject> getUpdateList() {
            return updateList;
        }
    }
}
