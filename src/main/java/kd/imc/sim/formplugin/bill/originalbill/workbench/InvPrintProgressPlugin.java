/*
 * Shows invoice printing progress in a dialog opened over another page. When the form is created,
 * it sets a starting tip and starts the bar at zero. Registering the plugin as the bar's listener
 * makes onProgress run on each tick. Each tick reads JSON progress state from CacheHelper, keyed
 * by the parent page id. At 100 percent it returns printFlag to the parent, closes, and removes
 * that key from the parent's page cache.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * @description 打印确认,显示打印进度
 */
public class InvPrintProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("tips", ResManager.loadKDString("准备开始打印", "InvPrintProgressPlugin_0", "imc-sim-formplugin"));
        ProgressBar bar = getView().getControl("progressbarap");
        bar.setPercent(0);
        bar.start();
    }

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        String pageCacheKey = getView().getParentView().getPageId() + "_PAGE_CACHE_KEY";
        String pageCacheStr = CacheHelper.get(pageCacheKey);
        // No cached state yet means this tick changes nothing and the bar keeps its value.
        if (StringUtils.isBlank(pageCacheStr)) {
            return;
        }
        JSONObject progressCache = JSON.parseObject(pageCacheStr);
        // The cached JSON must hold both counts; they are unboxed to int.
        int currentInv = progressCache.getInteger("currentInv");
        int totalInv = progressCache.getInteger("totalInv");
        String invoiceCode = progressCache.getString("invoiceCode");
        String invoiceNo = progressCache.getString("invoiceNo");
        String showMsg;
        // A count of zero shows the preparing text instead of "printing sheet 0".
        if (0 == currentInv) {
            showMsg = ResManager.loadKDString("准备开始打印", "InvPrintProgressPlugin_0", "imc-sim-formplugin");
        } else {
            showMsg = String.format(ResManager.loadKDString("共打印%1$s张,正在打印第%2$s张。%3$s发票代码%4$s,号码%5$s", "InvPrintProgressPlugin_2", "imc-sim-formplugin"),
                    totalInv, currentInv, "\n", invoiceCode, invoiceNo);
        }
        getModel().setValue("tips", showMsg);
        // Rounds up, so 3 of 7 gives 42.857, shown as 43 percent.
        int currentMod = BigDecimal.valueOf(Math.ceil((double) currentInv / totalInv * 100)).intValue();
        // The cap keeps a current count above the total from passing 100, so completion still
        // fires.
        progressEvent.setProgress(currentMod >= 100 ? 100 : currentMod);
        if (100 == progressEvent.getProgress()) {
            param.put("printFlag", true);
            this.getView().returnDataToParent(param);
            this.getView().close();
            getView().getParentView().getPageCache().remove(pageCacheKey);
        }
    }
}
