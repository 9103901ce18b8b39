/*
 * Starts issuing red invoices from selected red confirmation bills. With one bill it opens the
 * single issue dialog. With several, it issues them at once for the lqpt channel, or else first
 * opens an account selection dialog with the same JSON. Batch issuing runs the issue operation per
 * bill and reports counts and failure reasons.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 红字确认单红冲（开具红票）：单张打开开具页面，多张先选税局账号（乐企不用）再逐张开具
 */
public class RedConfirmBillIssueControl {

    /**
     * @param json 红冲操作的结果：pkIds 单据主键、taxNo 销方税号、org 组织
     */
    public void handlerRedConfirmIssue(AbstractFormPlugin plugin, JSONObject json) {
        JSONArray pkIds = json.getJSONArray("pkIds");
        // Exactly one key opens the issue dialog for that bill, with its org as sellerOrgPk; an
        // empty or multi-key list goes to the branches below.
        if (pkIds.size() == 1) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("id", pkIds.get(0));
            params.put("sellerOrgPk", json.get("org"));
            ViewUtil.openDialog(plugin, params, "sim_red_confirmbill_issue", "sim_red_confirmbill_issue");
        } else if (EnterpriseHelper.isLqptChannel(json.getString("taxNo"))) {
            executeBatchRed(plugin, json);
        } else {
            // The whole JSON is handed to the account dialog as its parameters.
            ViewUtil.openDialog(plugin, json, "sim_red_coinfirm_account", "sim_red_coinfirm_account");
        }
    }

    /**
     * 用所选账号逐张开具红票，提示成功、失败条数与失败原因
     */
    public void executeBatchRed(AbstractFormPlugin plugin, JSONObject json) {
        OperateOption option = OperateOption.create();
        // The account and seller org reach the issue operation as option variables.
        option.setVariableValue("account", json.getString("account"));
        option.setVariableValue("sellerOrgPk", json.getString("org"));
        int success = 0;
        StringBuilder failReasons = new StringBuilder();
        JSONArray pkIds = json.getJSONArray("pkIds");
        for (Object pk : pkIds) {
            // Each bill is issued in its own operation call, so one failure does not stop the
            // others.
            OperationResult result = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", new Object[]{pk}, option);
            if (result.isSuccess()) {
                success++;
            } else {
                failReasons.append(OperationConstant.getErrorMsg(result)).append(';');
            }
        }
        // The failure count is the key count minus the successes; 5 keys with 3 successes report 3
        // and 2.
        String message = String.format(ResManager.loadKDString("红冲成功%1$s条，失败%2$s条", "RedConfirmBillIssueControl_0",
                "imc-sim-formplugin", new Object[0]), success, pkIds.size() - success);
        if (failReasons.length() == 0) {
            plugin.getView().showSuccessNotification(message);
        } else {
            plugin.getView().showErrorNotification(message + "，" + failReasons);
        }
        // The view is refreshed after either notification, so the list reloads.
        plugin.getView().invokeOperation("refresh");
    }
}
