/*
 * Splits comma-separated text into a list of trimmed, non-blank items.
 */
package kd.imc.sim.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 集合
 */
public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /**
     * 逗号隔开的文本转为列表（去掉空白项）
     */
    public static List<String> getListFromStr(String text) {
        List<String> list = new ArrayList<>();
        // Null is treated as empty and gives an empty list; " a, ,b" gives [a, b].
        for (String item : StringUtils.defaultString(text).split(",")) {
            if (StringUtils.isNotBlank(item)) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
