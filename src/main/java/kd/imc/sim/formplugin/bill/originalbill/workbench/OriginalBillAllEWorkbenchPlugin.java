/*
 * Drives the unified entry workbench form. A toolbar click on "toolbarap_0" either asks whether to
 * leave or moves to the next step. Before moving on, the next step checks the page cache for a
 * chosen merge rule and, if one is set, asks whether to apply it to all bills. Custom events from
 * the page go to one handler object per tab, picked by the prefix of the event name. A loading
 * mask is shown only for a fixed set of events and is hidden after every event. Closed-form and
 * message-box callbacks both go to SimCallBackHelper, so the "close0" and "nextstep" confirmations
 * opened here come back through confirmCallBack.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;

/**
 * 统一入口工作台
 */
public class OriginalBillAllEWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only toolbar "toolbarap_0" is registered, so item clicks from any other toolbar on this
        // form never reach itemClick.
        this.addItemClickListeners("toolbarap_0");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // The item key is reused as the confirm callback id, so nothing closes here; the
            // user's answer comes back through confirmCallBack with id "close0".
            case "close0":
                // 弹出提示确认关闭当前表单
                ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin"), "close0");
                break;
            case "nextstep":
                nextStep();
                break;
            default:
                break;
        }
    }

    /**
     * 进入发票流程处理界面前，判断是否选择合并方案
     * 已选择合并方案时，提示是否应用于全部单据
     */
    private void nextStep() {
        // The cache value under "bill/changeMergeRule" is the merge rule id kept as a string.
        String mergeRuleId = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this, "bill/changeMergeRule");
        // A blank value or "0" counts as no rule chosen and skips the prompt. Any other value must
        // be numeric for Long.parseLong below.
        if (StringUtils.isNotBlank(mergeRuleId) && !"0".equals(mergeRuleId)) {
            DynamicObject mergeRule = QueryServiceHelper.queryOne("bdm_merge_rule_strategy", "name", new QFilter("id", QCP.equals, Long.parseLong(mergeRuleId)).toArray());
            String tip;
            // If no "bdm_merge_rule_strategy" record matches the id, a generic prompt without the
            // rule name is used instead.
            if (mergeRule != null) {
                tip = String.format(ResManager.loadKDString("您当前选择了合并方案[%s]，是否将合并规则应用于全部单据？",
                        "OriginalBillAllEWorkbenchPlugin_9", "imc-sim-formplugin"), mergeRule.getString("name"));
            } else {
                tip = ResManager.loadKDString("是否将合并规则应用于全部单据？",
                        "OriginalBillAllEWorkbenchPlugin_10", "imc-sim-formplugin");
            }
            // The step does not advance here; advancing depends on the answer to the "nextstep"
            // confirmation, which is handled through confirmCallBack.
            ViewUtil.openNormalConfirm(this, tip, "nextstep");
            return;
        }
        new AllEBillTabCustomEvent().nextStep(this);
    }

    /**
     * Only these five event names show a loading mask; every other event runs without one.
     */
    private final static Set<String> SHOW_LOADING = new ImmutableSet.Builder<String>()
            .add("bill/queryBill")
            .add("process/positive/queryPositiveBill")
            .add("process/negative/queryNegativeBill")
            .add("process/positive/changeSplitRule")
            .add("process/negative/cancelMatch")
            .build();

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String event = e.getEventName();
            if (SHOW_LOADING.contains(event)) {
                this.getView().showLoading(new LocaleString());
            }
            AbstractAllEBillWorkbenchCustomEvent o;
            // The prefixes do not overlap, so the order of checks does not matter. For example,
            // "process/positive/queryPositiveBill" goes to the positive process handler and also
            // shows the mask. A name with no known prefix goes to the common handler.
            if (event.startsWith("bill/")) {
                o = new AllEBillTabCustomEvent();
            } else if (event.startsWith("process/positive/")) {
                o = new AllEBillProcessPositiveTabCustomEvent();
            } else if (event.startsWith("process/negative/")) {
                o = new AllEBillProcessNegativeTabCustomEvent();
            } else if (event.startsWith("preview/positive/")) {
                o = new AllEBillPreviewPositiveTabCustomEvent();
            } else if (event.startsWith("preview/negative/")) {
                o = new AllEBillPreviewNegativeTabCustomEvent();
            } else if (event.startsWith("result/")) {
                o = new AllEBillIssueResultTabCustomEvent();
            } else {
                o = new AllEBillCommonCustomEvent();
            }
            o.customEvent(this, e);
        } finally {
            // This runs in finally, so the mask is hidden even when the handler throws, and also
            // for events that never showed it.
            this.getView().hideLoading();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        SimCallBackHelper.callBack(this, event);
    }
}
