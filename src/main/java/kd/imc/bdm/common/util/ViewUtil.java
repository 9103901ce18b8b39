package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面工具
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * 设置下拉框的选项
     *
     * @param data 选项，显示名称 -> 值
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> data) {
        List<ComboItem> items = new ArrayList<>(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getKey()), entry.getValue()));
        }
        ComboEdit comboEdit = plugin.getView().getControl(key);
        comboEdit.setComboItems(items);
    }
}
