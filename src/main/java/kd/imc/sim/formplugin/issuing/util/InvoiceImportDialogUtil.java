/*
 * Prepares and checks rows from an invoice import spreadsheet. formatExcelData converts raw string
 * cells in place. invoiceBaseCheck validates the lines of one invoice, whose first line is its
 * head, and writes any error to every line through setErrorMessage. checkDetailAndCount checks
 * each item's tax on a built invoice and then fills in its totals. These checks return a Boolean
 * and record errors in errMap rather than throwing.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Row;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.invoicebatch.InvoiceBatchFileImportUtil;

/**
 * 普通发票导入：数据格式化与校验
 */
public final class InvoiceImportDialogUtil {

    private static final BigDecimal TAX_DIFF = new BigDecimal("0.06");
    private static final String[] DECIMAL_FIELDS = {"num", "unitprice", "amount", "tax"};

    private InvoiceImportDialogUtil() {
    }

    /**
     * 发票种类名称转编码，开票日期转日期，税率13%转0.13，数量金额转数值
     */
    public static void formatExcelData(List<Map<String, Object>> lines) {
        for (Map<String, Object> line : lines) {
            // Cells are cast to String, so this runs once on lines that still hold raw text.
            line.put("invoicetype", InvoiceType.getCodeByDesc((String) line.get("invoicetype")));
            line.put("issuetime", DateUtils.stringToDate((String) line.get("issuetime")));
            line.put("taxrate", ExcelHelper.getDBTaxRate((String) line.get("taxrate")));
            for (String field : DECIMAL_FIELDS) {
                String value = (String) line.get(field);
                // Values that cannot be parsed as numbers, including null, become null instead of
                // failing the import; for example "12.5" becomes 12.5 and "abc" becomes null.
                line.put(field, NumberUtils.isCreatable(value) ? new BigDecimal(value) : null);
            }
        }
    }

    /**
     * 一张发票的校验（错误记在它的每一行）：未导入过，号码为8位数字，为增值税普通发票，开票日期有效，销方为当前组织的企业，
     * 明细的税收分类编码为组织商品档案中的编码
     *
     * @param goodsByTaxCode 组织的商品档案（税收分类编码 -> 商品信息）
     */
    public static Boolean invoiceBaseCheck(LinkedList<Map<String, Object>> lines, Map<String, FileField> fieldMap, List<String> codeNoList,
            Map<String, Map<String, String>> goodsByTaxCode, String taxNo, Map<String, String> errMap) {
        // The first line supplies the head fields for the whole invoice, so lines must not be
        // empty.
        Map<String, Object> head = lines.get(0);
        String invoiceNo = (String) head.get("invoiceno");
        String field = "invoiceno";
        String error = null;
        // The duplicate check joins code and number with no separator, so it matches codeNoList
        // entries built the same way.
        if (codeNoList.contains(head.get("invoicecode") + invoiceNo)) {
            error = ResManager.loadKDString("发票已存在", "InvoiceImportDialogUtil_0", "imc-sim-formplugin", new Object[0]);
        } else if (!invoiceNo.matches("\\d{8}")) {
            error = ResManager.loadKDString("发票号码须为8位数字", "InvoiceImportDialogUtil_5", "imc-sim-formplugin", new Object[0]);
        } else if (!InvoiceUtils.isNormalInvoice((String) head.get("invoicetype"))) {
            field = "invoicetype";
            error = ResManager.loadKDString("发票种类须为增值税普通发票", "InvoiceImportDialogUtil_1", "imc-sim-formplugin", new Object[0]);
        } else if (head.get("issuetime") == null) {
            field = "issuetime";
            error = ResManager.loadKDString("开票日期须为yyyy-MM-dd", "InvoiceImportDialogUtil_2", "imc-sim-formplugin", new Object[0]);
        } else if (!StringUtils.equals(taxNo, (String) head.get("salertaxno"))) {
            field = "salertaxno";
            error = ResManager.loadKDString("销方税号与当前组织的企业税号不一致", "InvoiceImportDialogUtil_3", "imc-sim-formplugin", new Object[0]);
        } else {
            for (Map<String, Object> line : lines) {
                String goodsCode = (String) line.get("goodscode");
                // Blank goods codes are allowed. The loop does not stop, so when several codes are
                // missing, only the last one found is reported.
                if (StringUtils.isNotBlank(goodsCode) && !goodsByTaxCode.containsKey(goodsCode)) {
                    field = "goodscode";
                    error = String.format(ResManager.loadKDString("税收分类编码%s未在商品档案中维护", "InvoiceImportDialogUtil_6",
                            "imc-sim-formplugin", new Object[0]), goodsCode);
                }
            }
        }
        // With no error an empty list is iterated and no row is touched; otherwise the same
        // message is written to every row of the invoice.
        for (Map<String, Object> line : error == null ? new LinkedList<Map<String, Object>>() : lines) {
            Row row = (Row) line.get("row");
            InvoiceBatchFileImportUtil.setErrorMessage(row, row.getRowNum(), errMap, fieldMap, error, field);
        }
        return error == null;
    }

    /**
     * 明细的税额与金额×税率相差不超过0.06，汇总发票的金额、税额、价税合计（及可红冲金额）
     */
    public static Boolean checkDetailAndCount(DynamicObject invoice, Map<String, FileField> fieldMap, Row row, Map<String, String> errMap) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        int seq = 0;
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            seq++;
            // The tax rate is read as a string and parsed. For example, amount 200 × 0.06 = 12, so
            // tax 12.05 passes and 12.07 fails. The first failing item stops the count and leaves
            // the totals unset.
            if (item.getBigDecimal("amount").multiply(new BigDecimal(item.getString("taxrate"))).subtract(item.getBigDecimal("tax")).abs()
                    .compareTo(TAX_DIFF) > 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, row.getRowNum(), errMap, fieldMap, String.format(ResManager.loadKDString(
                        "第%s条明细的税额与金额×税率相差超过0.06", "InvoiceImportDialogUtil_4", "imc-sim-formplugin", new Object[0]), seq), "tax");
                return false;
            }
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // Totals add up the item amounts and taxes, and the grand total is their sum, so 200 and
        // 12 give 212.
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
        // Called only after all three totals are set on the invoice.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        return true;
    }
}
