/*
 * Builds and fills HTML mail templates for invoice notices. generateDefaultContent assembles a
 * greeting with the invoice count, an invoice table from generateContentTable and a zip download
 * placeholder. replacePlaceholder then swaps [&name&] tokens for an invoice's values; inside HTML
 * bodies the tokens are written with &amp;. Both the table and the placeholders take their field
 * keys and display names from selectMap and format values through text, so dates and amounts look
 * the same in both places.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 邮件模板：占位符 [&字段名称&]（正文为html，写作 [&amp;字段名称&amp;]），发票列表为html表格
 */
public final class MailSettingHelper {

    /** 发票字段 -> 名称（占位符与发票列表的列） */
    public static final Map<String, String> selectMap = ImmutableMap.<String, String>builder()
            .put("buyername", "购买方名称")
            .put("salername", "销售方名称")
            .put("invoicecode", "发票代码")
            .put("invoiceno", "发票号码")
            .put("issuetime", "开票日期")
            .put("invoiceamount", "合计金额")
            .put("totaltax", "合计税额")
            .put("totalamount", "价税合计")
            .build();

    /**
     * This is the escaped &amp; form, so it matches the body variant of the placeholder syntax,
     * not the plain-text subject form.
     */
    private static final String ZIP_URL = "[&amp;zip文件下载地址&amp;]";

    private MailSettingHelper() {
    }

    /**
     * 发票列表表格
     *
     * @param fields 列的字段，逗号隔开
     */
    public static String generateContentTable(String fields, List<DynamicObject> invoices, Map<String, String> fieldNames) {
        StringBuilder table = new StringBuilder("<table border=\"1\"><tr>");
        String[] columns = fields.split(",");
        for (String column : columns) {
            // A column missing from fieldNames uses its raw field key as the header text.
            table.append("<th>").append(StringUtils.defaultString(fieldNames.get(column), column)).append("</th>");
        }
        table.append("</tr>");
        for (DynamicObject invoice : invoices) {
            table.append("<tr>");
            for (String column : columns) {
                table.append("<td>").append(text(invoice.get(column))).append("</td>");
            }
            table.append("</tr>");
        }
        return table.append("</table>").toString();
    }

    /**
     * 默认邮件正文：发票列表与压缩包下载地址占位符
     */
    public static String generateDefaultContent(List<DynamicObject> invoices) {
        // The columns are fixed to buyer name, total amount, code, number and issue date. The
        // count is the list size, so an empty list gives a count of 0 and a table with only a
        // header row.
        return "<p>尊敬的客户：您申请的发票数据已送达，共" + invoices.size() + "张。</p>"
                + generateContentTable(String.join(",", "buyername", "totalamount", "invoicecode", "invoiceno", "issuetime"), invoices, selectMap)
                + "<p>发票压缩包下载地址：" + ZIP_URL + "</p>";
    }

    public static String replacceKey2Value(String content, String key, String value) {
        // A null value removes the key from the content rather than inserting the text null.
        return StringUtils.replace(content, key, StringUtils.defaultString(value));
    }

    /**
     * 用发票的字段值替换占位符
     *
     * @param plainText 标题为纯文本（[&名称&]），正文为html（[&amp;名称&amp;]）
     */
    public static String replacePlaceholder(String content, DynamicObject invoice, Boolean plainText) {
        // With plainText true the buyer name token is [&购买方名称&]; false or null selects
        // [&amp;购买方名称&amp;].
        String amp = Boolean.TRUE.equals(plainText) ? "&" : "&amp;";
        for (Map.Entry<String, String> field : selectMap.entrySet()) {
            content = StringUtils.replace(content, "[" + amp + field.getValue() + amp + "]", text(invoice.get(field.getKey())));
        }
        return content;
    }

    private static String text(Object value) {
        if (value instanceof Date) {
            // Dates are formatted with DateUtils.format's default pattern.
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // Amounts are rounded half-up to two places, so 12.345 becomes 12.35 and 100 becomes
            // 100.00. toPlainString avoids exponent notation.
            return ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        return value == null ? "" : String.valueOf(value);
    }
}
