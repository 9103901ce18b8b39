/*
 * Carries out the red (write-off) step for negative-bill screens. When any given bill's invoice
 * type is judged a normal invoice by InvoiceUtils, red shows a three-button confirm wired to
 * callback id "red" and cancels the pending operation. redConfirmCallBack then runs the "red"
 * operation on sim_match_bill, passing an autoIssue variable from the button chosen. When called
 * from NegativeBillMatchListPlugin, source-bill ids are first mapped to match-bill ids through
 * relation rows.
 */
package kd.imc.sim.formplugin.bill.matchbill.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPlugin;

public class NegativeBillMatchControl {

    public void red(AbstractFormPlugin that, BeforeDoOperationEventArgs args, DynamicObject[] bills) {
        // If no bill matches, nothing is shown and the operation continues.
        if (Arrays.stream(bills).anyMatch(bill -> InvoiceUtils.isNormalInvoice(bill.getString("invoicetype")))) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("red", that);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            // Yes means submit and issue, No means submit only, and Cancel aborts. The answer
            // reaches the calling plugin's confirmCallBack.
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("提交开票", "NegativeBillMatchControl_2",
                    "imc-sim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("提交", "NegativeBillMatchControl_3",
                    "imc-sim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "NegativeBillMatchControl_4",
                    "imc-sim-formplugin", new Object[0]));
            that.getView().showConfirm(ResManager.loadKDString("当前所选单据包含税控普票，是否提交？", "NegativeBillMatchControl_5",
                            "imc-sim-formplugin", new Object[0]), "", MessageBoxOptions.YesNoCancel,
                    ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            // Cancelled because red now runs only from the confirm callback.
            args.setCancel(true);
        }
    }

    public void redConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent messageBoxClosedEvent, Object[] ids) {
        OperateOption operateOption = OperateOption.create();
        // Yes gives "1"; every other result, such as No, gives "0".
        operateOption.setVariableValue("autoIssue", messageBoxClosedEvent.getResult() == MessageBoxResult.Yes ? "1" : "0");
        // Other callers are expected to pass sim_match_bill ids directly.
        if (that instanceof NegativeBillMatchListPlugin) {
            DynamicObject[] load = BusinessDataServiceHelper.load("sim_matchbill_relation",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"),
                    new QFilter("sbillid", "in", ids).toArray());
            // Replaces the ids with the tbillid of each relation row found; an id with no relation
            // row contributes nothing.
            ids = Arrays.stream(load).map(dy -> dy.getLong("tbillid")).toArray();
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("red", "sim_match_bill", ids, operateOption);
        if (operationResult.isSuccess()) {
            that.getView().showSuccessNotification(ResManager.loadKDString("提交红冲成功。",
                    "NegativeBillMatchControl_0", "imc-sim-formplugin", new Object[0]));
        } else {
            // On failure, the message is built by OperationConstant from the operation result.
            that.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
        }
    }

}
