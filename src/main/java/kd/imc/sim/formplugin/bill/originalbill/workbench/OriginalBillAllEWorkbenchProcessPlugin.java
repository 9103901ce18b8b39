/*
 * Handles the toolbars of the workbench's positive and negative process pages, three pages for
 * each side. itemClick maps each button key to an action: closing through
 * OriginalBillAllEWorkbenchProcessCallBack, switching pages with setCurrentDisplay, calling a tab
 * handler directly, or passing an event name to
 * AbstractAllEBillWorkbenchCustomEvent.updateCustomControl. Going back from a first page is
 * blocked once the page cache holds "save_matchbillPks" or "save_mergebillPks". Confirmation
 * answers go to SimCallBackHelper, while closed-form callbacks are ignored.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.callback.OriginalBillAllEWorkbenchProcessCallBack;

/**
 *  统一入口进行操作
 */
public class OriginalBillAllEWorkbenchProcessPlugin extends AbstractFormPlugin {

    private final static Log LOGGER = LogFactory.getLog(OriginalBillAllEWorkbenchProcessPlugin.class);

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These six toolbars, one per side and page, are the only sources of the item keys handled
        // in itemClick.
        this.addItemClickListeners("toolbarap_positive_1", "toolbarap_negative_1", "toolbarap_positive_2", "toolbarap_negative_2",
                "toolbarap_positive_3", "toolbarap_negative_3");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey){

            // There are no breaks here, so the page-1 keys fall through to the page-2 case and
            // share closeAndSave, which receives the exact clicked key.
            case "close_positive_1":
            case "close_negative_1":
                //仅用于第一页保存设置
            case "close_positive_2":
            case "close_negative_2":
                // 退出时保存设置
                OriginalBillAllEWorkbenchProcessCallBack callBack = new OriginalBillAllEWorkbenchProcessCallBack();
                callBack.closeAndSave(this, itemKey);
                break;
            case "close_positive_3":
            case "close_negative_3":
                //仅用于第三页无设置
                callBack = new OriginalBillAllEWorkbenchProcessCallBack();
                callBack.close3(this, itemKey);
                break;
            case "refresh2":
                // 刷新负数匹配结果
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/autoMatch/return");
                break;
            case "refresh3":
                // 刷新负数预览
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/refresh");
                break;
            case "prestep_positive_2":
                // 正数发票上一步
                AllEBillPreviewPositiveTabCustomEvent previewPositive = new AllEBillPreviewPositiveTabCustomEvent();
                // Only the positive side's page 2 goes back through the preview handler; the
                // negative page 2 just switches the display below.
                previewPositive.positivePreStep(this, itemKey);
                break;
            case "prestep_positive_1":
            case "prestep_negative_1":
                // 返回上一步前校验匹配和开票状态
                secondPagePrestep(itemKey);
                break;
            case "prestep_negative_2":
            case "prestep_positive_3":
            case "prestep_negative_3":
                // The target page index is the key's last digit minus one, so "prestep_positive_3"
                // gives (true, 2) and "prestep_negative_2" gives (false, 1). itemKey1 is the same
                // string as itemKey, so taking the length from either gives the same result.
                String itemKey1 = evt.getItemKey();
                AbstractAllEBillWorkbenchCustomEvent.setCurrentDisplay(this, itemKey1.contains("positive"),
                        Integer.parseInt(itemKey1.substring(itemKey.length() - 1)) - 1);
                break;
            case "nextstep_positive_1":
                // 正数发票下一步
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/positive/nextStep");
                break;
            case "nextstep_negative_1":
                // 负数发票下一步
                AllEBillProcessNegativeTabCustomEvent processNegative = new AllEBillProcessNegativeTabCustomEvent();
                processNegative.nextStep(this);
                break;
            case "issue_positive":
                // 开票
                new AllEBillPreviewPositiveTabCustomEvent().positiveIssue(this, true);
                break;
            case "inv_specify":
                // 发票指定匹配
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/invSpecify");
                break;
            case "cancel_match":
                // 撤销匹配
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "process/negative/cancelMatch");
                break;
            case "auto_match":
                // 自动匹配
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null,"process/negative/autoMatch");
                break;
            case "refuse":
                // 拒绝申请
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/refuse");
                break;
            case "revoke":
                // 撤销申请
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/revoke");
                break;
            case "confirm_apply":
                // 确认申请
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null, "preview/negative/uploadRedConfirm");
                break;
            case "issue_negative":
                // 开具负数发票
                AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(this, null,"preview/negative/issue");
                break;
            default:
                break;
        }
    }

    /**
     * The match check runs before the merge check, and the first non-blank cache value stops the
     * step with its own message. When both are blank, "prestep_negative_1", for example, switches
     * to (false, 0).
     */
    private void secondPagePrestep(String itemKey) {
        // 已匹配或已开票时不允许返回
        if (StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this, "save_matchbillPks"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已进行负数单据匹配，无法返回上一步，请先取消匹配",
                    "OriginalBillAllEWorkbenchProcessPlugin_3", "imc-sim-formplugin"));
            return;
        }
        if (StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this, "save_mergebillPks"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已进行正数单据开票，无法返回上一步",
                    "OriginalBillAllEWorkbenchProcessPlugin_4", "imc-sim-formplugin"));
            return;
        }
        AbstractAllEBillWorkbenchCustomEvent.setCurrentDisplay(this, itemKey.contains("positive"),
                Integer.parseInt(itemKey.substring(itemKey.length() - 1)) - 1);
    }

    /**
     * Left empty on purpose, so callbacks from child forms closed on these pages have no effect,
     * unlike confirmation answers.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        SimCallBackHelper.callBack(this, messageBoxClosedEvent);
    }
}
