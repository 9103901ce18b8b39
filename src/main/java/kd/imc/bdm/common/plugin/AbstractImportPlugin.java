package kd.imc.bdm.common.plugin;

import java.io.InputStream;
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
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * Excel导入弹窗：上传文件(btn_file_upload)、下载模板、重新选择文件、开始导入(btn_upload)；解析交给子类
 */
public abstract class AbstractImportPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_download_template", "btn_reset_file", "btn_upload", "btn_cancel");
        Image upload = this.getControl("btn_file_upload");
        upload.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            this.getView().setVisible(Boolean.TRUE, "filepanel");
            this.getView().setVisible(Boolean.FALSE, "uploadpanel");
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
            case "btn_cancel":
                resetFile();
                break;
            case "btn_upload":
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
        if (StringUtils.isBlank(filepath)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传数据文件后操作", "AbstractImportPlugin_1",
                    "imc-bdm-common", new Object[0]));
            return;
        }
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(filepath);
                Workbook workbook = WorkbookFactory.create(inputStream)) {
            uploadFile(filepath, inputStream, workbook);
        }
    }

    /**
     * 清除已上传的文件，回到上传面板
     */
    protected void resetFile() {
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setVisible(Boolean.TRUE, "uploadpanel");
    }

    /**
     * 导入的值为空时用系统中的值补上
     */
    protected void fillInMapValue(Map<String, Object> map, String key, Object value) {
        if (checkMapValueNull(map, key)) {
            map.put(key, value);
        }
    }

    protected boolean checkMapValueNull(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null || StringUtils.isBlank(value.toString());
    }

    /**
     * 文件中有该列时校验其不能为空
     */
    protected void checkNull(Map<String, String> errMap, Map<String, Object> map, FileField field) {
        if (field != null && checkMapValueNull(map, field.getFieldCode())) {
            ExcelHelper.setErrorMessage((Row) map.get("row"), field, String.format(ResManager.loadKDString("%s不能为空",
                    "AbstractImportPlugin_2", "imc-bdm-common", new Object[0]), field.getFieldName()), errMap);
        }
    }

    protected void checkTaxNo(Map<String, String> errMap, Map<String, Object> map, FileField field) {
        checkTaxNo(errMap, map, field, false);
    }

    /**
     * 文件中有该列时校验税号不能为空且格式正确
     *
     * @param loose 宽松校验（可为身份证号等）
     */
    protected void checkTaxNo(Map<String, String> errMap, Map<String, Object> map, FileField field, boolean loose) {
        checkNull(errMap, map, field);
        if (field != null && !checkMapValueNull(map, field.getFieldCode())
                && !RegexUtil.isNsrsbh(map.get(field.getFieldCode()).toString(), loose)) {
            ExcelHelper.setErrorMessage((Row) map.get("row"), field, String.format(ResManager.loadKDString("%s格式不正确",
                    "AbstractImportPlugin_3", "imc-bdm-common", new Object[0]), field.getFieldName()), errMap);
        }
    }

    protected abstract void downloadTemplate();

    protected abstract void uploadFile(String filepath, InputStream inputStream, Workbook workbook) throws Exception;
}
