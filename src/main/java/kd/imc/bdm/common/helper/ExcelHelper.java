/*
 * Supports Excel import with templates and column descriptions loaded from classpath resources.
 * Uploaded sheets are matched to the descriptions by header text, and each parsed row becomes a
 * map keyed by field code. getFileFields sets each column's colIndex, which doParse then reads, so
 * the title row must be matched before data rows are parsed. Errors go into a map keyed by
 * one-based Excel row number; saveErrorFile writes that map into an extra last column and
 * publishes the workbook as a temporary file, and showErrorResult opens the result dialog with it.
 * Further helpers turn cell values into text and normalize tax and discount rates.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * Excel导入导出：模板（resources下的xlsx及描述列的json）、解析、错误信息回写
 */
public final class ExcelHelper {

    /** 模板标题行（第二行）的下标 */
    private static final int TITLE_ROW_INDEX = 1;
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private ExcelHelper() {
    }

    /**
     * 下载resources下的模板文件
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String fileName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + '/' + fileName)) {
            // A missing resource throws a business error; it is not an IOException, so the catch
            // below passes it on unchanged.
            if (in == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("下载失败：模板%s不存在", "ExcelHelper_0",
                        "imc-bdm-common", new Object[0]), fileName));
            }
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
            plugin.getView().openUrl(url);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s", "ExcelHelper_1", "imc-bdm-common",
                    new Object[0]), e.getMessage()));
        }
    }

    /**
     * 错误文件名：原文件名-错误信息.后缀
     */
    public static String getErrorExcelFileName(String filepath, String suffix) {
        // Example: files/goods.xlsx with suffix .xlsx gives goods, then the localized error
        // suffix, then .xlsx. A path without a slash uses everything before the last dot.
        String fileName = filepath.substring(filepath.lastIndexOf('/') + 1, filepath.lastIndexOf('.'));
        return fileName + ResManager.loadKDString("-错误信息", "ExcelHelper_2", "imc-bdm-common", new Object[0]) + suffix;
    }

    public static boolean isExcelFile(String suffix) {
        // Only the suffix is compared; the comparison ignores case and includes the dot.
        return ".xlsx".equalsIgnoreCase(suffix) || ".xls".equalsIgnoreCase(suffix);
    }

