/*
 * Routes each custom event from the split workbench page to a handler chosen by the prefix of the
 * event name. The work runs under a loading mask, which is skipped for a fixed set of light events
 * and hidden in a finally block. Before "process/processnextstep" runs, a risk-control check may
 * stop it. When the check stops it, the raw event arguments are cached under "risk_control_check_"
 * plus the event name. confirmCallBack resumes that step on a Yes answer from the cached
 * arguments. Every other confirmation, and every closed callback, is passed to SimCallBackHelper.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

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
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillSplitProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

public class OriginalSplitWorkbenchPlugin extends AbstractFormPlugin{
	/**
	 * Event names that get no loading mask; a name must match exactly, because prefixes are not
	 * used here.
	 */
	private static final Set<String> NOT_SHOW_LOADING = new ImmutableSet.Builder<String>()
			.add("common/tip").add("common/show_confirm")
			.add("bill/changeJqbh")
			.add("process/queryGoods")
			.add("preview/change_saler_address")
			.add("issue/showDetail")
			.build();

	@Override
	public void customEvent(CustomEventArgs e) {
		try {
			String event = e.getEventName();
			// For example, "issue/showDetail" skips the mask, while "issue/anything_else" shows
			// it.
			if(!NOT_SHOW_LOADING.contains(event)){
				getView().showLoading(new LocaleString());
			}

            // Only this one event goes through the risk check, and it happens before a handler is
            // chosen.
            if ("process/processnextstep".equals(event)) {
                boolean antiReplayControlFlag = antiReplayControl(e);
                if (antiReplayControlFlag) {
                    // Returning from inside the try still runs the finally block, so the mask is
                    // hidden when the check stops the step.
                    return;
                }
            }

			AbstractBillWorkbenchCustomEvent eventHandler;
			// Dispatch is by prefix: "bill/", "process/", "preview/" and "issue/" each have their
			// own handler, so "process/queryGoods" goes to the process-tab handler. Any other
			// name, such as "common/tip", falls through to BillCommonCustomEvent.
			if (event.startsWith("bill/")) {
                eventHandler = new BillTabCustomEvent();
			} else if (event.startsWith("process/")) {
                eventHandler = new BillSplitProcessTabCustomEvent();
			} else if (event.startsWith("preview/")) {
                eventHandler = new BillSplitPreviewTabCustomEvent();
			} else if (event.startsWith("issue/")) {
				eventHandler = new BillSplitIssueResultTabCustomEvent();
			} else {
				eventHandler = new BillCommonCustomEvent();
			}
			eventHandler.customEvent(this, e);
		} finally {
			getView().hideLoading();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event){

		SimCallBackHelper.callBack(this,event);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// The callback id equals the event name, so this builds the same cache key that
		// antiReplayControl wrote. Only a Yes answer resumes the step.
		if("process/processnextstep".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
			BillRiskControlService.unlockRiskRecord(this);
			String param = this.getView().getPageCache().get("risk_control_check_" + callBackId);
			// The cached parameter restores the original payload with its "billIds". If nothing
			// was cached under that key, the parameter is null.
			CustomEventArgs eventArgs = new CustomEventArgs(callBackId, callBackId, callBackId, param);
			AbstractBillWorkbenchCustomEvent customEvent = new BillSplitProcessTabCustomEvent();
			// The handler is called directly, so the risk check in customEvent is not run a second
			// time.
			customEvent.customEvent(this, eventArgs);
			// The return keeps SimCallBackHelper from handling this confirmation as well.
			return;
		}
		SimCallBackHelper.callBack(this,messageBoxClosedEvent);

	}

    /**
     * 开票风险控制校验，命中时缓存事件参数，供确认后继续执行
     */
    private boolean antiReplayControl(CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        // The event arguments must be a JSON object holding a "billIds" array; each id is turned
        // into a String before the risk check.
        JSONObject json = JSONObject.parseObject(param);
        Object[] pks = json.getJSONArray("billIds").toJavaList(String.class).toArray();
        boolean antiReplayControlFlag = BillRiskControlService.riskControl(pks,
            "sim_original_bill",
            RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE,
            this, event);
        if (antiReplayControlFlag) {
            // The arguments are cached only when the check reports a hit, so confirmCallBack can
            // replay exactly what the user sent.
            this.getView().getPageCache().put("risk_control_check_" + event, param);
        }
        return antiReplayControlFlag;
    }

}
