/*
 * Picks the handler for an automatic task. A fixed, insertion-ordered set of BusinessAutoHandle
 * implementations is built once when the class loads. getIssueInvoice returns the first one whose
 * supportTask accepts the task. Built-in handlers are added before any extension classes named in
 * configuration, so they are asked first.
 */
package kd.imc.sim.schedule.factory;

import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.schedule.service.BusinessAutoHandle;
import kd.imc.sim.schedule.service.impl.InvoiceDataAutoSyncImpl;
import kd.imc.sim.schedule.service.impl.InvoicePurposeStatusAutoSyncImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoConfirmImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoDownloadImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoIssueImpl;
import kd.imc.sim.schedule.service.impl.RedConfirmBillUpdateImpl;

public class HandleBusinessFacotry {

    private static final Log LOG = LogFactory.getLog(HandleBusinessFacotry.class);

    /**
     * Filled only in the static initializer. Iteration order equals insertion order, which decides
     * which handler wins when several accept the same task.
     */
    private static LinkedHashSet<BusinessAutoHandle> set = new LinkedHashSet<>();

    static {
        set.add(new RedConfirmBillAutoIssueImpl());
        set.add(new RedConfirmBillAutoDownloadImpl());
        set.add(new RedConfirmBillUpdateImpl());
        set.add(new RedConfirmBillAutoConfirmImpl());
        set.add(new InvoiceDataAutoSyncImpl());
        set.add(new InvoicePurposeStatusAutoSyncImpl());

        // 扩展class
        try {
            // Each map value is a fully qualified class name. The try wraps the whole loop, so one
            // bad name stops the remaining extensions from loading, while the built-ins added
            // above stay in place.
            Map<String, String> value = ImcConfigUtil.getValue(CacheKeyEnum.BDM_AUTO_TASK_CLASS.getConfigType());
            //允许增加多个扩展实现类
            for (Map.Entry<String, String> entry : value.entrySet()) {
                String classFullName = entry.getValue();
                if (!StringUtils.isNotBlank(classFullName)) {
                    continue;
                }
                // The class needs a public no-argument constructor. A class that is not a
                // BusinessAutoHandle fails the cast and is only logged by the catch below.
                BusinessAutoHandle extHandler = (BusinessAutoHandle) Class.forName(classFullName).newInstance();
                set.add(extHandler);
            }
        } catch (Exception e) {
            LOG.error(String.format("getExtInstanceFail:%s", e.getMessage()), e);
        }

    }

    /**
     * Returns null both when no handler accepts the task and when a supportTask call throws, so
     * callers must check for null.
     */
    public static BusinessAutoHandle getIssueInvoice(DynamicObject autoTask) {
        try {
            for (BusinessAutoHandle handle : set) {
                if (handle.supportTask(autoTask)) {
                    return handle;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

}
