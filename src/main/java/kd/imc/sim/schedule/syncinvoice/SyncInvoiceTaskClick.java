/*
 * Shows the outcome of a scheduled invoice-sync run when its task entry is clicked, but only once
 * the task has ended. It reads the task's result JSON, then shows either the number of synced
 * invoices or the error message, using the success, invoiceCount and errMsg keys.
 */
package kd.imc.sim.schedule.syncinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * @Description 发票批量同步点击处理类
 **/
public class SyncInvoiceTaskClick extends AbstractTaskClick {
    private static Log LOGGER = LogFactory.getLog(SyncInvoiceTaskClick.class);

    @Override
    public void click(ClickEventArgs args) {
        TaskInfo taskInfo = queryTask();
        // While the task is still running, the click does nothing.
        if (taskInfo.isTaskEnd()) {
            String dataResponse = taskInfo.getData();
            // A finished task with no result data shows no message.
            if (StringUtils.isEmpty(dataResponse)) {
                return;
            }

            LOGGER.info("点击输出参数为-SyncInvoiceTaskClick-dataResponse：{}", dataResponse);
            JSONObject json = JSON.parseObject(dataResponse);

            LOGGER.info("点击输出参数为-SyncInvoiceTaskClick-dataResponse：{}", dataResponse);
            // The success branch fills the localized message with invoiceCount; the failure branch
            // fills it with errMsg.
            if (json.getBoolean("success")) {
                this.getMainView().showMessage(String.format(ResManager.loadKDString("同步成功%s条发票", "SyncInvoiceTaskClick_1", "imc-sim-formplugin"), json.getString("invoiceCount")));
            } else {
                this.getMainView().showMessage(String.format(ResManager.loadKDString("任务执行失败，提示为%s", "SyncInvoiceTaskClick_2", "imc-sim-formplugin"), json.getString("errMsg")));
            }
        }
    }
}
