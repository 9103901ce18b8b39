/*
 * Withdraws the bills selected in a list view. Each bill's upstream system is sent a JSON
 * "withdraw" post, and the bills whose notice succeeded are then deleted in one batch. The list is
 * then cleared and refreshed, and a notification reports how many bills succeeded and why the
 * others failed. A failed bill stays in place and adds "billno:reason" to that message.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.helper.FiInvoiceCallbackHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;

/**
 * 开票申请单回撤：通知上游业务系统（应收开票申请单通知应收的回撤地址，其它通知业务系统的回调地址）后删除单据，上游可重新下推
 */
public final class OriginalBillWithdrawHelper {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillWithdrawHelper.class);
    /**
     * Passed as both timeout arguments to HttpClientUtils.postjson.
     */
    private static final int TIMEOUT = 10000;

    private OriginalBillWithdrawHelper() {
    }

    public static void notice2BusSys(AbstractListPlugin plugin) {
        // The plugin's view must be an IListView, or this cast throws.
        Object[] pks = ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "billno,systemsource,salertaxno",
                new QFilter("id", "in", pks).toArray());
        List<Object> withdrawn = new ArrayList<>(bills.length);
        List<String> errors = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String error = notice(bill);
            if (error == null) {
                withdrawn.add(bill.getPkValue());
            } else {
                errors.add(bill.getString("billno") + ":" + error);
            }
        }
        // Deletion waits until every bill has been notified and covers only bills whose notice
        // succeeded; it is skipped when none succeeded.
        if (!withdrawn.isEmpty()) {
            DeleteServiceHelper.delete("sim_original_bill", new QFilter("id", "in", withdrawn).toArray());
        }
        // The list is cleared and refreshed whether or not anything failed.
        BillList billList = plugin.getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
        if (errors.isEmpty()) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("回撤成功%s条", "OriginalBillWithdrawHelper_0",
                    "imc-sim-formplugin", new Object[0]), withdrawn.size()));
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("回撤成功%1$s条，失败%2$s条：%3$s",
                    "OriginalBillWithdrawHelper_1", "imc-sim-formplugin", new Object[0]), withdrawn.size(), errors.size(),
                    String.join("；", errors)));
        }
    }

    /**
     * 通知单据的上游业务系统，成功时为null，否则为失败原因；没有上游业务系统的单据无需通知
     */
    private static String notice(DynamicObject bill) {
        String systemSource = bill.getString("systemsource");
        // A bill with no upstream system counts as withdrawn and is deleted without any notice.
        if (StringUtils.isBlank(systemSource)) {
            return null;
        }
        String url;
        // Bills from the receivables issue bill use the callback config of their seller tax
        // number; all others use the business system registered under the source code.
        if (CallbackHelperUtil.isFromArIssueBill(systemSource)) {
            DynamicObject config = FiInvoiceCallbackHelper.getFiCallbackConfig(bill.getString("salertaxno"));
            url = config == null ? null : config.getString("callbackurl");
        } else {
            DynamicObject businessSystem = CallbackHelperUtil.getBusinessSystemByCode(systemSource);
            url = businessSystem == null ? null : businessSystem.getString("callback_url");
        }
        // A missing config, system or URL all give the same message naming the source system.
        if (StringUtils.isBlank(url)) {
            return String.format(ResManager.loadKDString("业务系统%s未配置回调地址", "OriginalBillWithdrawHelper_2",
                    "imc-sim-formplugin", new Object[0]), systemSource);
        }
        JSONObject data = new JSONObject();
        data.put("billno", bill.getString("billno"));
        JSONObject body = new JSONObject();
        body.put("callbackType", "withdraw");
        body.put("businessType", "withdraw");
        body.put("systemSource", systemSource);
        body.put("data", data);
        try {
            JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(url, null, body.toJSONString(), TIMEOUT, TIMEOUT));
            // Only errcode "0000" counts as success; otherwise the description is used, or an
            // empty string, so the message can read "billno:" with no reason.
            if (answer != null && "0000".equals(answer.getString("errcode"))) {
                return null;
            }
            return answer == null || answer.getString("description") == null ? "" : answer.getString("description");
        } catch (RuntimeException e) {
            LOGGER.error("withdraw notice error: " + url, e);
            return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        }
    }
}
