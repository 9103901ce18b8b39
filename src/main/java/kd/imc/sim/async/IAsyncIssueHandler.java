/*
 * Contract for processing a batch of sim_async_issue_invoice task rows.
 */
package kd.imc.sim.async;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 异步开票任务（sim_async_issue_invoice）的处理
 */
public interface IAsyncIssueHandler {

    void handlerInvoice(List<DynamicObject> asyncInvoices);
}
