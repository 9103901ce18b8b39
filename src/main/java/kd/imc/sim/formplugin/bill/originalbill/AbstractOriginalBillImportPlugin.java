/*
 * Supplies shared helpers for original-bill import plugins. It fills an imported row map from a
 * matched goods record, checks that a goods record map has its key fields, reads the
 * per-organisation switch for original-bill import, and serves a download template.
 * fillInGoodsInfo changes the row map in place, matching by goods number first and by name second.
 * downloadTemplate reads a workbook from the classpath, rewrites marked header cells from a JSON
 * field list, caches the result as a temp file and opens its URL; any failure surfaces as a
 * KDBizException.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public abstract class AbstractOriginalBillImportPlugin extends AbstractImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AbstractOriginalBillImportPlugin.class);

    /**
     * 填充商品信息
     * @param map 商品信息
     * @param goodsName 商品名称和商品信息的映射
     * @param goodsNo 商品编号和商品信息的映射
     * @param completion 是否补全商品信息
     * @param isCompletionPolicylogo 是否补全优惠政策标识
     */
    protected void fillInGoodsInfo(Map<String, Object> map, Map<String, DynamicObject> goodsName,
                                   Map<String, DynamicObject> goodsNo,
                                   boolean completion,
                                   boolean isCompletionPolicylogo) {

        // The row is matched by its spbm value first. The name lookup is used only when no goods
        // record is mapped under that number, so a row with a known number and a different known
        // name takes the record found by number.
        String goodsno = (String) map.get("spbm");
        String goodsname = (String) map.get("goodsname");

        DynamicObject obj = goodsNo.get(goodsno) == null ? goodsName.get(goodsname) : goodsNo.get(goodsno);
        // When no goods record matches, the row is left untouched, including its tax rate.
        if (obj == null) {
            return;
        }

        // The tax rate goes through fillInMapValue in both modes, before the branch on completion.
        fillInMapValue(map, "taxrate", obj.getString("taxrate"));

        String rowType = (String) map.get("rowtype");
        // Specification and unit are filled only for rows whose rowtype is "2" or "3"; any other
        // or missing rowtype skips them.
        boolean isNormal = "2".equals(rowType) || "3".equals(rowType);

        // With completion on, every field goes through fillInMapValue. The other branch writes
        // each value with a plain put, which replaces whatever the row already held.
        if (completion) {

            fillInMapValue(map, "goodsname", obj.getString("name"));

            if (isCompletionPolicylogo) {
                fillInMapValue(map, "policylogo", obj.getString("privilegeflag"));
                String policyLogo = (String) map.get("policylogo");
                // The flag is read back from the row after the fill, so the policy text is filled
                // only when the row's resulting flag is "1".
                if ("1".equals(policyLogo)) {
                    fillInMapValue(map, "policycontants",obj.getString("privilegetype"));
                }
            }

            fillInMapValue(map, "goodscode", obj.getString("taxcode.mergecode"));
            fillInMapValue(map, "goodsid", obj.get("id"));
            fillInMapValue(map, "spbm", obj.getString("number"));
            if (isNormal) {
                fillInMapValue(map, "specification", obj.getString("specifications"));
                fillInMapValue(map, "unit", obj.getString("unit"));
            }
        } else {
            // In this branch the policy flag and text are always copied from the goods record,
            // regardless of isCompletionPolicylogo.
            map.put("goodsname", obj.getString("name"));
            map.put("spbm", obj.getString("number"));
            map.put("goodscode", obj.getString("taxcode.mergecode"));
            map.put("goodsid", obj.get("id"));
            map.put("policylogo", obj.getString("privilegeflag"));
            map.put("policycontants", obj.getString("privilegetype"));
            if (isNormal) {
                map.put("specification", obj.getString("specifications"));
                map.put("unit", obj.getString("unit"));
            }
        }
    }

    protected boolean checkGoodsInfo(Map<String, Object> detail) {
        // Returns true only when checkMapValueNull reports none of number, name, taxcode and
        // taxrate as null.
        return !checkMapValueNull(detail, "number") && !checkMapValueNull(detail, "name") && !checkMapValueNull(detail, "taxcode") && !checkMapValueNull(detail, "taxrate");
    }

    protected boolean getGoodsInfoSwitch(long orgId) {
        Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(orgId);
        // A missing config map, a missing entry or any value other than the text "true" (ignoring
        // case) yields false, because String.valueOf turns a null entry into "null".
        return null != invItemConfig && Boolean.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORIGINAL_BILL_IMPORT.getValue())));
    }

    protected void downloadTemplate(String metaPath, String filePath, String jsonName) {
        // The template is loaded from the classpath at metaPath/filePath, and filePath is reused
        // as the cached file name.
        try (InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(metaPath + '/' + filePath)) {
            if (null == inStream) {
                // The outer catch rewraps this exception, so the caller sees this message nested
                // as the detail.
                throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s", "AbstractOriginalBillImportPlugin_4", "imc-sim-formplugin", new Object[0]), ""));
            }
            try (Workbook workbook = WorkbookFactory.create(inStream)) {
                // Header labels are taken from the second row (index 1) of the first sheet.
                Row titleRow = workbook.getSheetAt(0).getRow(1);
                List<FileField> fileFieldList = ExcelHelper.readTemplate(metaPath, jsonName);
                ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
                Map<String, FileField> fieldMap = fileFieldList.stream()
                        .collect(Collectors.toMap(FileField::getFieldOrder, v -> v));
                for (int i = 0; i <= titleRow.getLastCellNum(); i++) {
                    String colIndex = ExcelHelper.excelColIndexToStr(i + 1);
                    FileField fileField = fieldMap.get(colIndex);
                    if (fileField != null) {
                        // Only fields flagged for replacement overwrite the template's header
                        // text; the other columns keep the label stored in the file.
                        if (fileField.getNeedReplaceName()) {
                            Cell cell = titleRow.getCell(i);
                            cell.setCellValue(fileField.getFieldName());
                        }
                    }
                }
                ByteArrayInputStream bais = null;
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    workbook.write(byteArrayOutputStream);
                    bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filePath, bais, 5000);
                    this.getView().openUrl(urls);
                } finally {
                    try {
                        if (bais != null) {
                            bais.close();
                        }
                    } catch (IOException e) {
                        LOGGER.error("关闭文件流失败");
                    }
                }
            }
        } catch (Exception e) {
            // Every failure inside, including the missing-resource case, is logged and rethrown as
            // one download-failed business exception that carries the cause's message.
            LOGGER.error("downloadTemplateFail:" + e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("下载失败：%s", "AbstractOriginalBillImportPlugin_4", "imc-sim-formplugin", new Object[0]), e.getMessage()));
        }
    }
}
