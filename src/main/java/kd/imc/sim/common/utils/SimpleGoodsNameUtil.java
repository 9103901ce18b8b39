/*
 * Splits an item's goods name of the form *short*name into the short tax-class name and the plain
 * name, writing both back onto the same item.
 */
package kd.imc.sim.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商品名称中的税收分类简称（"*简称*名称"）
 */
public final class SimpleGoodsNameUtil {

    /**
     * The first group is one or more non-asterisk characters between the leading asterisks. The
     * rest must have at least one character, so "*abc*" alone does not match.
     */
    private static final Pattern SIMPLE_NAME = Pattern.compile("^\\*([^*]+)\\*(.+)$");

    private SimpleGoodsNameUtil() {
    }

    /** 名称带简称时拆开：简称记入 simplegoodsname，goodsname 只留名称 */
    public static void handlerSimpleGoodsName(DynamicObject item) {
        // Names that don't match, such as "pen" or "*a*", leave both fields unchanged.
        Matcher matcher = SIMPLE_NAME.matcher(item.getString("goodsname"));
        if (matcher.matches()) {
            item.set("simplegoodsname", matcher.group(1));
            item.set("goodsname", matcher.group(2));
        }
    }
}