    /**
     * 读取模板的列描述（resources下的json数组）
     */
    public static List<FileField> readTemplate(String dir, String jsonName) {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + '/' + jsonName)) {
            if (in == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("导入模板配置%s不存在", "ExcelHelper_3",
                        "imc-bdm-common", new Object[0]), jsonName));
            }
            // The whole resource is read as UTF-8 and parsed as a JSON array of column
            // descriptions.
            return JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("读取导入模板配置失败：%s", "ExcelHelper_4",
                    "imc-bdm-common", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 名称需要替换的列：取实体的字段名称配置（开票参数配置，配置类型为实体编码，配置项为字段编码）
     */
    public static void replaceFieldName(List<FileField> fileFields, String entity) {
        Map<String, String> names = ImcConfigUtil.getValue(entity);
        for (FileField field : fileFields) {
            // Only columns flagged needReplaceName that have a non-blank configured name change;
            // the others keep their template name.
            if (Boolean.TRUE.equals(field.getNeedReplaceName()) && StringUtils.isNotBlank(names.get(field.getFieldCode()))) {
                field.setFieldName(names.get(field.getFieldCode()));
            }
        }
    }

    /**
     * 标题行各列的名称（去掉必填标记*）
     */
    public static List<String> replaceAsterisk(Row row) {
        List<String> titles = new ArrayList<>();
        if (row == null) {
            return titles;
        }
        // getLastCellNum is one past the last cell, so every column is covered. Missing cells give
        // empty titles, which keeps list positions equal to column indexes.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            titles.add(getTitle(row.getCell(i)));
        }
        return titles;
    }

    private static String getTitle(Cell cell) {
        return getStringValueFromCell(cell).replace("*", "").trim();
    }

    /**
     * 按标题行匹配模板的列，得到上传文件中各字段所在的列；缺少必填列时提示使用正确的模板
     */
    public static List<FileField> getFileFields(Row titleRow, List<FileField> templateFields) {
        if (titleRow == null) {
            throw new KDBizException(ResManager.loadKDString("文件没有标题行，请使用下载的模板导入", "ExcelHelper_5",
                    "imc-bdm-common", new Object[0]));
        }
        Map<String, FileField> byName = new HashMap<>(templateFields.size());
        for (FileField field : templateFields) {
            // When a name appears twice in the template, putIfAbsent keeps the first field with
            // that name.
            byName.putIfAbsent(field.getFieldName(), field);
        }
        List<FileField> fileFields = new ArrayList<>();
        for (int i = 0; i < titleRow.getLastCellNum(); i++) {
            // Removing the match means a title repeated in the file binds only its first column,
            // and whatever stays in the map is the set of template columns not found. The
            // template's FileField objects get colIndex set in place.
            FileField field = byName.remove(getTitle(titleRow.getCell(i)));
            if (field != null) {
                field.setColIndex(i);
                fileFields.add(field);
            }
        }
        for (FileField missing : byName.values()) {
            // Only missing required columns fail. Missing optional columns are left out of the
            // result, so doParse never reads them.
            if (Boolean.TRUE.equals(missing.getMustInput())) {
                throw new KDBizException(String.format(ResManager.loadKDString("文件缺少列[%s]，请使用下载的模板导入", "ExcelHelper_6",
                        "imc-bdm-common", new Object[0]), missing.getFieldName()));
            }
        }
        return fileFields;
    }

    public static List<Map<String, Object>> doParse(Workbook workbook, List<FileField> fileFields, int startRow,
            boolean checkMustInput, Map<String, String> errMap) {
        return doParse(workbook.getSheetAt(0), fileFields, startRow, checkMustInput, errMap);
    }

    /**
     * 解析数据行：每行一个map（字段编码 -> 单元格文本，row -> 行，flag -> 必填列是否都有值），跳过空行；checkMustInput时必填列为空记入错误
     */
    public static List<Map<String, Object>> doParse(Sheet sheet, List<FileField> fileFields, int startRow,
            boolean checkMustInput, Map<String, String> errMap) {
        List<Map<String, Object>> list = new ArrayList<>();
        // startRow is a zero-based sheet index, so data beginning on Excel row 3 needs startRow 2.
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(fileFields.size() + 1);
            boolean blank = true;
            for (FileField field : fileFields) {
                String value = getStringValueFromCell(row.getCell(field.getColIndex()));
                // A row counts as blank only when every mapped column reads as empty text; such a
                // row produces neither a map nor errors.
                blank = blank && value.isEmpty();
                map.put(field.getFieldCode(), value);
            }
            if (blank) {
                continue;
            }
            boolean flag = true;
            for (FileField field : fileFields) {
                // The values here are always strings, empty for missing cells, because the first
                // loop stored getStringValueFromCell results. flag is computed even without
                // checkMustInput, so callers can filter incomplete rows without recording errors.
                if (Boolean.TRUE.equals(field.getMustInput()) && ((String) map.get(field.getFieldCode())).isEmpty()) {
                    flag = false;
                    if (checkMustInput) {
                        setErrorMessage(row, field, String.format(ResManager.loadKDString("%s不能为空", "ExcelHelper_7",
                                "imc-bdm-common", new Object[0]), field.getFieldName()), errMap);
                    }
                }
            }
            map.put("flag", flag);
            // The row itself is kept so later validation can pass it to setErrorMessage.
            map.put("row", row);
            list.add(map);
        }
        return list;
    }

    /**
     * 记录一行的错误信息（键为Excel行号，field为出错的列），同一行多条以；分隔
     */
    public static void setErrorMessage(Row row, FileField field, String message, Map<String, String> errMap) {
        // Example: an error on sheet index 4 is stored under key 5, and a second message for that
        // row is appended after a full-width semicolon.
        errMap.merge(String.valueOf(row.getRowNum() + 1), message, (old, add) -> old + "；" + add);
    }

    /**
     * 把错误信息写到文件最后一列，存为临时文件，返回其地址
     */
    public static String saveErrorFile(Workbook workbook, Map<String, String> errMap, String errFileName) {
        Sheet sheet = workbook.getSheetAt(0);
        // The error column goes after the widest row, because getLastCellNum is one past the last
        // cell; it never overwrites data in any row.
        int errCol = 0;
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                errCol = Math.max(errCol, row.getLastCellNum());
            }
        }
        // The header goes on the second row, the template's title row, which is created if the
        // sheet lacks it.
        Row titleRow = sheet.getRow(TITLE_ROW_INDEX) == null ? sheet.createRow(TITLE_ROW_INDEX) : sheet.getRow(TITLE_ROW_INDEX);
        titleRow.createCell(errCol).setCellValue(ResManager.loadKDString("错误信息", "ExcelHelper_8", "imc-bdm-common", new Object[0]));
        for (Map.Entry<String, String> entry : errMap.entrySet()) {
            // Keys are the one-based row numbers made by setErrorMessage, turned back into
            // zero-based indexes; a non-numeric key makes parseInt throw here.
            int rowIndex = Integer.parseInt(entry.getKey()) - 1;
            Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
            row.createCell(errCol).setCellValue(entry.getValue());
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // The workbook is written to memory and stored with a 7200 timeout; the returned URL
            // is what showErrorResult passes to the dialog.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(errFileName, new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("生成错误文件失败：%s", "ExcelHelper_9",
                    "imc-bdm-common", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 生成错误文件，打开导入结果页
     */
    public static void showErrorResult(Workbook workbook, int total, int successSize, Map<String, String> errMap,
            String errFileName, AbstractFormPlugin plugin, String callbackId, String resultFormId) {
        String url = saveErrorFile(workbook, errMap, errFileName);
        Map<String, Object> params = new HashMap<>(8);
        params.put("totalline", total);
        params.put("successline", successSize);
        // The fail count is derived, so total must include every parsed row. Example: total 10
        // with 7 successes gives 3 failures.
        params.put("failline", total - successSize);
        params.put("errMap", errMap);
        params.put("url", url);
        ViewUtil.openDialog(plugin, params, resultFormId, callbackId);
    }

    /**
     * 列号转列名：1 -> A，27 -> AA
     */
    public static String excelColIndexToStr(int columnIndex) {
        StringBuilder name = new StringBuilder();
        int index = columnIndex;
        while (index > 0) {
            // This is base 26 with no zero digit. For 28, remainder 1 gives B and index becomes 1;
            // then remainder 0 gives A, making AB. Zero or a negative number gives an empty
            // string.
            int remainder = (index - 1) % 26;
            name.insert(0, (char) ('A' + remainder));
            index = (index - 1) / 26;
        }
        return name.toString();
    }

    /**
     * 单元格文本：数字去掉多余的0，日期为yyyy-MM-dd，公式取计算结果
     */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        // A formula cell is read by its cached result type, so the text is the last computed value
        // and nothing is recalculated.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                // Going through the double's text drops trailing zeros and scientific notation:
                // 12.0 gives 12, and 1.0E10 gives 10000000000.
                return new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                // Blank, error and any other cell types read as empty text.
                return "";
        }
    }

    /**
     * 税率写法是否合法：小数（0.13）、百分数（13%）或百分比的数值（13），须在[0,1)内
     */
    public static boolean isNormalTaxRate(String taxRate) {
        BigDecimal rate = toRate(taxRate);
        // Example: 13 and 13% both become 0.13 and pass; 100% becomes 1 and fails the upper bound;
        // text that is not a number fails.
        return rate != null && rate.signum() >= 0 && rate.compareTo(BigDecimal.ONE) < 0;
    }

    /**
     * 税率转成库中的小数写法，如13% -> 0.13
     */
    public static String getDBTaxRate(String taxRate) {
        BigDecimal rate = toRate(taxRate);
        // Text that cannot be parsed is returned as given rather than rejected; 13% gives 0.13 and
        // 0.130 gives 0.13.
        return rate == null ? taxRate : rate.stripTrailingZeros().toPlainString();
    }

    /**
     * 折扣金额须为大于0的数
     */
    public static boolean isNormalExcelDiscountAmount(String amount) {
        try {
            // The raw number is used with no percent handling; zero, negatives and text that is
            // not a number give false.
            return StringUtils.isNotBlank(amount) && new BigDecimal(amount.trim()).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 折扣率转小数（10% -> 0.1），须在(0,1)内，不合法时为空串
     */
    public static String parseExcelDiscountRate(String discountRate) {
        BigDecimal rate = toRate(discountRate);
        if (rate == null || rate.signum() <= 0 || rate.compareTo(BigDecimal.ONE) >= 0) {
            return "";
        }
        return rate.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal toRate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        boolean percent = value.endsWith("%");
        if (percent) {
            value = value.substring(0, value.length() - 1).trim();
        }
        try {
            BigDecimal rate = new BigDecimal(value);
            // A value of 1 or more without % is taken as a percentage, so 1 becomes 0.01 while 0.5
            // stays 0.5; 100% and 100 both give 1.
            return percent || rate.compareTo(BigDecimal.ONE) >= 0 ? rate.divide(HUNDRED) : rate;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 按行号排序的错误信息
     */
    public static LinkedHashMap<String, String> mapOrderByKey(Map<String, String> errMap) {
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>(errMap.size());
        // Numeric keys come first in numeric order, so 2 sorts before 10; other keys follow in
        // string order.
        errMap.entrySet().stream().sorted((a, b) -> {
            boolean numA = StringUtils.isNumeric(a.getKey());
            boolean numB = StringUtils.isNumeric(b.getKey());
            if (numA && numB) {
                return Long.compare(Long.parseLong(a.getKey()), Long.parseLong(b.getKey()));
            }
            return numA == numB ? a.getKey().compareTo(b.getKey()) : (numA ? -1 : 1);
        }).forEach(e -> ordered.put(e.getKey(), e.getValue()));
        return ordered;
    }
}
