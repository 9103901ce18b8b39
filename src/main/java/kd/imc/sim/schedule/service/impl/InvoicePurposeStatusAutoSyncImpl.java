/*
 * Handles scheduled auto tasks whose type field is "4": when the inherited checkData accepts the
 * task, it saves an import task with code "2" through the shared sync base.
 */
package kd.imc.sim.schedule.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.schedule.service.AbstractInvoiceSyncHandle;

public class InvoicePurposeStatusAutoSyncImpl extends AbstractInvoiceSyncHandle {

    private static final Log LOGGER = LogFactory.getLog(InvoicePurposeStatusAutoSyncImpl.class);

    @Override
    public boolean supportTask(DynamicObject task) {
        String type = task.getString("type");
        return "4".equals(type);
    }

    @Override
    public void handleTask(DynamicObject task) {
        // A rejected check only logs and returns, so no import task data is written for this run.
        boolean doTask = checkData(task);
        if (!doTask) {
            LOGGER.info("InvoicePurposeStatusAutoSyncImpl check fail stop");
            return;
        }
        // 保存任务
        saveImportTaskData(task, "2");
    }
}
