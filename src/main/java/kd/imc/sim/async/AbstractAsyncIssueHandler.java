/*
 * Works through queued async-issue tasks, each of which names an order number, and settles the
 * matching sim_vatinvoice. For each task it loads the invoice and drops the task if the invoice is
 * missing or not underway; otherwise it asks the invoice's channel for a getInvoice result. A
 * failed query only increments querycount and keeps the task. A successful query either issues the
 * invoice, when the channel returns nothing, or applies the first returned record, and then
 * deletes the task. getAsyncIssueHandler is the factory; the handlers it builds differ only in the
 * channel name used for logging.
 */
package kd.imc.sim.async;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 异步开票：按流水号向开票通道查询开具结果，已开具的写回发票；通道上没有的开具中发票在此开具。
 * 有结果（成功或失败）的任务删除，其余累加查询次数留待下次。
 */
public abstract class AbstractAsyncIssueHandler implements IAsyncIssueHandler {

    private static final Log LOGGER = LogFactory.getLog(AbstractAsyncIssueHandler.class);
    private static final String ASYNC_ISSUE_INVOICE = "sim_async_issue_invoice";
    /** 乐企、航信、领优、RPA */
    private static final List<String> CHANNELS = Arrays.asList("lqpt", "hbhx", "ly", "rpa");

    public static IAsyncIssueHandler getAsyncIssueHandler(String issueChannel) {
        if (!CHANNELS.contains(issueChannel)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的异步开票渠道：%s", "AbstractAsyncIssueHandler_0",
                    "imc-sim-formplugin", new Object[0]), issueChannel));
        }
        return new ChannelAsyncIssueHandler(issueChannel);
    }

    protected abstract String getIssueChannel();

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        for (DynamicObject asyncInvoice : asyncInvoices) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            // An invoice that is missing, or not in underway status, needs no query, so its task
            // is removed straight away.
            if (invoice == null || !IssueStatusEnum.underway.getCode().equals(invoice.getString("issuestatus"))) {
                DeleteServiceHelper.delete(ASYNC_ISSUE_INVOICE, new QFilter("id", "=", asyncInvoice.getPkValue()).toArray());
                continue;
            }
            MsgResponse response = queryIssueResult(invoice);
            // Any non-success code keeps the task for the next run, with querycount growing by one
            // each time, for example from 2 to 3.
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
                ImcSaveServiceHelper.update(asyncInvoice);
                continue;
            }
            // respData is read as a JSON array; an empty array means the channel has no record of
            // the order, so it is issued now.
            JSONArray issued = JSONArray.parseArray(response.getRespData());
            if (issued.isEmpty()) {
                IssueInvoiceService.doIssueInvoice(invoice);
            } else {
                // Only the first returned record is applied, wrapped again as a success response.
                IssueInvoiceService.handleIssueResponse(invoice, MsgResponse.valueOfSuccess(issued.getJSONObject(0).toJSONString()));
            }
            LOGGER.info(String.format("异步开票[%s]%s：%s", getIssueChannel(), invoice.getString("orderno"),
                    invoice.getString("issuestatus")));
            DeleteServiceHelper.delete(ASYNC_ISSUE_INVOICE, new QFilter("id", "=", asyncInvoice.getPkValue()).toArray());
        }
    }

    private MsgResponse queryIssueResult(DynamicObject invoice) {
        JSONObject query = new JSONObject();
        query.put("salertaxno", invoice.getString("salertaxno"));
        query.put("orderno", invoice.getString("orderno"));
        // The channel comes from the invoice itself, not from getIssueChannel.
        return TaxInvoiceServiceClient.send(IssueInvoiceService.channelOf(invoice), "getInvoice", query);
    }

    private static final class ChannelAsyncIssueHandler extends AbstractAsyncIssueHandler {

        private final String issueChannel;

        private ChannelAsyncIssueHandler(String issueChannel) {
            this.issueChannel = issueChannel;
        }

        @Override
        protected String getIssueChannel() {
            return issueChannel;
        }
    }
}
