/*
 * Handles the e-invoice workbench bill tab. It loads the selected bills, splits them by the sign
 * of invoiceamount, returns brief lists of each side, and remembers the chosen merge rule in the
 * page cache. nextStep reuses the same split and merges the positive bills under that cached rule.
 * It then caches the resulting ids under mergebillPks and the negative bill ids under
 * negativeBillPks, and reports both counts. The merge rule therefore has to be set through
 * bill/changeMergeRule before nextStep for merging to take effect.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillTabCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

/**
 * 数电工作台的单据页：单据按正数、负数分开；选了合并方案时正数单据合并，进入处理页
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        if ("bill/queryBill".equals(event)) {
            List<DynamicObject> positive = new ArrayList<>();
            List<DynamicObject> negative = new ArrayList<>();
            split(BillTabCustomEvent.loadBills(plugin, null), positive, negative);
            Map<String, Object> data = new HashMap<>(2);
            data.put("positive", BillTabCustomEvent.briefs(positive.toArray(new DynamicObject[0])));
            data.put("negative", BillTabCustomEvent.briefs(negative.toArray(new DynamicObject[0])));
            updateCustomControl(plugin, data, event);
        } else if ("bill/changeMergeRule".equals(event)) {
            JSONObject args = AbstractBillWorkbenchCustomEvent.args(e);
            // Cached under the event name itself; nextStep reads this same key, so a missing or
            // "0" id means no merging.
            putPageCache(plugin, event, args.getString("mergeRuleId"));
            updateCustomControl(plugin, args, event);
        }
    }

    private static void split(DynamicObject[] bills, List<DynamicObject> positive, List<DynamicObject> negative) {
        // A zero invoiceamount goes to the positive list; only a strictly negative amount counts
        // as negative.
        for (DynamicObject bill : bills) {
            (bill.getBigDecimal("invoiceamount").signum() < 0 ? negative : positive).add(bill);
        }
    }

    /**
     * 进入处理页：正数单据（选了合并方案时合并）拆成预览发票并缓存（mergebillPks），负数单据待匹配（negativeBillPks）
     */
    public void nextStep(AbstractFormPlugin plugin) {
        List<DynamicObject> positive = new ArrayList<>();
        List<DynamicObject> negative = new ArrayList<>();
        split(BillTabCustomEvent.loadBills(plugin, null), positive, negative);
        if (!positive.isEmpty()) {
            String mergeRuleId = getPageCacheVal(plugin, "bill/changeMergeRule");
            // Example: no rule chosen (null) or rule "0" gives merge=false, so the positive bills
            // still go through mergeBill but stay separate; item detail merging is always off.
            boolean merge = StringUtils.isNotBlank(mergeRuleId) && !"0".equals(mergeRuleId);
            BillTabCustomEvent.cacheMerged(plugin, new BillMergeHelper().mergeBill(new MergeRequestDTO.Builder().mergeBill(merge)
                    .mergeBillDetail(Boolean.FALSE).bills(positive.toArray(new DynamicObject[0])).build()));
            // With null args getMergeBillIds falls back to the mergeBillIds cache entry as it
            // stands after cacheMerged, and the list is copied to mergebillPks, the key the
            // positive process tab reads.
            putIds(plugin, "mergebillPks", AbstractBillWorkbenchCustomEvent.getMergeBillIds(plugin, null));
        }
        List<String> negativeIds = new ArrayList<>();
        negative.forEach(bill -> negativeIds.add(bill.getString("id")));
        // Runs even with no negative bills; setCurrentDisplay then gets whether any positive bill
        // exists.
        putIds(plugin, "negativeBillPks", negativeIds);
        setCurrentDisplay(plugin, !positive.isEmpty(), 1);
        Map<String, Object> data = new HashMap<>(2);
        data.put("positive", positive.size());
        data.put("negative", negative.size());
        updateCustomControl(plugin, data, "bill/nextStep");
    }
}
