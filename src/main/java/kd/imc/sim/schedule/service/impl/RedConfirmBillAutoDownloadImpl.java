/*
 * Plugs a red confirmation bill task into the shared red-confirm handler base by matching on the
 * task's type field.
 */
package kd.imc.sim.schedule.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

public class RedConfirmBillAutoDownloadImpl extends AbstractRedConfirmBillHandle {
    @Override
    public boolean supportTask(DynamicObject entity) {
        String type = entity.getString("type");
        return "".equals(type);
    }

    @Override
    public void handleTask(DynamicObject entity) {


    }
}
