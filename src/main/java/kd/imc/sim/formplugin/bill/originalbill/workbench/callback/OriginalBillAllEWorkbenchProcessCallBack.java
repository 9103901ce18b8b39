/*
 * Drives leaving the all-electronic invoice workbench. It shows exit confirmation dialogs and
 * handles the user's answers through methods annotated with confirm callback keys. Each dialog's
 * callback id (a caller's targetId, or the literal "close3") chooses which annotated method
 * receives the MessageBoxClosedEvent. All decisions read page-cache values through
 * AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal and AllEBillWorkbenchCacheHelper. A "save
 * and exit" answer writes the cached merged and matched bills before closing the view.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;

import org.apache.commons.collections4.CollectionUtils;

public class OriginalBillAllEWorkbenchProcessCallBack {

    /**
     * targetId becomes the callback id of the three-button dialog, so it must match a key
     * annotated below, such as close_positive_1, for the answer to be handled.
     */
    public void closeAndSave(AbstractFormPlugin that, String targetId) {
        // 已重复初始化且为正数页签时，只提示是否退出，不弹"保存"提示
        if (StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "repeatInit")) && targetId.contains("positive")) {
            ViewUtil.openNormalConfirm(that, ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin"), "close3");
            return;
        }
        // The button captions are keyed by MessageBoxResult value, so No is shown as exit and Yes
        // as save and exit.
        Map<Integer, String> btnName = new HashMap<>(47);
        btnName.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "OriginalBillAllEWorkbenchPlugin_3", "imc-sim-formplugin"));
        btnName.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("退出", "OriginalBillAllEWorkbenchPlugin_4", "imc-sim-formplugin"));
        btnName.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存并退出", "OriginalBillAllEWorkbenchPlugin_5", "imc-sim-formplugin"));
        that.getView().showConfirm(ResManager.loadKDString("退出工作台后，是否保留此次数据编辑？", "OriginalBillAllEWorkbenchPlugin_1", "imc-sim-formplugin"), "",
                MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener(targetId, that), btnName);
    }

    @CallBackAnnotation(value = {"close_positive_1", "close_negative_1", "close_positive_2", "close_negative_2"}, callback = CallBackEnum.CONFIRM)
    public void closeAndSaveCallback(AbstractFormPlugin that, MessageBoxClosedEvent closedEvent) {
        // Cancel leaves the workbench open. No closes without saving. Yes runs both saves, merged
        // data first and then matched data, before closing in the same call.
        if (MessageBoxResult.Cancel.equals(closedEvent.getResult())) {
            return;
        }
        if (MessageBoxResult.Yes.equals(closedEvent.getResult())) {
            saveMergeBill(that);
            saveMatchBill(that);
        }
        that.getView().close();
    }

    /**
     * 保存合并数据
     */
    private void saveMergeBill(AbstractFormPlugin that) {
        List<String> cacheMergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        // With no cached merge ids there is nothing to issue, so positiveIssue is not called.
        if (CollectionUtils.isEmpty(cacheMergeBillIdList)) {
            return;
        }
        AllEBillPreviewPositiveTabCustomEvent event = new AllEBillPreviewPositiveTabCustomEvent();
        event.positiveIssue(that, false);
    }

    /**
     * 保存红字匹配数据
     */
    private void saveMatchBill(AbstractFormPlugin that) {
        List<String> cacheMatchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        if (CollectionUtils.isEmpty(cacheMatchBillIdList)) {
            return;
        }
        List<DynamicObject> matchedInvoiceList = new ArrayList<>(cacheMatchBillIdList.size());
        // Each cached id is parsed as a long. A non-numeric id throws NumberFormatException, which
        // stops the save and also the close that follows it in closeAndSaveCallback.
        for (String cacheKey : cacheMatchBillIdList) {
            DynamicObject cacheMatchInvoice = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, Long.parseLong(cacheKey));
            matchedInvoiceList.add(cacheMatchInvoice);
        }
        AllEBillProcessNegativeTabCustomEvent event = new AllEBillProcessNegativeTabCustomEvent();
        // The invoices are passed in the same order as the cached id list.
        event.saveMatchInvioce(that, matchedInvoiceList);
    }

    /**
     * 退出提醒：正负数开具结束回调
     */
    @CallBackAnnotation(value = {"close_positive_2", "close_negative_2"}, callback = CallBackEnum.CONFIRM)
    public void close2Callback(AbstractFormPlugin that, MessageBoxClosedEvent closedEvent) {
        // Apart from Cancel, every answer closes the view, and nothing is saved here.
        if (MessageBoxResult.Cancel.equals(closedEvent.getResult())) {
            return;
        }
        that.getView().close();
    }

    /**
     * 退出提醒
     */
    public void close3(AbstractFormPlugin that, String targetId) {
        // Any currentTab value other than "positive", including a missing one, is treated as the
        // negative tab.
        boolean isPositive = "positive".equals(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentTab"));
        // 另一页签没有待处理数据时，直接提示是否退出
        boolean hasOtherData = isPositive ? StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "matchbillPks")) : StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "mergebillPks"));
        if (!hasOtherData) {
            ViewUtil.openNormalConfirm(that, ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin"), "close3");
            return;
        }

        // 当前待开数据尚未开具完成时，提示稍后退出
        String allIssueShowKey = isPositive ? "result/positive/showDetail" : "result/negative/showDetail";
        String isAllIssue = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, allIssueShowKey);
        // Only the exact value "0" blocks exit. A blank or any other value falls through to the
        // later checks.
        if ("0".equals(isAllIssue)) {
            that.getView().showTipNotification(ResManager.loadKDString("当前待开数据未开具完成，请稍后退出工作台。", "OriginalBillAllEWorkbenchPlugin_8", "imc-sim-formplugin"));
            return;
        }

        // 当前页签缓存的发票是否已全部处理
        String cacheIdListKey = isPositive ? "redInvoiceIdPks" : "invoiceIdPks";
        List<Long> cacheInvoiceIdList = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(that, cacheIdListKey);
        if (CollectionUtils.isEmpty(cacheInvoiceIdList)) {
            // 已全部处理，提示前往另一页签
            String replaceStrZ = ResManager.loadKDString("正数", "OriginalBillAllEWorkbenchPlugin_6", "imc-sim-formplugin");
            String replaceStrF = ResManager.loadKDString("负数", "OriginalBillAllEWorkbenchPlugin_7", "imc-sim-formplugin");
            String currentTabStr = isPositive ? replaceStrZ : replaceStrF;
            String otherTabStr = isPositive ? replaceStrF : replaceStrZ;
            // On the positive tab, for example, the message is filled with 正数, 负数, 负数. The answer
            // goes to the method registered for targetId, such as close_positive_3, which switches
            // tabs.
            ViewUtil.openNormalConfirm(that, String.format(ResManager.loadKDString("%1$s开票结束，还有%2$s单据未开票，前往%3$s单据处理？", "OriginalBillAllEWorkbenchPlugin_2", "imc-sim-formplugin"), currentTabStr, otherTabStr, otherTabStr), targetId);
            return;
        }

        // 弹出是否退出提示
        ViewUtil.openNormalConfirm(that, ResManager.loadKDString("是否退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin"), "close3");
    }

    /**
     * 退出确认回调
     */
    @CallBackAnnotation(value = {"close3"}, callback = CallBackEnum.CONFIRM)
    public void close3(AbstractFormPlugin that, MessageBoxClosedEvent closedEvent) {
        // This overload is chosen by its MessageBoxClosedEvent parameter. It handles every
        // "close3" dialog opened above and in closeAndSave, and any answer except Cancel closes
        // the view.
        if (MessageBoxResult.Cancel.equals(closedEvent.getResult())) {
            return;
        }
        that.getView().close();
    }

    @CallBackAnnotation(value = {"close_positive_3", "close_negative_3"}, callback = CallBackEnum.CONFIRM)
    public void close3Callback(AbstractFormPlugin that, MessageBoxClosedEvent closedEvent) {
        if (MessageBoxResult.Cancel.equals(closedEvent.getResult())) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // The target tab is recomputed from the cache when the answer arrives rather than when the
        // dialog opened.
        boolean isPositive = "positive".equals(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentTab"));
        // If currentTab is "positive", the payload is {"tab":"negative"}. Any other value produces
        // {"tab":"positive"}.
        jsonObject.put("tab", isPositive ? "negative" : "positive");
        AllEBillCommonCustomEvent event = new AllEBillCommonCustomEvent();
        event.changeTab(that, jsonObject.toJSONString());
    }
}
