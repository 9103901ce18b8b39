/*
 * Fills form combo boxes and picks a default option.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 下拉框的选项与默认值
 */
public final class ComboEditUtil {

    private ComboEditUtil() {
    }

    /**
     * 字段为空时选中下拉框的第一个选项
     */
    public static void setComboEditDefault(AbstractFormPlugin plugin, String key) {
        ComboEdit comboEdit = plugin.getView().getControl(key);
        List<ComboItem> items = comboEdit.getComboItems();
        // Does nothing when the list is empty or the field already has a non-blank value; the
        // field value is cast to String.
        if (!items.isEmpty() && StringUtils.isBlank((String) plugin.getModel().getValue(key))) {
            plugin.getModel().setValue(key, items.get(0).getValue());
        }
    }

    /**
     * 填入选项（值 -> 显示名称），已有同值的选项不重复加入
     *
     * @param append 是否保留原有选项
     */
    public static void fillComboEdit(ComboEdit comboEdit, Map<String, String> options, boolean append) {
        // With append false the list starts empty, dropping the current options.
        List<ComboItem> items = append ? new ArrayList<>(comboEdit.getComboItems()) : new ArrayList<>();
        for (Map.Entry<String, String> option : options.entrySet()) {
            // Duplicates are checked by option value against the list built so far, so existing
            // values keep their old label. For example, existing "1" plus options
            // {"1":"A","2":"B"} with append adds only "2".
            if (items.stream().noneMatch(item -> option.getKey().equals(item.getValue()))) {
                items.add(new ComboItem(new LocaleString(option.getValue()), option.getKey()));
            }
        }
        comboEdit.setComboItems(items);
    }
}
