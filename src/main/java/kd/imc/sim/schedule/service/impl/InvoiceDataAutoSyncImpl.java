/*
 * Handles scheduled auto tasks whose type field is "3": when the inherited checkData accepts the
 * task, it saves an import task with code "1" through the shared sync base.
 */
package kd.imc.sim.schedule.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.schedule.service.AbstractInvoiceSyncHandle;

public class InvoiceDataAutoSyncImpl extends AbstractInvoiceSyncHandle {
    private static final Log LOGGER = LogFactory.getLog(InvoiceDataAutoSyncImpl.class);

    @Override
    public boolean supportTask(DynamicObject task) {
        String type = task.getString("type");
        return "3".equals(type);
    }

    @Override
    public void handleTask(DynamicObject task) {
        // If the inherited check rejects the task, nothing is saved and handling ends after a log
        // line.
        boolean doTask = checkData(task);
        if (!doTask) {
            LOGGER.info("InvoiceDataAutoSyncImpl check fail stop");
            return;
        }
        // 保存任务
        saveImportTaskData(task, "1");
    }
}
