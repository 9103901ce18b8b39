/*
 * Parses a batch-invoicing Excel file and reports its errors. doParse reads rows through
 * ExcelHelper, checks the required, numeric and tax-rate columns, and groups the error-free rows
 * by bill number or by invoice code plus number. Every problem goes through setErrorMessage into
 * errMap, keyed by 1-based Excel row. showBatchFileImportResult writes that map into an extra
 * column, stores the workbook as a temporary file and opens a result dialog with its link.
 * countTaxMount and queryTaxNumber are standalone helpers: one computes an item's tax, the other
 * looks up the current org's goods by tax classification code.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 批量开票文件的解析：按模板的列读取数据行、校验必填与数值列、按单据分组，记录与展示各行的错误信息
 */
public final class InvoiceBatchFileImportUtil {

    /** 须为数值的列 */
    private static final String[] NUMBER_FIELDS = {"num", "unitprice", "amount", "tax", "discountamount", "discountrate"};

    private InvoiceBatchFileImportUtil() {
    }

    /**
     * 从第 startRow 行起解析：每行一个map（模板的字段编码 -> 单元格文本，row 行，rowIndex 行下标），税率转为小数写法；
     * 有错的行不要，按单据编号（type 为 bill）或发票代码与号码（相连）分组
     */
    public static Map<String, LinkedList<Map<String, Object>>> doParse(Workbook workbook, List<FileField> fileFields, int startRow,
            Map<String, String> errMap, String type) {
        // When field codes repeat, the merge function keeps the first field instead of throwing.
        Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, Function.identity(), (a, b) -> a));
        Map<String, LinkedList<Map<String, Object>>> bills = new LinkedHashMap<>();
        for (Map<String, Object> map : ExcelHelper.doParse(workbook, fileFields, startRow, false, errMap)) {
            Row row = (Row) map.get("row");
            // rowIndex is 0-based; setErrorMessage keys errors by rowIndex + 1.
            int rowIndex = row.getRowNum();
            map.put("rowIndex", rowIndex);
            // The error count before the checks shows whether this row added any. Only errors
            // added from here on keep the row out of the result.
            int errors = errMap.size();
            for (FileField field : fileFields) {
                String value = (String) map.get(field.getFieldCode());
                // A must-input column with empty text records an error that names the column.
                if (Boolean.TRUE.equals(field.getMustInput()) && value.isEmpty()) {
                    setErrorMessage(row, rowIndex, errMap, fieldMap, String.format(ResManager.loadKDString("'%s'不能为空",
                            "InvoiceBatchFileImportUtil_0", "imc-sim-formplugin", new Object[0]), field.getFieldName()), field.getFieldCode());
                }
            }
            for (String field : NUMBER_FIELDS) {
                String value = (String) map.get(field);
                // Accepts an optional minus sign, digits and an optional decimal part. -12.5
                // passes, while 1e3, .5 and 1,000 fail; empty values are not checked here.
                if (StringUtils.isNotEmpty(value) && !value.matches("-?\\d+(\\.\\d+)?")) {
                    setErrorMessage(row, rowIndex, errMap, fieldMap, String.format(ResManager.loadKDString("'%s'须为数值",
                            "InvoiceBatchFileImportUtil_1", "imc-sim-formplugin", new Object[0]), fieldMap.get(field).getFieldName()), field);
                }
            }
            String taxRate = (String) map.get("taxrate");
            if (StringUtils.isNotEmpty(taxRate)) {
                // A valid rate is replaced by its database form. An invalid rate only records an
                // error and keeps its text.
                if (ExcelHelper.isNormalTaxRate(taxRate)) {
                    map.put("taxrate", ExcelHelper.getDBTaxRate(taxRate));
                } else {
                    setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'税率'格式不正确",
                            "InvoiceBatchFileImportUtil_2", "imc-sim-formplugin", new Object[0]), "taxrate");
                }
            }
            if (errMap.size() == errors) {
                // For type "bill" the key is billno. Otherwise the code and number are joined with
                // no separator, so 0440 and 1234 give 04401234. Rows under one key keep file
                // order.
                String key = "bill".equals(type) ? (String) map.get("billno") : map.get("invoicecode") + "" + map.get("invoiceno");
                bills.computeIfAbsent(key, k -> new LinkedList<>()).add(map);
            }
        }
        return bills;
    }

    /**
     * 记录一行的错误：键为“第0003行”（Excel行号，四位），同一行多条以；分隔，带出错的列
     */
    public static void setErrorMessage(Row row, Integer rowIndex, Map<String, String> errMap, Map<String, FileField> fieldMap,
            String message, String field) {
        FileField fileField = fieldMap.get(field);
        // The column prefix is added only when the field is known and has a column. The +1 turns
        // the 0-based index into the 1-based one that excelColIndexToStr receives.
        String text = fileField == null || fileField.getColIndex() < 0 ? message
                : ExcelHelper.excelColIndexToStr(fileField.getColIndex() + 1) + ResManager.loadKDString("列：", "InvoiceBatchFileImportUtil_3",
                        "imc-sim-formplugin", new Object[0]) + message;
        // The key is the row number plus one, padded to four digits, so rowIndex 2 gives 第0003行;
        // row, when given, takes precedence over rowIndex. A second message for the same row is
        // appended after '；'.
        errMap.merge(String.format("第%04d行", (row == null ? rowIndex : row.getRowNum()) + 1), text, (old, add) -> old + "；" + add);
    }

    /**
     * 按金额（为空时数量×单价）与税率算明细税额：{errCode 0000, tax}，无法计算时 {errCode, errMsg}
     *
     * @param hsbz 金额是否含税：1 含税，0 不含税
     * @param rowType 行性质（折扣行的金额为负）
     */
    public static Map<String, Object> countTaxMount(String hsbz, String num, String taxRate, String unitPrice, String amount, String rowType) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            // A given amount wins; otherwise the money is num × unitprice, for example 3 × 12.5 =
            // 37.5. A NumberFormatException from parsing or from the tax calculation yields
            // errCode 9999.
            BigDecimal money = StringUtils.isNotBlank(amount) ? new BigDecimal(amount) : new BigDecimal(num).multiply(new BigDecimal(unitPrice));
            // The discount amount is passed as zero. hsbz "1" means the money includes tax.
            result.put("tax", TaxCalcUtil.calTax(money, BigDecimal.ZERO, taxRate, "1".equals(hsbz)));
            result.put("errCode", "0000");
        } catch (NumberFormatException e) {
            result.put("errCode", "9999");
            // rowType "1" calls the row a discount row in the message; any other value calls it a
            // goods row.
            result.put("errMsg", String.format(ResManager.loadKDString("%s行的税率、金额或数量单价不正确，无法计算税额",
                    "InvoiceBatchFileImportUtil_4", "imc-sim-formplugin", new Object[0]), "1".equals(rowType) ? "折扣" : "商品"));
        }
        return result;
    }

    public static boolean isContainChinese(String text) {
        // Returns true when any character lies in the range U+4E00 to U+9FA5. A null text gives
        // false.
        return text != null && text.matches(".*[\\u4e00-\\u9fa5].*");
    }

    /**
     * 当前组织的商品档案，按税收分类编码：{success 1, goodscode, unit, specification, unitprice, taxrate}
     */
    public static Map<String, Map<String, String>> queryTaxNumber() {
        Map<String, Map<String, String>> goodsByTaxCode = new HashMap<>();
        for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", "taxcode,unit,specifications,price,taxrate",
                ImcBaseDataHelper.getGoodsInfoFilter(RequestContext.get().getOrgId()).toArray())) {
            DynamicObject taxCode = goods.getDynamicObject("taxcode");
            // Goods without a tax code are skipped.
            if (taxCode == null) {
                continue;
            }
            Map<String, String> info = new HashMap<>(8);
            info.put("success", "1");
            info.put("goodscode", taxCode.getString("mergecode"));
            info.put("unit", goods.getString("unit"));
            info.put("specification", goods.getString("specifications"));
            info.put("unitprice", goods.getString("price"));
            info.put("taxrate", goods.getString("taxrate"));
            // When several goods share a code, the first one loaded keeps the entry. Every stored
            // entry has success "1".
            goodsByTaxCode.putIfAbsent(taxCode.getString("mergecode"), info);
        }
        return goodsByTaxCode;
    }

    /**
     * 把各行的错误写到文件最后一列生成错误文件，打开导入结果（sim_inv_batch_import_info）
     */
    public static void showBatchFileImportResult(Workbook workbook, String errFileName, IFormView view, int successNum, int failNum,
            Map<String, String> errMap) {
        Sheet sheet = workbook.getSheetAt(0);
        // Errors go in the column right after the last cell of row index 1. If that row is
        // missing, they go in column 0.
        int errCol = sheet.getRow(1) == null ? 0 : sheet.getRow(1).getLastCellNum();
        for (Map.Entry<String, String> error : errMap.entrySet()) {
            // Takes the digits from the key and subtracts one, so 第0003行 becomes row index 2; this
            // reverses setErrorMessage's key.
            int rowIndex = Integer.parseInt(error.getKey().replaceAll("\\D", "")) - 1;
            // Rows missing from the sheet are created so the message can still be written.
            Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
            row.createCell(errCol).setCellValue(error.getValue());
        }
        String url;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // The file stays in the temp cache for 7200 seconds and is reached through the
            // returned url.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(errFileName, new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sim_inv_batch_import_info");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("totalline", successNum + failNum);
        parameter.setCustomParam("successline", successNum);
        parameter.setCustomParam("failline", failNum);
        // The dialog receives the full errMap along with the file link.
        parameter.setCustomParam("errMap", errMap);
        parameter.setCustomParam("url", url);
        view.showForm(parameter);
    }
}
