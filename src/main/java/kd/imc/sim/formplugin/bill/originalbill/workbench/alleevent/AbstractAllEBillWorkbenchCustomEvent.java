/*
 * Base for all-electronic workbench event handlers. Subclasses implement customEvent, while the
 * shared helpers forward page-cache access, control updates and bill splitting to
 * AbstractBillWorkbenchCustomEvent. Id lists are kept in the page cache as comma-joined strings,
 * read with getIds and written with putIds. setCurrentDisplay records the tab and step and shows
 * the matching panel, which later events use to know where the user is.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 数电单据处理工作台的事件处理基类：正数（positive）与负数（negative）各三步，页面缓存中的单据主键以逗号分隔
 */
public abstract class AbstractAllEBillWorkbenchCustomEvent {

    /** 步骤面板：positive_1..3、negative_1..3 */
    private static final int STEPS = 3;

    public abstract void customEvent(AbstractFormPlugin plugin, CustomEventArgs e);

    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        return AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, key);
    }

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        AbstractBillWorkbenchCustomEvent.putPageCache(plugin, key, value);
    }

    public static void updateCustomControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, eventKey);
    }

    public static void updateCustomControlError(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        AbstractBillWorkbenchCustomEvent.updateCustomControlError(plugin, data, eventKey);
    }

    /**
     * 切换到正数或负数的第 step 步（1..3）
     */
    public static void setCurrentDisplay(AbstractFormPlugin plugin, boolean isPositive, int step) {
        String tab = isPositive ? "positive" : "negative";
        putPageCache(plugin, "currentTab", tab);
        putPageCache(plugin, "currentStep", String.valueOf(step));
        // Only the panel whose number equals step is shown. A step outside 1..3 hides all three
        // panels of the tab.
        for (int i = 1; i <= STEPS; i++) {
            plugin.getView().setVisible(i == step, tab + "_" + i);
        }
    }

    public static Map<String, Object> splitCacheAllEBill(AbstractFormPlugin plugin, MergeResponseDTO request, SplitRequestDTO splitRequest) {
        // The third argument of splitCacheBill is always null from this entry point.
        return AbstractBillWorkbenchCustomEvent.splitCacheBill(plugin, request, null, splitRequest);
    }

    static List<String> getIds(AbstractFormPlugin plugin, String key) {
        String value = getPageCacheVal(plugin, key);
        // A blank or missing value gives an empty list, and blank pieces are dropped, so "1,,2"
        // yields ["1", "2"].
        return StringUtils.isBlank(value) ? new ArrayList<>()
                : Arrays.stream(value.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    static void putIds(AbstractFormPlugin plugin, String key, List<String> ids) {
        // An empty list removes the key rather than storing an empty string, and getIds reads a
        // missing key as empty.
        if (ids.isEmpty()) {
            plugin.getPageCache().remove(key);
        } else {
            putPageCache(plugin, key, String.join(",", ids));
        }
    }
}
