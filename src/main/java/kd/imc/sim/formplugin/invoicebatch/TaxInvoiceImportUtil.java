/*
 * Reads the first sheet of a workbook exported by the tax bureau and saves each data row as a new
 * sim_vatinvoice record. The header row is matched against COLUMNS to build a map from column
 * index to field, and each later row is converted cell by cell through value(). Rows are skipped
 * when they have no invoice number or when an invoice with the same code and number already
 * exists. total and invoiceTypeSet are filled while parsing and read afterwards through the
 * getters, so callers read them after parseTaxFile returns.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 导入税局导出的发票数据（第一个工作表，首行为列名）：已有的发票（代码号码相同）和没有号码的行不导入
 */
public class TaxInvoiceImportUtil {

    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceImportUtil.class);

    /** 列名 -> 发票字段 */
    private static final Map<String, String> COLUMNS = ImmutableMap.<String, String>builder()
            .put("发票代码", "invoicecode").put("发票号码", "invoiceno").put("数电票号码", "invoiceno")
            .put("销方识别号", "salertaxno").put("销方名称", "salername").put("购方识别号", "buyertaxno").put("购买方名称", "buyername")
            .put("开票日期", "issuetime").put("金额", "invoiceamount").put("税额", "totaltax").put("价税合计", "totalamount")
            .put("发票票种", "invoicetype").put("发票状态", "invoicestatus").put("是否正数发票", "issuetype")
            .put("开票人", "drawer").put("备注", "invoiceremark").build();
    /**
     * Status text not in this map falls back to "0" in value(), which is the same code as "正常".
     */
    private static final Map<String, String> STATUS = ImmutableMap.of("正常", "0", "已作废", "6", "已红冲-全额", "3", "已红冲-部分", "2");

    /**
     * Counts every non-null data row seen, including rows that are later skipped. It is never
     * reset, so repeated parseTaxFile calls on one instance add up.
     */
    private int total;
    /**
     * Holds the distinct invoicetype codes of saved invoices, in the order they were first saved.
     */
    private final Set<String> invoiceTypeSet = new LinkedHashSet<>();

    /**
     * 导入上传的文件（文件地址）
     */
    public int parseTaxFile(AbstractFormPlugin plugin, String url, String fileName) {
        // try-with-resources closes both the workbook and the stream after parsing, also when
        // parsing throws. Only IOException is wrapped, into a KDBizException that carries the file
        // name.
        try (InputStream in = DownLoadCenterHelper.getInputStream(url); Workbook workbook = WorkbookFactory.create(in)) {
            return parseTaxFile(plugin, workbook, fileName);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("读取文件%1$s失败：%2$s", "TaxInvoiceImportUtil_0",
                    "imc-sim-formplugin", new Object[0]), fileName, e.getMessage()));
        }
    }

    /**
     * @param plugin 导入的页面（定时任务中为null）
     * @return 导入成功的发票数
     */
    public int parseTaxFile(AbstractFormPlugin plugin, Workbook workbook, String fileName) {
        Sheet sheet = workbook.getSheetAt(0);
        DataFormatter formatter = new DataFormatter();
        Map<Integer, String> fields = new HashMap<>();
        for (Cell cell : sheet.getRow(sheet.getFirstRowNum())) {
            // Header cells are formatted the same way as data cells and trimmed, so " 金额 " still
            // matches. Both number columns map to invoiceno, and headers not in COLUMNS are
            // ignored.
            String field = COLUMNS.get(formatter.formatCellValue(cell).trim());
            if (field != null) {
                fields.put(cell.getColumnIndex(), field);
            }
        }
        int success = 0;
        // Starts after the header row. sheet.getRow returns null for rows never written, and those
        // rows are skipped without being counted.
        for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            total++;
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            for (Map.Entry<Integer, String> field : fields.entrySet()) {
                Cell cell = row.getCell(field.getKey());
                // A missing cell is treated as blank text.
                String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
                // 数电票的号码在“数电票号码”列，“发票号码”列为空
                if (StringUtils.isNotBlank(text)) {
                    // Blank cells are never set, so a blank 发票号码 column cannot overwrite the
                    // number read from the other number column.
                    invoice.set(field.getValue(), value(field.getValue(), cell, text));
                }
            }
            // A row that ends up with no invoiceno, or whose code and number match an existing
            // sim_vatinvoice, is dropped here after it has already been counted in total.
            if (StringUtils.isBlank(invoice.getString("invoiceno")) || QueryServiceHelper.exists("sim_vatinvoice",
                    InvoiceUtils.getInvoiceFilter(invoice.getString("invoicecode"), invoice.getString("invoiceno")).toArray())) {
                continue;
            }
            // The organization is derived from the row's seller tax number, and the invoice is
            // stored with issue status ok.
            invoice.set("orgid", IssueInvoiceService.getTaxOrgLongValue(invoice.getString("salertaxno")));
            invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            ImcSaveServiceHelper.save(invoice);
            invoiceTypeSet.add(invoice.getString("invoicetype"));
            success++;
        }
        LOGGER.info(String.format("导入税局发票文件%s：共%d行，成功%d张", fileName, total, success));
        return success;
    }

    /**
     * Turns trimmed, non-blank cell text into the value stored for the field. The caller never
     * passes blank text.
     */
    private Object value(String field, Cell cell, String text) {
        switch (field) {
            case "issuetime":
                // Cells typed as dates are read directly; date text goes through
                // DateUtils.handleDate.
                return cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue()
                        : DateUtils.handleDate(text);
            case "invoiceamount":
            case "totaltax":
            case "totalamount":
                // Thousands separators are removed before parsing, so "1,234.50" becomes 1234.50.
                // Text that is still not numeric throws NumberFormatException and stops the import
                // at that row; rows saved before it stay saved.
                return new BigDecimal(text.replace(",", ""));
            case "invoicetype":
                // The invoice type description from the sheet is turned into a type code by
                // InvoiceType.
                return InvoiceType.getCodeByDesc(text);
            case "invoicestatus":
                return STATUS.getOrDefault(text, "0");
            case "issuetype":
                // Only "否" yields "1"; any other text, such as "是", yields "0".
                return "否".equals(text) ? "1" : "0";
            default:
                return text;
        }
    }

    public int getTotal() {
        return total;
    }

    public Set<String> getInvoiceTypeSet() {
        return invoiceTypeSet;
    }
}
