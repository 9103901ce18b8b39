/*
 * Keeps an in-memory set of organisation-plus-bill-number keys. getBillsLock checks the keys and
 * optionally claims them, and unOperationLook releases them, so each successful lock needs a later
 * release.
 */
package kd.imc.sim.common.utils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 开票申请单的操作锁（组织+单据编号）：同一单据同时只能有一个操作（匹配、保存开票数据等）
 */
public final class BillOperationLockUtil {

    /**
     * Static, so it is shared by every caller in the same JVM.
     */
    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    private BillOperationLockUtil() {
    }

    /**
     * 锁定单据；有单据正被其他操作锁定时不锁任何单据并报错
     *
     * @param lock 是否加锁，否则只校验单据没有被锁定
     */
    public static synchronized void getBillsLock(List<String> billNos, Boolean lock, long orgId) {
        // The whole list is checked before any key is added, so a conflict leaves no bill locked.
        for (String billNo : billNos) {
            // Keys look like orgId_billNo, e.g. 100 and B1 give "100_B1".
            if (LOCKED.contains(orgId + "_" + billNo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s正在操作中，请稍后再试", "BillOperationLockUtil_0",
                        "imc-sim-formplugin", new Object[0]), billNo));
            }
        }
        if (Boolean.TRUE.equals(lock)) {
            billNos.forEach(billNo -> LOCKED.add(orgId + "_" + billNo));
        }
    }

    public static void unOperationLook(String orgId, List<String> billNos) {
        // orgId is a String here, so it must be the same text as the long used when locking.
        billNos.forEach(billNo -> LOCKED.remove(orgId + "_" + billNo));
    }
}
