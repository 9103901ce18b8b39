/*
 * Drives the original-bill workbench by sending each custom event to a per-tab handler chosen by
 * the prefix "bill/", "process/", "preview/" or "issue/", or to the common handler otherwise. A
 * loading mask is shown for every event except a fixed set. "bill/mergebill" first goes through a
 * risk-control check on the requested pks. When the check returns true, the args are stashed in
 * the page cache and the event stops. A Yes answer to the confirmation with that callback id
 * unlocks the risk record and replays the stashed args.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

public class OriginalBillWorkbenchPlugin extends AbstractFormPlugin {
    /**
     * This is the inverse of a show-list: every event not named here gets the loading mask.
     */
    private static final Set<String> NOT_SHOW_LOADING = new ImmutableSet.Builder<String>()
            .add("common/tip").add("common/show_confirm").add("bill/showOriginalBill").add("bill/changeJqbh")
            .add("process/openredinfolist").add("process/openblueinfolist").add("process/prestep").add("process/openFixedQuantity")
            .add("preview/change_saler_address").add("issue/showDetail")
            .build();

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String event = e.getEventName();
            if (!NOT_SHOW_LOADING.contains(event)) {
                this.getView().showLoading(new LocaleString());
            }
            if ("bill/mergebill".equals(event)) {
                // The early return still passes through finally, so the mask is hidden even when
                // the merge is held back.
                if (antiReplayControl(e)) {
                    return;
                }
            }
            AbstractBillWorkbenchCustomEvent o;
            if (event.startsWith("bill/")) {
                o = new BillTabCustomEvent();
            } else if (event.startsWith("process/")) {
                o = new BillProcessTabCustomEvent();
            } else if (event.startsWith("preview/")) {
                o = new BillPreviewTabCustomEvent();
            } else if (event.startsWith("issue/")) {
                o = new BillIssueResultTabCustomEvent();
            } else {
                o = new BillCommonCustomEvent();
            }
            o.customEvent(this, e);
        } finally {
            this.getView().hideLoading();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (callBackId.equals("isWorkBenchExsit")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                String isWorkBenchExsit = AbstractBillWorkbenchCustomEvent.getPageCacheVal(this, "isWorkBenchExsit");
                // The cached "isWorkBenchExsit" value is a JSON object, parsed into a map that is
                // handed on to billProcessNext.
                Map<String, Object> stringStringMap = JSONObject.parseObject(isWorkBenchExsit, new TypeReference<Map<String, Object>>(){});
                BillProcessTabCustomEvent.billProcessNext(this, stringStringMap);
            }
        } else if ("bill/mergebill".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 解锁当前单据防重
                BillRiskControlService.unlockRiskRecord(this);
                // The key matches the one written in antiReplayControl
                // ("risk_control_check_bill/mergebill"), so the replay carries the same pks as the
                // original request.
                String param = this.getView().getPageCache().get("risk_control_check_" + callBackId);
                CustomEventArgs eventArgs = new CustomEventArgs(callBackId, callBackId, callBackId, param);
                AbstractBillWorkbenchCustomEvent customEvent = new BillTabCustomEvent();
                customEvent.customEvent(this, eventArgs);
                // Returning skips SimCallBackHelper for a Yes answer; any other answer falls
                // through to it.
                return;
            }
        }
        SimCallBackHelper.callBack(this, event);
    }

    /**
     * The event args must be a JSON object holding a "pks" array, whose items are read as strings.
     * The result is riskControl's flag: true makes customEvent stop, and then the raw args are
     * cached under the event's name for a later replay.
     */
    private boolean antiReplayControl(CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        JSONObject json = JSONObject.parseObject(param);
        Object[] pks = json.getJSONArray("pks").toJavaList(String.class).toArray();
        boolean antiReplayControlFlag = BillRiskControlService.riskControl(pks, "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, event);
        if (antiReplayControlFlag) {
            this.getView().getPageCache().put("risk_control_check_" + event, param);
        }
        return antiReplayControlFlag;
    }
}
