/*
 * Base form plugin for an Excel import dialog. registerListener wires four buttons and the upload
 * image. upload stores the file name and path in the model and swaps the visible panels. click
 * dispatches the buttons, and btn_upload goes through excelUpload, which opens the stored file as
 * a POI Workbook and hands it to the subclass's uploadFile. The model fields filename and filepath
 * are the state shared by upload, reset and import, so an import only reads a file after an
 * upload. The protected helpers validate row maps: they either record errors through ExcelHelper
 * against the row stored under the key row, or throw MsgException for amount checks.
 */
package kd.imc.bdm.common.plugin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * Excel导入弹窗：上传文件(btn_file_upload)、下载模板、重新选择文件、开始导入(btn_upload)；解析交给子类
 */
public abstract class AbstractImportPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_download_template", "btn_reset_file", "btn_upload", "btn_cancel");
        Image upload = this.getControl("btn_file_upload");
        // Without this listener, upload is never called and filepath stays empty.
        upload.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is used when several arrive; an empty array leaves the dialog
        // unchanged.
        if (urls.length > 0) {
            String url = (String) urls[0];
            this.getView().setVisible(Boolean.TRUE, "filepanel");
            this.getView().setVisible(Boolean.FALSE, "uploadpanel");
            // The name is the text after the last slash, so a/b/c.xlsx gives c.xlsx. A URL with no
            // slash is used whole, because lastIndexOf returns -1 and the substring starts at 0.
            this.getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            this.getModel().setValue("filepath", url);
        }
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btn_download_template":
                downloadTemplate();
                break;
            case "btn_reset_file":
            // Cancel only resets the file here; it does not close the view.
            case "btn_cancel":
                resetFile();
                break;
            case "btn_upload":
                // Any exception from reading, parsing or subclass checks, including MsgException,
                // is shown as a single error notification with its message instead of propagating.
                try {
                    excelUpload();
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("导入失败：%s",
                            "AbstractImportPlugin_0", "imc-bdm-common", new Object[0]), e.getMessage()));
                }
                break;
            default:
        }
    }

    /**
     * 读取上传的文件交给子类解析
     */
    protected void excelUpload() throws Exception {
        String filepath = (String) this.getModel().getValue("filepath");
        // A blank path means nothing has been uploaded yet, or the file was reset.
        if (StringUtils.isBlank(filepath)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传数据文件后操作", "AbstractImportPlugin_1",
                    "imc-bdm-common", new Object[0]));
            return;
        }
        // The stream and the workbook are closed once uploadFile returns, so subclasses must
        // finish reading within that call. The stream is passed too, but WorkbookFactory has
        // already read from it.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(filepath);
                Workbook workbook = WorkbookFactory.create(inputStream)) {
            uploadFile(filepath, inputStream, workbook);
        }
    }

    /**
     * 清除已上传的文件，回到上传面板
     */
    protected void resetFile() {
        // Clearing both fields makes a later import show the upload tip instead of reading the old
        // file.
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setVisible(Boolean.TRUE, "uploadpanel");
    }

    /**
     * 字段值为空（null或空白）
     */
    protected boolean checkMapValueNull(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // toString lets non-string values such as numbers count as present. Text made only of
        // whitespace counts as empty.
        return value == null || StringUtils.isBlank(value.toString());
    }

    /**
     * 字段为空时才填入
     */
    protected void fillInMapValue(Map<String, Object> map, String key, Object value) {
        // Non-blank values are never overwritten, so defaults filled in here cannot replace values
        // read from the file.
        if (checkMapValueNull(map, key)) {
            map.put(key, value);
        }
    }

    /**
     * 列为空时记入该行的错误
     */
    protected void checkNull(Map<String, String> errMap, Map<String, Object> map, FileField field) {
        // A null field means the template has no such column, and the check is skipped.
        if (field != null && checkMapValueNull(map, field.getFieldCode())) {
            // The row object comes from the map's row entry, so row maps must carry that entry.
            ExcelHelper.setErrorMessage((Row) map.get("row"), field, String.format(ResManager.loadKDString("%s不能为空",
                    "AbstractImportPlugin_2", "imc-bdm-common", new Object[0]), field.getFieldName()), errMap);
        }
    }

    protected void checkTaxNo(Map<String, String> errMap, Map<String, Object> map, FileField field) {
        checkTaxNo(errMap, map, field, false);
    }

    /**
     * 文件中有该列时，税号去掉空格（toUpperCase时转大写）后须为15到20位
     */
    protected void checkTaxNo(Map<String, String> errMap, Map<String, Object> map, FileField field, boolean toUpperCase) {
        if (field == null) {
            return;
        }
        // A missing value becomes an empty string, and all whitespace is removed, including inner
        // spaces. For example, ' 9131 0000 ' becomes 91310000, eight characters, which fails the
        // length rule.
        String taxNo = StringUtils.deleteWhitespace(StringUtils.defaultString((String) map.get(field.getFieldCode())));
        // The cleaned value is written back before validation, so the map holds the normalized tax
        // number even when the check fails.
        map.put(field.getFieldCode(), toUpperCase ? taxNo.toUpperCase() : taxNo);
        // An empty tax number fails here too, because length 0 is below 15.
        if (taxNo.length() < 15 || taxNo.length() > 20) {
            ExcelHelper.setErrorMessage((Row) map.get("row"), field, String.format(ResManager.loadKDString("%s应为15到20位",
                    "AbstractImportPlugin_3", "imc-bdm-common", new Object[0]), field.getFieldName()), errMap);
        }
    }

    /**
     * 金额须为数字，否则抛出给定的提示
     */
    protected void checkAmountRule(String amount, String errorMsg) {
        // Unlike the map checks, this throws instead of recording a row error.
        if (!BigDecimalUtil.isNumber(amount)) {
            throw new MsgException(errorMsg);
        }
    }

    /**
     * 金额的整数位不能超过给定位数，否则抛出给定的提示
     */
    protected void checkAmountLength(BigDecimal amount, String errorMsg, int maxIntegerLength) {
        // Counts the integer digits of the absolute value after truncation. For example, -12345.67
        // becomes 12345, five digits, so maxIntegerLength 4 throws while 5 passes. toPlainString
        // keeps large values out of exponent notation, which would distort the count.
        if (amount.abs().setScale(0, RoundingMode.DOWN).toPlainString().length() > maxIntegerLength) {
            throw new MsgException(errorMsg);
        }
    }

    /**
     * Runs when btn_download_template is clicked.
     */
    protected abstract void downloadTemplate();

    /**
     * Receives an open workbook; any exception it throws is reported by click as an import failure
     * notification.
     */
    protected abstract void uploadFile(String filepath, InputStream inputStream, Workbook workbook) throws Exception;
}
