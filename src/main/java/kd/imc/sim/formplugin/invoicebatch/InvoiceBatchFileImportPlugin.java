/*
 * Turns an uploaded Excel sheet of invoice requests into pending sim_vatinvoice records, one per
 * bill number whose rows pass every check. The upload listener stores the file path in the model,
 * and the import button checks the batch number before calling importData. importData parses the
 * sheet, maps parse errors to bill numbers and passes the rows, grouped by bill, to
 * checkAndFillData, which converts, validates and builds one invoice object per valid bill.
 * importData then recomputes the header totals, saves, and either closes the dialog or shows the
 * annotated error report. The mode (blue, red or the all-electronic template) comes from the
 * form's custom parameters, and each method that needs it reads them again.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.google.common.collect.ImmutableSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.InvoiceBatchImportProcessVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Form plugin for the batch-import dialog: as the UploadListener on the upload control it receives
 * the file URL, and as click listener it handles template downloads, file reset and the import. It
 * keeps no per-import instance fields; file path, batch and issue type live in the form model, and
 * per-import lookups travel in an InvoiceBatchImportProcessVo built for each import.
 */
public class InvoiceBatchFileImportPlugin extends AbstractFormPlugin implements UploadListener, SimFormPluginConstellationUntrans {

    /**
     * 日志工具
     */
    private static final Log LOGGER = LogFactory.getLog(InvoiceBatchFileImportPlugin.class);

    /**
     * 正数模板下载按钮
     */
    private static final String BTN_DOWNLOAD_BLUE = "downtempblue";

    /**
     * 红票发票模板下载按钮
     */
    private static final String BTN_DOWNLOAD_RED = "downtempred";

    /**
     * 数电票模板下载按钮
     */
    private static final String BTN_DOWNLOAD_EINVOICE = "downtempeinvoice";

    /**
     * 上传控件
     */
    private static final String BTN_UPLOAD = "btn_upload";

    /**
     * 重新上传按钮
     */
    private static final String BTN_RESET_FILE = "btn_reset_file";

    /**
     * 导入按钮
     */
    private static final String EXCELUP_LOAD = "excelupload";

    /**
     * 模板文件目录
     */
    private static final String TEMPLATE_DIR = "excel_templates";

    /**
     * 模板Json名称
     */
    private static final String TEMPLATE_JSON_NAME = "InvoiceBatch.json";

    /**
     * 红票发票模板Json名称
     */
    private static final String TEMPLATE_RED_JSON_NAME = "InvoiceBatchRed.json";

    /**
     * 数电模板Json名称
     */
    private static final String TEMPLATE_AllE_JSON_NAME = "AllEInvoiceBatch.json";

    /**
     * 数电批量开票标识
     */
    private static final String IMPORT_ALL_EINVOICE = "import_all_einvoice";

    /**
     * 商品名称的限制长度
     */
    public static final int GOODSNAME_LENGTH = 92;

    /**
     * 商品单位的限制长度
     */
    public static final int UNIT_LENGTH = 22;

    /**
     * 商品规格的限制长度
     */
    public static final int SPECIFICATION_LENGTH = 40;

    /**
     * 明细行标识
     */
    private static final String DETAIL_STATE = "-1";
    
    /**
     * Accepted texts for the preferential-policy type column; TAX_PREMARKCheck requires the
     * imported value to equal one of them exactly when the row claims the policy, so extra spaces
     * or different wording fail.
     */
    private static final ImmutableSet<String> POLICY_CONTENTS;

    static {
        ImmutableSet.Builder<String> builder = new ImmutableSet.Builder<>();
        POLICY_CONTENTS = builder
                .add("出口免税和其它免税优惠政策", "不征增值税", "即征即退50%")
                .add("即征即退30%", "按5%简易征收减按1.5%计征", "稀土产品")
                .add("超税负12%即征即退", "不征税", "即征即退70%")
                .add("简易征收", "按3%简易征收", "即征即退100%")
                .add("免税")
                .add("50%先征后退", "先征后退", "按5%简易征收")
                .add("超税负8%即征即退", "100%先征后退", "超税负3%即征即退")
                .build();
    }
    
    /**
     * 初始化界面
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Custom parameters come from whoever opened this form; issuetype must be present, because
        // toString on a missing value throws NullPointerException, and getValidJsonName and
        // getTemplateName read it the same way. The value is copied into the model so the download
        // handler can read it later.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String issueType = customParams.get("issuetype").toString();
        this.getModel().setValue("issuetype", issueType);
        String importKey = (String) customParams.get("importKey");
        // The all-electronic import key takes precedence over the issue type: with it set, the
        // blue and red notes and download buttons are hidden whatever issuetype says; otherwise
        // the red issue type hides blue and all-electronic items, and any other issue type hides
        // red and all-electronic items.
        if (IMPORT_ALL_EINVOICE.equals(importKey)) {
            this.getView().setVisible(Boolean.FALSE, "attention", "attention2", BTN_DOWNLOAD_BLUE, "red_attention", BTN_DOWNLOAD_RED);
        }
        else if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            this.getView().setVisible(Boolean.FALSE, "attention", "attention2", "einvoice_attention", BTN_DOWNLOAD_BLUE, BTN_DOWNLOAD_EINVOICE);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, "red_attention", "einvoice_attention", BTN_DOWNLOAD_RED, BTN_DOWNLOAD_EINVOICE);
        }
        // The file panel stays hidden until upload shows it. The default batch set next is the
        // current time in yyyyMMddHHmmss form, 14 characters, which fits the 20-character limit
        // checked before import; the user may edit it.
        getView().setVisible(Boolean.FALSE, "filepanel");
        // 获取系统当前年、月、日、时、分、秒，并拼接作为批次
        this.getModel().setValue("batchbelong", DateUtils.format(new Date(), "yyyyMMddHHmmss"));
    }

    /**
     * 获取校验模板的Json名称
     */
    private String getValidJsonName() {
        // Picks the JSON column mapping that ExcelHelper uses to bind the title row to field
        // codes; the branching mirrors getTemplateName, so the two must change together or the
        // mapping and the mode markers disagree.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String importKey = (String) customParams.get("importKey");
        if (IMPORT_ALL_EINVOICE.equals(importKey)) {
            return TEMPLATE_AllE_JSON_NAME;
        }
        String issueType = customParams.get("issuetype").toString();
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            return TEMPLATE_RED_JSON_NAME;
        } else {
            return TEMPLATE_JSON_NAME;
        }
    }

    /**
     * 获取模板的名称
     */
    private String getTemplateName() {
        // The returned file names double as mode markers: click, getInvoiceBatchImportProcessVo,
        // getErrorRowSet and importData compare against these exact strings to choose the issue
        // type, whether operators are loaded and how failures are counted, so renaming one here
        // changes that behaviour too.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String importKey = (String) customParams.get("importKey");
        if (IMPORT_ALL_EINVOICE.equals(importKey)) {
            return "数电批量开票导入模板.xlsx";
        }
        String issueType = customParams.get("issuetype").toString();
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            return "批量开票导入模板-负数普通发票.xlsx";
        } else {
            return "批量开票导入模板.xlsx";
        }
    }

    /**
     * Runs while the form is set up, before any click or upload, so every button handled in click
     * must be listed here.
     */
    @Override
    public void registerListener(EventObject e) {
        // 给按钮绑定监听器
        this.addClickListeners(BTN_DOWNLOAD_BLUE, BTN_DOWNLOAD_RED, BTN_RESET_FILE, EXCELUP_LOAD, BTN_DOWNLOAD_EINVOICE);
        // The upload control is fetched as an Image; its upload events arrive in this plugin's
        // upload method.
        Image label = this.getControl(BTN_UPLOAD);
        label.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL is used; an empty array leaves panels and model unchanged. On success
        // the file panel replaces the upload panel, and filepath becomes the input read by
        // importData and deleted by the reset button.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            IDataModel model = this.getModel();
            view.setVisible(Boolean.TRUE, "filepanel");
            view.setVisible(Boolean.FALSE, "uploadpanel");
            // 写入界面
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue("filepath", url);
        }
    }

    /**
     * 监听点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Dispatch is by control key; reset and import compare case-insensitively, while downloads
        // are matched by the 'downtemp' prefix that all three download buttons share.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_RESET_FILE.equalsIgnoreCase(key)) {
            // 重新上传文件
            // 删除文件，并且把界面上置成 上传面板
            String filepath = (String) this.getModel().getValue("filepath");
            // The stored file is deleted before the fields are cleared, while the path is still
            // known; afterwards the upload panel is shown again for a new file.
            FileUploadUtils.delete(filepath);
            this.getModel().setValue("filename", "");
            this.getModel().setValue("filepath", "");
            this.getView().setVisible(Boolean.FALSE, "filepanel");
            this.getView().setVisible(Boolean.TRUE, "uploadpanel");
        } else if (EXCELUP_LOAD.equalsIgnoreCase(key)) {
            // batchbelong is read as the user left it; a null model value would throw here on
            // toString.
            String batchbelong = getModel().getValue("batchbelong").toString();
            // The import issue type is derived from the template name, not from the model: only
            // the red template yields the red code, so an all-electronic import counts as blue
            // even when the form was opened with the red issue type.
            String issuetype = "批量开票导入模板-负数普通发票.xlsx".equalsIgnoreCase(getTemplateName()) ? IssueType.RED_INVOICE.getTypeCode() : IssueType.BLUE_INVOICE.getTypeCode();
            batcheBelongCheck(batchbelong, issuetype);
        } else if (key.startsWith("downtemp")) {
            String issuetype = getModel().getValue("issuetype").toString();
            // Unlike the import path, downloads use the model's issue type: the blue code picks
            // the blue template, any other value the red one, and the all-electronic key overrides
            // both.
            String templateName = IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype) ? "批量开票导入模板.xlsx" : "批量开票导入模板-负数普通发票.xlsx";
            if (IMPORT_ALL_EINVOICE.equals(this.getView().getFormShowParameter().getCustomParam("importKey"))) {
                templateName = "数电批量开票导入模板.xlsx";
            }
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, templateName);
        }
    }

    /**
     * Gate before importData: a batch that is empty, longer than 20 characters, or already carried
     * by a sim_vatinvoice record stops the import with a three-second tip, and the file is not
     * read.
     */
    private void batcheBelongCheck(String batchbelong, String issuetype) {
        if (batchbelong.equalsIgnoreCase("") || batchbelong.length() > 20) {
            this.getView().showTipNotification(ResManager.loadKDString("开票批次不能为空且长度不能超过20个字符", "InvoiceBatchFileImportPlugin_100", "imc-sim-formplugin"), 3000);
        } else {
            QFilter filter = new QFilter("batchbelong", "=", batchbelong);
            // The filter holds only the batch value, so a single existing invoice with this batch
            // is enough to block the import.
            DynamicObject dObject = QueryServiceHelper.queryOne("sim_vatinvoice", "batchbelong", new QFilter[]{filter});
            if (dObject != null) {
                this.getView().showTipNotification(ResManager.loadKDString("开票批次已存在，请修改本次的开票批次", "InvoiceBatchFileImportPlugin_101", "imc-sim-formplugin"), 3000);
            } else {
                importData(batchbelong, issuetype);
            }
        }
    }

    /**
     * 导入数据
     */
    private void importData(String batchbelong, String issuetype) {
        // 获取上传的文件
        String filepath = (String) this.getModel().getValue("filepath");
        // A blank path means nothing was uploaded yet or the reset button cleared it.
        if (StringUtils.isBlank(filepath)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "InvoiceBatchFileImportPlugin_102", "imc-sim-formplugin"));
            return;
        }
        // 读取上传的文件内容
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The attachment stream is handed to WorkbookFactory; the try-with-resources closes the
        // workbook on every exit, including the early returns below.
        InputStream inputStream = service.getInputStream(filepath);
        // 读取Excel文件
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            StringBuilder strMsg = new StringBuilder();
            // Builds the error-report name from the stored path: for a path ending in
            // 'dir/list.xlsx' the base is 'list' and the suffix '.xlsx', and the report name is
            // base, localized error suffix, extension. A path with no dot makes substring throw,
            // which the catch below turns into a KDBizException.
            String fileName = filepath.substring(filepath.lastIndexOf('/') + 1, filepath.lastIndexOf('.'));
            String suffix = filepath.substring(filepath.lastIndexOf('.'));
            strMsg.append(fileName).append(ResManager.loadKDString("-错误信息", "InvoiceBatchFileImportPlugin_103", "imc-sim-formplugin")).append(suffix);
            // Only .xlsx and .xls pass, compared case-insensitively; note the workbook has already
            // been created from the stream by this point.
            if (!suffix.equalsIgnoreCase(".xlsx") && !suffix.equalsIgnoreCase(".xls")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请上传导入数据模板的Excel文件", "InvoiceBatchFileImportPlugin_106", "imc-sim-formplugin"));
                return;
            }
            // getLastRowNum is the zero-based index of the last row, so the limit allows index
            // 5000, that is up to 5001 physical rows including the two header rows.
            if (workbook.getSheetAt(0).getLastRowNum() > 5000) {
                this.getView().showTipNotification(ResManager.loadKDString("excel数据最大不超过5000行", "InvoiceBatchFileImportPlugin_104", "imc-sim-formplugin"));
                return;
            }
            // 标题行为第二行
            Row titleRow = workbook.getSheetAt(0).getRow(1);
            // excel文件导入的参数
            InvoiceBatchImportProcessVo process = getInvoiceBatchImportProcessVo();
            // Json文件的文件名
            String validJsonName = getValidJsonName();
            // Maps each cell of the title row, the second sheet row at index 1, to a field
            // definition from the template JSON.
            List<FileField> fileFields = ExcelHelper.getFileFields(titleRow, ExcelHelper.readTemplate(TEMPLATE_DIR, validJsonName));
            // Fewer mapped fields than title cells means the sheet has columns the JSON does not
            // know, reported as an outdated template. getLastCellNum is one past the last cell
            // index, so a title row filling columns A to T gives 20.
            if (fileFields.size() < titleRow.getLastCellNum()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前模板不是最新模板，请下载最新模板后再做导入", "InvoiceBatchFileImportPlugin_105", "imc-sim-formplugin"));
                return;
            }
            // Keyed by field code for setErrorMessage; if two title columns map to the same code,
            // the first definition is kept.
            Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, field -> field, (oldValue, newValue) -> oldValue));
            // 获取单据集合
            Map<String, String> errMap = new HashMap<>();
            // Parses data from row index 2 onward into bills keyed by bill number, one map per
            // sheet row, and collects parse errors in errMap. getErrorRowSet then turns those
            // errors into the bill numbers they belong to, for the all-electronic template only.
            Map<String, LinkedList<Map<String, Object>>> mapList = InvoiceBatchFileImportUtil.doParse(workbook, fileFields, 2, errMap, "bill");
            // 根据模板的错误数据，获取出记录行所属 《单据编码》 集合
            HashSet<String> errorRowSet = getErrorRowSet(workbook, errMap, process);
            // 获取模板的总条数
            int baseSuccessSize = 0;
            // Counts the rows that survived parsing across all bills.
            for (Map.Entry<String, LinkedList<Map<String, Object>>> entry : mapList.entrySet()) {
                baseSuccessSize += entry.getValue().size();
            }
            // totalRow adds the number of distinct bill numbers with parse errors to the parsed
            // row count; it feeds only the all-electronic failure count below.
            int totalRow = errorRowSet.size() + baseSuccessSize;
            // Must be set before checkAndFillData, which rejects every row whose bill number is in
            // this set.
            process.setErrorBillNoMap(errorRowSet);
            List<DynamicObject> objs = new ArrayList<>();
            if (mapList.size() > 0) {
                // Returns only bills that passed every check, each as a sim_vatinvoice object with
                // items; the loop then recomputes header totals from those items instead of
                // trusting sheet totals.
                objs = checkAndFillData(workbook, mapList, fieldMap, errMap, batchbelong, process);
                RequestContext context = RequestContext.get();
                for (DynamicObject dObject : objs) {
                    DynamicObjectCollection batchItems = dObject.getDynamicObjectCollection("items");
                    // 只有存在明细行时，才计算汇总值
                    if (!batchItems.isEmpty()) {
                        BigDecimal totalTax = BigDecimal.ZERO;
                        BigDecimal totalPrice = BigDecimal.ZERO;
                        // taxFlag turns false when the header hsbz is '0'; since every item shares
                        // the header value, the flag just mirrors it and is written back as '0' or
                        // '1' at the end.
                        Boolean taxFlag = Boolean.TRUE;
                        BigDecimal deduction = dObject.getBigDecimal("deduction");
                        String hsbz = dObject.getString("hsbz");
                        // Ends as the last non-blank item rate and stays null when every item rate
                        // is blank; it is used only for the deduction recalculation.
                        BigDecimal taxRate = null;
                        for (DynamicObject dDetail : batchItems) {
                            // 不含税时，抬头标记为不含税
                            if (hsbz.equals("0")) {
                                taxFlag = Boolean.FALSE;
                            }
                            String taxRateStr = dDetail.getString("taxrate");
                            if (StringUtils.isNotBlank(taxRateStr)) {
                                taxRate = new BigDecimal(taxRateStr);
                            }
                            BigDecimal detailTax = dDetail.getBigDecimal("tax");
                            // With hsbz '1' the stored taxamount is tax-inclusive and the net
                            // amount is rederived, e.g. taxamount 113.00 and tax 13.00 give amount
                            // 100.00; with '0' the net amount is kept and taxamount becomes amount
                            // plus tax. Any other hsbz adds nothing to totalPrice but still adds
                            // the tax.
                            if ("1".equals(hsbz)) {
                                BigDecimal hsAmount = dDetail.getBigDecimal("taxamount");
                                BigDecimal bhsAmount = hsAmount.subtract(detailTax);
                                dDetail.set("amount", bhsAmount);
                                totalPrice = totalPrice.add(bhsAmount);
                            } else if ("0".equals(hsbz)) {
                                BigDecimal bhsAmount = dDetail.getBigDecimal("amount");
                                BigDecimal hsAmount = bhsAmount.add(detailTax);
                                dDetail.set("taxamount", hsAmount);
                                totalPrice = totalPrice.add(bhsAmount);
                            }
                            totalTax = totalTax.add(detailTax);
                            dDetail.set("tax", detailTax);

                            // Called once the item's amount, taxamount and tax are final.
                            ZeroTaxMarkUtil.handlerZeroTaxMark(dDetail);
                        }
                        dObject.set("issuestatus", IssueStatusEnum.none.getCode());
                        // Net total plus item taxes, e.g. 100.00 + 13.00 = 113.00; it is taken
                        // before totalTax may be replaced, so the header total keeps the
                        // item-based tax.
                        BigDecimal totalAmountAndTax = totalTax.add(totalPrice);
                        // 含有抵扣差额的发票，需重新计算总税额
                        if (deduction.compareTo(BigDecimal.ZERO) != 0) {
                            // With a nonzero deduction the tax is recomputed for the whole bill:
                            // the base is the tax-inclusive total when hsbz is '1' and the net
                            // total otherwise, using the last item rate and two decimals.
                            totalTax = TaxCalcUtil.calTax("1".equals(hsbz) ? totalAmountAndTax : totalPrice, deduction, taxRate, "1".equals(hsbz), Boolean.FALSE, 2);
                        }
                        // These header values overwrite whatever the first row map carried: buyer
                        // type, net total, tax total, gross total and issuing operator.
                        dObject.set("buyertype", "1");
                        dObject.set("invoiceamount", totalPrice);
                        dObject.set("totaltax", totalTax);
                        dObject.set("totalamount", totalAmountAndTax);
                        // The operator is the current user id parsed as a long; a non-numeric id
                        // would throw and abort the import through the catch below.
                        dObject.set("invoicingoperator", Long.parseLong(context.getUserId()));
                        if (!taxFlag) {
                            dObject.set("hsbz", "0");
                        } else {
                            dObject.set("hsbz", "1");
                        }
                    }
                }
                // 信息保存数据库
                saveInvoiceBatchInfo(objs);
            }
            // 明细记录数
            int successNum = 0;
            // successNum counts saved item rows, not bills, so it can be compared with sheet rows.
            if (!objs.isEmpty()) {
                for (DynamicObject numObject : objs) {
                    DynamicObjectCollection numCollection = numObject.getDynamicObjectCollection("items");
                    successNum += numCollection.size();
                }
            }
            int failRowNum;
            // For the all-electronic template failures are totalRow minus saved items; for the
            // others the data-row count is taken from the sheet itself.
            if ("数电批量开票导入模板.xlsx".equals(process.getTemplateName())) {
                failRowNum = totalRow - successNum;
            }
            else {
                // Data starts at row index 2, so the data-row count is getLastRowNum minus 1: a
                // last index of 11 means rows 2 to 11, ten rows, and with 7 items saved 3 failures
                // are reported.
                failRowNum = workbook.getSheetAt(0).getLastRowNum() - 1 - successNum;
            }
            if (failRowNum > 0) {
                // Any failure shows the result with the workbook annotated from errMap; the valid
                // bills were already saved above, so a partial import is committed before the
                // report appears.
                InvoiceBatchFileImportUtil.showBatchFileImportResult(workbook, strMsg.toString(), this.getView(), successNum, failRowNum, errMap);
            } else {
                // With no failures the parent form receives 'success' and this dialog closes.
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
        } catch (Exception e) {
            // Any exception in parsing, lookups or saving is logged and rethrown as a
            // KDBizException carrying only its message.
            LOGGER.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取模板中 批次编码错误的信息
     *
     * @param workbook 读取Excel文件
     * @param errMap   错误信息Map
     * @param process  导入参数
     * @return 出错行所属的单据编号集合
     */
    private HashSet<String> getErrorRowSet(Workbook workbook, Map<String, String> errMap, InvoiceBatchImportProcessVo process) {
        // 定义返回值
        HashSet<String> errorBillNoSet = new HashSet<>();
        // 模板不是数电模板，直接返回空集合
        if (!"数电批量开票导入模板.xlsx".equals(process.getTemplateName())) {
            // Other templates get an empty set, so only the all-electronic import rejects whole
            // bills for parse errors here.
            return errorBillNoSet;
        }
        try {
            // 一、抽出错误信息中的行号
            HashSet<Integer> errRowSet = new HashSet<>();
            // Each errMap key is scanned character by character; only the digits between the two
            // marker characters are kept, and leading zeros are dropped because digits are
            // appended only after the first non-zero one.
            for (Map.Entry<String, String> entry : errMap.entrySet()) {
                String key = entry.getKey();
                boolean isNormal = false;
                StringBuilder rowNumStr = new StringBuilder();
                for (int i =0; i< key.length(); i++) {
                    char c = key.charAt(i);
                    // key值中存在 第、行两个汉字，需要去除，只获取 第 与 行 之间的数字即可
                    if ('第' == c) {
                        continue;
                    }
                    if ('行' == c) {
                        break;
                    }
                    // Trace: a key made of the first marker, '0', '1', '2' and the second marker
                    // skips the marker, skips the leading zero, appends 1 and 2 and stops at the
                    // second marker, giving '12'.
                    if (c != '0') {
                        isNormal = true;
                    }
                    if (isNormal) {
                        rowNumStr = rowNumStr.append(c);
                    }
                }
                try {
                    // An empty or non-numeric result throws and the key is skipped; the number is
                    // one-based, so 12 becomes zero-based row index 11.
                    int rowIntValue = Integer.parseInt(rowNumStr.toString());
                    errRowSet.add(rowIntValue -1);
                }
                catch (Exception e) {
                    // 行号无法解析时跳过
                }
            }
            // 二、将获取到的行号，从workBook对象中获取《单据编号》这个字段
            Sheet sheet = workbook.getSheetAt(0);
            // 《单据编码》是模板的第一列
            Integer first = 0;
            // Missing rows are skipped; for the rest the bill number is read from column index 0,
            // and repeated bill numbers collapse because the result is a set.
            for (Integer errorIndex : errRowSet) {
                Row row = sheet.getRow(errorIndex);
                if (row == null) {
                    continue;
                }
                Cell billnumber = row.getCell(first);
                String billnumberNo = ExcelHelper.getStringValueFromCell(billnumber);
                errorBillNoSet.add(billnumberNo);
            }
        }
        catch (Exception e) {
            // Errors while mapping rows to bills are only logged, and the partly filled set is
            // still returned.
            LOGGER.error(e.getMessage(), e);
        }
        return errorBillNoSet;
    }

    /**
     * 获取模板的对应的导入参数对象
     */
    private InvoiceBatchImportProcessVo getInvoiceBatchImportProcessVo() {
        // 模板信息
        String templateName = getTemplateName();
        // excel文件导入的参数
        InvoiceBatchImportProcessVo process = new InvoiceBatchImportProcessVo();
        // The template name stored here is what importData and getErrorRowSet test later.
        process.setTemplateName(templateName);
        // Operators are loaded only for the all-electronic template, keyed by number for
        // checkOperator; if two records share a number, the later one in the load result wins.
        if ("数电批量开票导入模板.xlsx".equals(templateName)) {
            QFilter baseDataFilter = ImcBaseDataHelper.getOperatorFilter(RequestContext.get().getOrgId());
            // The filter is built from the current organization; only id and number are loaded.
            DynamicObject[] operators = BusinessDataServiceHelper.load("bdm_operator_info", "id,number", baseDataFilter.toArray());
            HashMap<String, DynamicObject> opertorMap = new HashMap<>();
            for (DynamicObject operator : operators) {
                opertorMap.put(operator.getString("number"), operator);
            }
            process.setOperatorMap(opertorMap);
        }
        // Same rule as the import button: only the red template name yields the red code.
        String issueType = "批量开票导入模板-负数普通发票.xlsx".equalsIgnoreCase(templateName) ? IssueType.RED_INVOICE.getTypeCode() : IssueType.BLUE_INVOICE.getTypeCode();
        process.setIssueType(issueType);
        return process;
    }

    /**
     * 信息保存数据库
     *
     * @param dynamicObjectList 待保存的业务对象集合
     */
    private void saveInvoiceBatchInfo(List<DynamicObject> dynamicObjectList) {
        // 信息保存数据库
        SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * 校验数据
     */
    private List<DynamicObject> checkAndFillData(Workbook workbook, Map<String, LinkedList<Map<String, Object>>> mapList, Map<String, FileField> fieldMap, Map<String, String> errMap, String batchbelong, InvoiceBatchImportProcessVo process) {
        // 销方信息
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg();
        // 开票类型
        String issuetype = process.getIssueType();
        // 储存待返回集合内容
        List<DynamicObject> dynamicObjectList = new ArrayList<>(mapList.size());
        // 校验卷烟企业
        boolean isTobacco = TaxUtils.isTobaccoEnterprise(Long.valueOf(RequestContext.get().getOrgId()));
        // 获取发票商品税编
        Map<String, Map<String, String>> taxNumberMap = InvoiceBatchFileImportUtil.queryTaxNumber();
        // 当前时间
        Date today = new Date();
        // Per-import lookups are fetched once here and reused for every bill.
        Boolean msgSendFlag = MsgSendAuthHelper.msgSendAuthByCurrentOrgId();
        // 开票配置的字段超长处理方式：拆分或提示
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(RequestContext.get().getOrgId());
        // isSplit and isHint come from the organization's issue setting; when it matches neither,
        // over-long names, units and specifications are left as they are and raise no error.
        boolean isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"));
        boolean isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"));
        // Status written to every created bill's issuebillstatus.
        String invoiceWaitStatus = BillHelper.getBillStatusByTableName("sim_invoice_wait", "1");
        // 数据有效性校验，只保留校验通过的单据
        for (Map.Entry<String, LinkedList<Map<String, Object>>> linkeMaps : mapList.entrySet()) {
            // Each entry is one bill keyed by bill number, rows in sheet order. taxKinds is read
            // from the first row before the row loop, so it holds the raw sheet text rather than
            // '0' or '1', because dealExcelChoose converts hsbz only inside the loop. addMoney
            // starts at -1 as a not-yet-summed marker that priceAndQuantityCheck turns into zero.
            QFilter billFilter = new QFilter("billno", "=", linkeMaps.getKey());
            // Duplicate bill numbers are checked against the current organization, once per bill.
            QFilter orgFilter = new QFilter("orgid", "=", RequestContext.get().getOrgId());
            // 该组织下单据编号是否已存在
            boolean exists = QueryServiceHelper.exists("sim_vatinvoice", billFilter.and(orgFilter).toArray());
            // 明细信息
            LinkedList<Map<String, Object>> linkedMap = linkeMaps.getValue();
            // 记录导入明细的序号
            int seq = 0;
            // 记录校验标志
            Boolean addFlag = Boolean.TRUE;
            // 明细的总金额
            BigDecimal addMoney = new BigDecimal("-1");
            // 明细的总税额
            BigDecimal taxMoney = BigDecimal.ZERO;
            // 明细计算出的总税额
            BigDecimal countAmout = BigDecimal.ZERO;
            // 判断含税、不含税方式：一张单据只能是同一种方式
            String taxKinds = linkedMap.getFirst().get("hsbz").toString();
            // 保存上一条的税率，判断是否和下一条相同
            String lastTaxRate = linkedMap.getFirst().get("taxrate").toString();
            // 判断是否卷烟商品：一张单据不能同时有卷烟和非卷烟
            HashSet<String> isTobaccoSet = new HashSet<>(2);
            // tobaccoFlag：是否有卷烟明细
            // switchFlag：开票标志
            Boolean tobaccoFlag = Boolean.FALSE, switchFlag = Boolean.TRUE;
            int farmTaxRateCodeNum = 0, totalTaxRateCodeNum = 0;
            // 按照明细集合循环
            for (Map<String, Object> map : linkedMap) {
                // 设置开票类型
                map.put("issuetype", issuetype);
                // 数电票的特殊票种转换为代码
                setSpecialType(map);
                // 根据Excel导入的信息，匹配内部默认识别的信息
                dealExcelChoose(map);
                // rowIndex is the zero-based sheet index stored by the parser; the row it locates
                // is where setErrorMessage marks this row's errors. The goods lookup that follows
                // runs first, but its result is tested only after the operator, duplicate-bill and
                // invoice-type checks, so those errors are still recorded for rows whose goods do
                // not match.
                Integer rowIndex = Integer.parseInt(map.get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                // 根据商品名称匹配税编
                Map<String, String> goodsInfo = checkBillNumber(map, taxNumberMap);
                // 上一行校验不通过时，关闭开票标志
                if (!addFlag) {
                    // switchFlag latches the previous row's failure for the whole bill, because
                    // checkOperator, called next, reassigns addFlag and would otherwise erase it;
                    // a blank operator number passes, a known one stores the operator id in the
                    // row map.
                    switchFlag = false;
                }
                // 校验 经办人是否存在，如果存在，将ID保存到map中
                addFlag = checkOperator(map, process, row, rowIndex, errMap, fieldMap);
                // 单据编号已存在校验
                if (exists) {
                    // Every row of an existing bill gets this error, so the report marks all of
                    // its rows.
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("该组织下此单据编号已存在", "InvoiceBatchFileImportPlugin_107", "imc-sim-formplugin"), "billno");
                    addFlag = Boolean.FALSE;
                }
                // 模板解析时出错的单据编号，不做导入
                if (process.getErrorBillNoMap().contains(map.get("billno"))) {
                    // For the all-electronic template a bill with any parse error is rejected as a
                    // whole, even for rows that parsed cleanly.
                    addFlag = Boolean.FALSE;
                }
                // 发票类型
                String invoiceType = (String) map.get("invoicetype");
                // 获取税率
                Object taxRate = map.get("taxrate");
                // 专票或数电专票，做特定校验
                addFlag = checkAllEInvoice(fieldMap, errMap, addFlag, map, rowIndex, row, taxRate, invoiceType);
                // 没有找到匹配的商品
                if ("-1".equals(goodsInfo.get("success"))) {
                    // continue skips the remaining checks and the amount and tax sums for this
                    // row; the bill is still rejected, because the next row latches switchFlag or,
                    // for the last row, addFlag stays false at the final check.
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("项目名称不正确，未找到匹配项", "InvoiceBatchFileImportPlugin_108", "imc-sim-formplugin"), "goodsname");
                    addFlag = Boolean.FALSE;
                    continue;
                }
                // 商品编码与商品名称需要一致
                if (StringUtils.isNotBlank(map.get("goodscode"))) {
                    // A code given in the sheet must equal the matched goods code; a blank code is
                    // filled from the match.
                    if (goodsInfo.get("goodscode").equals(map.get("goodscode"))) {
                        map.put("goodscode", goodsInfo.get("goodscode"));
                    } else {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("项目名称和税收合并编码不匹配", "InvoiceBatchFileImportPlugin_109", "imc-sim-formplugin"), "goodscode");
                        addFlag = Boolean.FALSE;
                    }
                } else {
                    map.put("goodscode", goodsInfo.get("goodscode"));
                }
                // 通过商品编码 查找对应的税收分类编码获取简码
                DynamicObject goodsSimple = TaxClassCodeCheckHelper.geTaxCode(goodsInfo.get("goodscode"));
                // The tax-class record supplies a short name, wrapped in asterisks and prefixed to
                // the goods name: short name 'Pen' and goods name 'Blue pen' give '*Pen*Blue pen'.
                // The prefix counts toward the 100-character limit checked next.
                if (goodsSimple != null) {
                    // 写回简码
                    String simpleName = '*' + goodsSimple.getString("simplename") + '*';
                    map.put("simplegoodsname", simpleName);
                    map.put("goodsname", simpleName + map.get("goodsname"));
                } else {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("未找到税收分类编码对应的商品简码", "InvoiceBatchFileImportPlugin_110", "imc-sim-formplugin"), "goodscode");
                    addFlag = Boolean.FALSE;
                }
                // 校验商品名称
                String goodsName = (String) map.get("goodsname");
                // The name limit counts Java characters, while unit and specification below use
                // GBKUtils lengths; a 105-character name is cut to 100 when splitting and rejected
                // when hinting.
                if (StringUtils.isBlank(goodsName)) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("商品名称不能为空", "InvoiceBatchFileImportPlugin_111", "imc-sim-formplugin"), "goodsname");
                } else if (goodsName.length() > 100 && isSplit) {
                    map.put("goodsname", StringUtils.substring(goodsName, 0, 100));
                } else if (goodsName.length() > 100 && isHint) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg(), "goodsname");
                }
                // 校验商品单位
                String unit = (String) map.get("unit");
                if (StringUtils.isNotBlank(unit)) {
                    // Unit and specification are measured with GBKUtils.getGBKLength against 22
                    // and 40; with splitting they are cut by cutGBKString, with hinting the row
                    // fails.
                    if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isSplit) {
                        map.put("unit", GBKUtils.cutGBKString(unit, UNIT_LENGTH));
                    } else if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isHint) {
                        addFlag = Boolean.FALSE;
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), "unit");
                    }
                }
                // 校验商品规格型号
                String specification = (String) map.get("specification");
                if (StringUtils.isNotBlank(specification)) {
                    if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isSplit) {
                        map.put("specification", GBKUtils.cutGBKString(specification, SPECIFICATION_LENGTH));
                    } else if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isHint) {
                        addFlag = Boolean.FALSE;
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), "specification");
                    }
                }
                // 根据合并编码判断是否卷烟商品
                boolean isTobaccoDetail = TaxUtils.isTobaccoGoods(map.get("goodscode").toString());
                // The set collects 'true' and/or 'false' per goods code; a size of 2 means the
                // bill mixes tobacco and non-tobacco rows, reported on the row where the mix first
                // appears and on every later row.
                isTobaccoSet.add(Boolean.toString(isTobaccoDetail));
                
                // 判断是否为折扣行：0普通商品行，1折扣行，2被折扣行
                if (map.get("rowtype").toString().equals("1")) {
                    // 处理折扣行
                    Map<String, Object> parseMap = parseDiscountRow(map, addMoney );
                    // Discount rows skip price, buyer, policy and base-field checks;
                    // parseDiscountRow sets the negative amount, zeroes quantity and price, and
                    // its running total replaces addMoney.
                    map = (Map<String, Object>) parseMap.get("result");
                    addMoney = new BigDecimal(parseMap.get("addMoney").toString());
                } else {
                    // 卷烟明细校验
                    if (isTobaccoDetail) {
                        // tobaccoFlag is read after the loop to refuse tobacco bills with more
                        // than 8 rows.
                        tobaccoFlag = Boolean.TRUE;
                        // 卷烟企业开卷烟票
                        if (isTobacco) {
                            // 设置成卷烟发票
                            map.put("specialtype", "11");
                            // A tobacco row marked as discounted in the sheet needs a unit; rows
                            // that become discounted only through the sequence pass after the loop
                            // are not checked here.
                            if (map.get("rowtype").toString().equals("2") && StringUtils.isBlank(map.get("unit"))) {
                                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("卷烟商品的被折扣行的'单位'不允许为空", "InvoiceBatchFileImportPlugin_112", "imc-sim-formplugin"), "unit");
                                addFlag = Boolean.FALSE;
                            }
                            // 非卷烟企业开卷烟票
                        } else {
                            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("非卷烟企业，不允许导入卷烟明细发票", "InvoiceBatchFileImportPlugin_113", "imc-sim-formplugin"), "saleraddr");
                            addFlag = Boolean.FALSE;
                        }
                    }
                    // 购方类型
                    boolean isCompany = "0".equals(map.get("buyerproperty"));
                    // 当购方类型是企业时，根据名称获取购方信息
                    if (isCompany) {
                        // dealExcelChoose coded enterprise buyers as '0'; for them blank buyer
                        // fields are filled from the invoice-title record with the same name.
                        checkBuyerName(map);
                    }
                    // 优惠政策校验
                    addFlag = TAX_PREMARKCheck(map, row, errMap, addFlag, rowIndex, fieldMap);
                    // 价格与数量校验,合计明细总金额
                    Map<String, Object> priceMap = priceAndQuantityCheck(map, row, errMap, addFlag, rowIndex, fieldMap, addMoney);
                    // priceAndQuantityCheck receives the current flag and returns it, possibly
                    // false, with the updated running total.
                    addFlag = (Boolean) priceMap.get("addFlag");
                    addMoney = new BigDecimal(priceMap.get("addMoney").toString());
                    // 单位、规格型号为空时，取商品档案中的值
                    map.put("unit", StringUtils.isBlank(map.get("unit")) ? goodsInfo.get("unit") : map.get("unit"));
                    // Unit and specification fall back to the matched goods info only after the
                    // price check; when that info has no unit or specification, as with a match
                    // through the tax classification alone, the value stays empty.
                    map.put("specification", StringUtils.isBlank(map.get("specification")) ? goodsInfo.get("specification") : map.get("specification"));
                    // 基础字段校验
                    addFlag = baseFieldCheck(map, row, errMap, addFlag, rowIndex, fieldMap, msgSendFlag);
                    // 判断税率是否一致
                    lastTaxRate = StringUtils.isBlank(lastTaxRate) ? map.get("taxrate").toString() : !StringUtils.equals(lastTaxRate, map.get("taxrate").toString()) ? map.get("taxrate").toString() : lastTaxRate;
                }
                // 卷烟企业开卷烟票，明细只能有卷烟明细，不能有卷烟和非卷烟
                if (isTobaccoSet.size() > 1) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("卷烟企业开卷烟票，明细只能有卷烟明细，不能有卷烟和非卷烟", "InvoiceBatchFileImportPlugin_114", "imc-sim-formplugin"), "goodsname");
                    addFlag = Boolean.FALSE;
                }
                // 自产农产品业务校验
                addFlag = checkFarmSaleItems(map, row, errMap, addFlag, rowIndex, fieldMap);
                
                // The organization id and the rate fallback are set before the tax check, which
                // reads taxrate; a blank sheet rate takes the matched goods rate.
                map.put("orgid", RequestContext.get().getOrgId());
                // 校验税率
                map.put("taxrate", StringUtils.isBlank(map.get("taxrate")) ? goodsInfo.get("taxrate") : map.get("taxrate"));
                // 校验税额
                Map<String, Object> taxMap = taxNumberCountAndCheck(map, row, errMap, addFlag, rowIndex, fieldMap, taxKinds);
                // The tax check may fill tax with the computed value, so the row map is taken back
                // from its result.
                map = (Map<String, Object>) taxMap.get("result");
                addFlag = (Boolean) taxMap.get("addFlag");
                // 校验不通过时，开票标识设置为false
                if (!addFlag) {
                    // Latches this row's failure for the bill, covering the last row, which has no
                    // following iteration.
                    switchFlag = false;
                }
                // 累计明细税额与计算出的税额，用于汇总误差校验
                if (addFlag && switchFlag) {
                    // countAmout is returned only when the sheet's tax was blank and computed, so
                    // the two sums for the 1.27 check cover just those rows, and only while the
                    // bill is still clean.
                    if (StringUtils.isNotBlank(taxMap.get("countAmout"))) {
                        taxMoney = taxMoney.add(new BigDecimal(map.get("tax").toString()));
                        countAmout = countAmout.add(new BigDecimal(taxMap.get("countAmout").toString()));
                    }
                }
            }
            // 给当前单据编号的明细设置序号
            for (int i = 0; i < linkedMap.size(); i++) {
                // Rows are numbered 0, 1, 2 in sheet order.
                Map<String, Object> map = linkedMap.get(i);
                map.put("seq", seq++);
                if ("1".equals(map.get("rowtype"))) {
                    // A discount row turns the row before it into a discounted row, type '2'; this
                    // runs after all checks, so those checks saw only the row type from the sheet.
                    Map<String, Object> lastRow = linkedMap.get(i - 1);
                    lastRow.put("rowtype", "2");
                }
            }
            // 校验明细合计金额，防止明细金额全是0的情况
            if (IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype) && addMoney.compareTo(BigDecimal.ZERO) == 0) {
                // A blue bill whose summed amount is exactly zero is rejected, e.g. a row of 50.00
                // with a discount row of -50.00.
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("该单据编号的明细汇总金额为0，不做导入", "InvoiceBatchFileImportPlugin_115", "imc-sim-formplugin"), "amount");
                addFlag = Boolean.FALSE;
            } else if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype) && addMoney.compareTo(BigDecimal.ZERO) >= 0) {
                // A red bill must sum below zero; a total of 0 or more, such as rows -30.00 and
                // 30.00, is rejected.
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("该负数单据明细汇总金额为大于等于0，不做导入", "InvoiceBatchFileImportPlugin_116", "imc-sim-formplugin"), "amount");
                addFlag = Boolean.FALSE;
            }
            // 税额汇总误差不能大于1.27
            if (taxMoney.subtract(countAmout).abs().compareTo(BigDecimal.valueOf(1.27)) > 0) {
                // Compares the summed sheet tax with the summed computed tax; a gap above 1.27
                // rejects the bill and is marked on its first row.
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("该单据编号的'税额'汇总误差大于1.27", "InvoiceBatchFileImportPlugin_117", "imc-sim-formplugin"), "tax");
                addFlag = Boolean.FALSE;
            }
            // 根据单据编号集合的第一条去判断
            Boolean redFlag = null;
            try {
                // Red checks use the first row for the original-invoice data and the running
                // totals addMoney and taxMoney; a MsgException becomes an error on the first row
                // instead of aborting the import.
                redFlag = dealOriginalByRed(issuetype, linkedMap.get(0), addMoney, taxMoney, saleInfo.getSaleTaxNo());
            }
            catch (MsgException e) {
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getErrorMsg(), "billno");
                addFlag = Boolean.FALSE;
            }
            if (null != redFlag && !redFlag) {
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("该单据总金额大于对应蓝票可红冲金额", "InvoiceBatchFileImportPlugin_118", "imc-sim-formplugin"), "billno");
                addFlag = Boolean.FALSE;
            }
            // 明细超过8行时设置清单标志
            if (linkedMap.size() > 8) {
                // With more than 8 rows, tobacco and red bills are rejected while other bills get
                // inventorymark 1 on the first row, which becomes the header; 8 rows or fewer give
                // 0. A 9-row blue non-tobacco bill is therefore saved with the list mark.
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                // 卷烟单据不能超过8行明细处理
                if (tobaccoFlag) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("卷烟单据不能超过8行明细", "InvoiceBatchFileImportPlugin_119", "imc-sim-formplugin"), "billno");
                    addFlag = Boolean.FALSE;
                } else if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype)) {
                    linkedMap.getFirst().put("inventorymark", 0);
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("负数单据不能超过8行明细", "InvoiceBatchFileImportPlugin_120", "imc-sim-formplugin"), "billno");
                    addFlag = Boolean.FALSE;
                } else {
                    linkedMap.getFirst().put("inventorymark", 1);
                }
            } else {
                linkedMap.getFirst().put("inventorymark", 0);
            }

            // 校验通过后生成开票对象
            if (addFlag && switchFlag) {
                // 新建开票动态业务对象
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                // 给抬头赋值
                DynamicObjectUtil.map2DynamicObject(linkedMap.get(0), dynamicObject);
                // The header is built from the first row map, so header columns such as hsbz and
                // invoicetype come from that row only.
                DynamicObjectCollection dc = dynamicObject.getDynamicObjectCollection("items");
                // 含税方式
                String hsbz = dynamicObject.getString("hsbz");
                // 发票类型
                String invoiceType = dynamicObject.getString("invoicetype");
                // 是否电子纸票
                String isElePaper = dynamicObject.getString("iselepaper");
                // 是否是 全电发票 或者 全电纸票
                boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
                // 给明细赋值
                for (Map<String, Object> map : linkedMap) {
                    // 根据是否含税，获取含税/不含税金额税额
                    BigDecimal amount = new BigDecimal(map.get("amount").toString());
                    // Rows reaching this point passed the checks that fill amount and tax, so both
                    // are non-blank.
                    BigDecimal tax = new BigDecimal(map.get("tax").toString());
                    // With hsbz '1' the sheet amount is tax-inclusive: amount 113.00 with tax
                    // 13.00 gives taxamount 113.00 and net amount 100.00.
                    if ("1".equals(hsbz)) {
                        map.put("taxamount", amount);
                        BigDecimal bhsAmount = amount.subtract(tax);
                        map.put("amount", bhsAmount);
                        // 当含税时， 计算不含税的单价和含税单价
                        if (map.get("unitprice") instanceof BigDecimal) {
                            // The instanceof test selects rows whose price baseFieldCheck stored
                            // as a BigDecimal; discount rows hold the string '0' and skip both
                            // prices, and a zero price is left as it is.
                            BigDecimal unitPrice = (BigDecimal) map.get("unitprice");
                            if (!MathUtils.isZero(unitPrice)) {
                                BigDecimal num = new BigDecimal(map.get("num").toString());
                                // The sheet price is tax-inclusive and becomes taxunitprice, while
                                // the net price is recomputed as net amount over quantity, e.g.
                                // 100.00 over 2 gives 50 before PriceHelper's own rules; isAllEle
                                // is passed through to PriceHelper.
                                BigDecimal bhsdj = PriceHelper.calcPriceOrNum(bhsAmount, num, isAllEle);
                                map.put("taxunitprice", PriceHelper.getValue(unitPrice, "单价", isAllEle));//含税
                                map.put("unitprice", bhsdj);//不含税
                            }
                        }
                    } else {
                        // With hsbz '0' the amount is net: taxamount becomes amount plus tax, the
                        // tax-inclusive price is taxamount over quantity, and the sheet price
                        // stays the net price.
                        BigDecimal hsAmount = amount.add(tax);
                        map.put("taxamount", hsAmount);
                        if (map.get("unitprice") instanceof BigDecimal) {
                            BigDecimal unitPrice = (BigDecimal) map.get("unitprice");
                            if (!MathUtils.isZero(unitPrice)) {
                                BigDecimal num = new BigDecimal(map.get("num").toString());
                                BigDecimal hsdj = PriceHelper.calcPriceOrNum(hsAmount, num, isAllEle);
                                map.put("taxunitprice", hsdj);
                                map.put("unitprice", PriceHelper.getValue(unitPrice, "单价", isAllEle));//不含税
                            }
                        }
                    }
                    // Each row map becomes one item in sheet order, so the first row feeds both
                    // the header and the first item.
                    DynamicObjectUtil.map2DynamicObject(map, dc.addNew());
                }
                // 设置抬头默认值
                DynamicObject saleData = TaxUtils.getSaleAddrBankByOrg(saleInfo);
                // Seller bank and address from the organization's records fill only blank header
                // values, so values from the sheet win.
                if (saleData != null) {
                    if (StringUtils.isBlank(dynamicObject.getString("salerbank"))) {
                        dynamicObject.set("salerbank", saleData.getString("openuserbank"));
                    }
                    if (StringUtils.isBlank(dynamicObject.getString("saleraddr"))) {
                        dynamicObject.set("saleraddr", saleData.getString("invoiceaddr"));
                    }
                }
                // 税务组织
                if (null == process.getTaxOrg()) {
                    // The tax organization is looked up once per import and cached in process for
                    // the following bills.
                    Long taxOrgPk = IssueInvoiceService.getTaxOrgLongValue(saleInfo.getSaleTaxNo());
                    process.setTaxOrg(taxOrgPk);
                }
                dynamicObject.set("taxorg", process.getTaxOrg());
                // 基础发票类型
                if (null == process.getBaseInvoiceTypePk(invoiceType)) {
                    // The base invoice type is cached per invoice-type code in process, one lookup
                    // per distinct type.
                    Long baseInvoiceType = IssueInvoiceService.getBaseInvoiceType(invoiceType);
                    process.getBaseInvoiceTypeMap().put(invoiceType, baseInvoiceType);
                }
                dynamicObject.set("baseinvoicetype", process.getBaseInvoiceTypeMap().get(invoiceType));
                // Each bill gets a fresh order number, the import batch, the current bill date,
                // the seller from the organization and the waiting status; createtime is the same
                // instant for every bill of this import.
                dynamicObject.set("orderno", UUID.randomUUID());
                dynamicObject.set("batchbelong", batchbelong);
                dynamicObject.set("billdate", new Date());
                dynamicObject.set("salertaxno", saleInfo.getSaleTaxNo());
                dynamicObject.set("salername", saleInfo.getSaleName());
                dynamicObject.set("createtime", today);
                dynamicObject.set("issuebillstatus", invoiceWaitStatus);
                dynamicObjectList.add(dynamicObject);
            }
        }
        // Rejected bills are absent from the list; their errors stay in errMap.
        return dynamicObjectList;
    }

    /**
     * 开票自产农产品业务校验
     *
     * @return 校验结果
     */
    private Boolean checkFarmSaleItems( Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex, Map<String, FileField> fieldMap) {
        // specialtype is already a code here: setSpecialType converted it for all-electronic rows,
        // and checkAllEInvoice set '00' when blank.
        Object specialType = map.get("specialtype");
        Object invoiceType = map.get("invoicetype");
        // For special type 'E12' the rules below apply: only the all-electronic normal invoice
        // type is allowed, and the row needs the policy flag, the tax-free policy text and a zero
        // rate.
        if ( "E12".equals(specialType)) {
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("发票类型不支持自产农产品收购发票", "InvoiceBatchFileImportPlugin_188", "imc-sim-formplugin"), "invoicetype");
            }
            String zzstsgl = (String) map.get("zzstsgl");
            String taxpremark = (String) map.get("taxpremark");
            String taxRate = (String) map.get("taxrate");
            // The rate defaults to ten, so a blank or non-numeric rate fails the zero-rate check
            // instead of being skipped; '0', '0.0' and '0.00' pass because compareTo ignores
            // scale.
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            try {
                taxRateDecimalValue = new BigDecimal(taxRate);
            }
            catch (Exception ignored) {
            }
            // 自产农产品销售的是否享受优惠政策必须为：享受
            if (!"1".equals(taxpremark)) {
                // taxpremark was coded by dealExcelChoose, so '1' means the sheet chose the enjoy
                // option.
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("自产农产品销售发票的是否享受优惠政策必须为：享受", "InvoiceBatchFileImportPlugin_189", "imc-sim-formplugin"), "taxpremark");
            }
            // 优惠政策类型必须为：免税
            if (!"免税".equals(zzstsgl)) {
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("自产农产品销售发票的优惠政策类型必须为：免税", "InvoiceBatchFileImportPlugin_190", "imc-sim-formplugin"), "zzstsgl");
            }
            // 税率必须为0
            if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("自产农产品销售发票的税率必须为0", "InvoiceBatchFileImportPlugin_191", "imc-sim-formplugin"), "taxrate");
            }
        }
        return addFlag;
    }

    /**
     * 转化特殊类型，如果是数电票
     */
    private void setSpecialType(Map<String, Object> map) {
        // Runs before dealExcelChoose, so invoicetype is still the sheet text; the special-type
        // description is replaced by its code, and rows of other invoice types keep their value.
        if (String.valueOf(map.get("invoicetype")).contains("数电票")) {
            String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String) map.get("specialtype"));
            map.put("specialtype", specialType);
        }
    }

    /**
     * 专票或数电专票的校验
     *
     * @return 校验结果
     */
    private Boolean checkAllEInvoice( Map<String, FileField> fieldMap, Map<String, String> errMap, Boolean addFlag, Map<String, Object> map, Integer rowIndex, Row row, Object taxRate, Object invoiceType) {
        // Runs after dealExcelChoose, so invoiceType is a code. For these types a rate equal to
        // zero fails, a blank or non-numeric rate is skipped by the empty catch, and a buyer tax
        // number is required.
        if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType)) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            try {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(taxRate));
                if (BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("专票不能开出0税率", "InvoiceBatchFileImportPlugin_122", "imc-sim-formplugin"), "taxrate");
                    addFlag = Boolean.FALSE;
                }
            }
            catch (Exception ignored) {
            }
            String buyerTaxNo = (String) map.get("buyertaxno");
            if (StringUtils.isBlank(buyerTaxNo)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("数电专票购方税号必填", "InvoiceBatchFileImportPlugin_123", "imc-sim-formplugin"), "taxrate");
                addFlag = Boolean.FALSE;
            }
        }
        // 数电专票，拼接购方地址电话、开户行账号
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            // For the all-electronic special type, address and phone are joined without a
            // separator, so 'A' and 'B' give 'AB', and the combined GBK length must not exceed
            // 100; the joined value is stored even when too long.
            String buyerAddr = map.get("buyeraddr") == null ? "" : (String) map.get("buyeraddr");
            String buyerphone = map.get("buyeraddrphone") == null ? "" : (String) map.get("buyeraddrphone");
            String comAddr = buyerAddr + buyerphone;
            // 购方的地址和购方的电话号码之和的长度不能大于100个字符或50个汉字
            if (GBKUtils.getGBKLength(comAddr) > 100) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                        .loadKDString("购方地址加购方电话长度不能超过100个字符或50个汉字", "InvoiceBatchFileImportPlugin_124",
                                "imc-sim-formplugin"), "taxrate");
                addFlag = Boolean.FALSE;
            }
            // 购方地址保存为拼接好的购方地址和购方电话号码
            map.put("buyeraddr", comAddr);
            // Bank name and account are joined the same way and held to the same limit of 100.
            String buyerBank = map.get("buyerbank") == null ? "" : (String) map.get("buyerbank");
            String buyeraccount = map.get("buyeraccount") == null ? "" : (String) map.get("buyeraccount");
            String comBank = buyerBank + buyeraccount;
            // 购方的开户行和购方的银行账号之和的长度不能大于100个字符或50个汉字
            if (GBKUtils.getGBKLength(comBank) > 100) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                        .loadKDString("购方开户行加购方账号长度不能超过100个字符或50个汉字", "InvoiceBatchFileImportPlugin_125",
                                "imc-sim-formplugin"), "taxrate");
                addFlag = Boolean.FALSE;
            }
            // 购方银行信息保存为拼接好的开户行和银行账号
            map.put("buyerbank", comBank);
        }

        // 给特殊票种设置默认值
        if (StringUtils.isBlank(map.get("specialtype"))) {
            // Rows without a special type default to '00', which checkFarmSaleItems and the header
            // mapping then see.
            map.put("specialtype", "00");
        }
        return addFlag;
    }

    /**
     * 校验经办人是否存在，存在时将经办人ID写入明细map
     *
     * @return addFlag  校验结果
     */
    private Boolean checkOperator(Map<String, Object> map, InvoiceBatchImportProcessVo process, Row row, Integer rowIndex, Map<String, String> errMap, Map<String, FileField> fieldMap) {
        // A blank operator number passes without any lookup.
        Object operatornumber = map.get("operatornumber");
        if (StringUtils.isBlank(operatornumber)) {
            return Boolean.TRUE;
        }
        // This is the map loaded for the all-electronic template in
        // getInvoiceBatchImportProcessVo, keyed by operator number.
        Map<String, DynamicObject> operatorMap = process.getOperatorMap();
        DynamicObject operateObj = operatorMap.get(String.valueOf(operatornumber));
        if (null == operateObj) {
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, String.format(ResManager.loadKDString("当前组织未找到编码为%s的经办人", "InvoiceBatchFileImportPlugin_126", "imc-sim-formplugin"), operatornumber), "operatornumber");
            return Boolean.FALSE;
        }
        // The operator's id, not its number, is what the header mapping receives.
        map.put("operator", operateObj.getLong("id"));
        return Boolean.TRUE;
    }

    /**
     * 红冲处理
     *
     * @throws MsgException 校验不通过
     */
    private Boolean dealOriginalByRed( String issuetype, Map<String, Object> insertInvoice, BigDecimal totalAmount, BigDecimal totalTaxAmt, String saleTaxNo) throws MsgException {
        // 根据单据的类型做不同的业务处理
        if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype)) {
            // 红冲需要进行如下校验
            String originalinvoicecode = insertInvoice.get("originalinvoicecode").toString();
            // A missing original code or number throws NullPointerException on toString, which the
            // MsgException handler in checkAndFillData does not catch.
            String originalinvoiceno = insertInvoice.get("originalinvoiceno").toString();
            // 校验电子专票
            if (originalinvoicecode.length() == 12 && "13".equals(originalinvoicecode.substring(10))) {
                // Codes matching this 12-character pattern, or the 10-character pattern below, are
                // refused with a message sending the user to the red information table import;
                // e.g. a 10-character code whose eighth character is '1' or '5' fails.
                throw new MsgException(ResManager.loadKDString("检测到对应蓝票为专票类型，请使用红字信息表导入", "InvoiceBatchFileImportPlugin_127", "imc-sim-formplugin"));
            }
            // 校验传统纸质票的专票
            if (originalinvoicecode.length() == 10 && ("1".equals(originalinvoicecode.substring(7, 8)) || "5".equals(originalinvoicecode.substring(7, 8)))) {
                throw new MsgException(ResManager.loadKDString("检测到对应蓝票为专票类型，请使用红字信息表导入", "InvoiceBatchFileImportPlugin_127", "imc-sim-formplugin"));
            }
            // redreason was coded by dealExcelChoose; blank means the sheet gave none.
            if (StringUtils.isBlank(insertInvoice.get("redreason"))) {
                throw new MsgException(ResManager.loadKDString("冲红原因不能为空", "InvoiceBatchFileImportPlugin_128", "imc-sim-formplugin"));
            }
            // 校验系统记录
            QFilter filter = new QFilter("invoicecode", "=", originalinvoicecode);
            filter.and(new QFilter("invoiceno", "=", originalinvoiceno));
            // 0：正常
            filter.and(new QFilter("invoicestatus", "=", "0"));
            // Looks up the blue invoice by original code and number with status '0'; only the
            // fields used below are loaded.
            DynamicObject vatInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "id,remainredamount,canredtaxamount,salertaxno,invoicetype,taxedtype,deduction,issuetype" +
                            ",issuetime", new QFilter[]{filter});
            // When the blue invoice is not in the system, the sheet must give its type and issue
            // date, and the red bill is treated as normal-taxed without deduction; the amount
            // limits below are then not checked.
            if (null == vatInvoice) {
                if (StringUtils.isBlank(insertInvoice.get("originalinvoicetype"))) {
                    throw new MsgException(ResManager.loadKDString("原蓝票种类不能为空", "InvoiceBatchFileImportPlugin_129", "imc-sim-formplugin"));
                }
                if (StringUtils.isBlank(insertInvoice.get("originalissuetime"))) {
                    throw new MsgException(ResManager.loadKDString("原蓝票开票日期不能为空", "InvoiceBatchFileImportPlugin_130", "imc-sim-formplugin"));
                }
                insertInvoice.put("taxedtype", TaxedTypeEnum.normal.getValue());
                insertInvoice.put("deduction", BigDecimal.ZERO);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("负数发票导入:在系统中未找到蓝票发票代码:%s,发票号码:%s的发票", originalinvoicecode, originalinvoiceno));
                }
            } else {
                // A found blue invoice must carry the current seller tax number, be a blue issue
                // with issuetype '0', and be of a normal or paper-volume invoice type.
                if (!saleTaxNo.equals(vatInvoice.getString("salertaxno"))) {
                    throw new MsgException(ResManager.loadKDString("在系统中找到对应蓝票的税号与当前组织税号不同, 不允许导入", "InvoiceBatchFileImportPlugin_132", "imc-sim-formplugin"));
                }
                if (!"0".equalsIgnoreCase(vatInvoice.getString("issuetype"))) {
                    throw new MsgException(ResManager.loadKDString("检测到原始发票代码号码在系统中对应的发票类型为非蓝票, 不允许导入", "InvoiceBatchFileImportPlugin_133", "imc-sim-formplugin"));
                }
                if (!InvoiceUtils.isNormalInvoice(vatInvoice.getString("invoicetype")) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(vatInvoice.getString("invoicetype"))) {
                    throw new MsgException(ResManager.loadKDString("待冲发票种类只能是普票或卷票", "InvoiceBatchFileImportPlugin_134", "imc-sim-formplugin"));
                }
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(vatInvoice.getString("invoicetype")) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(vatInvoice.getString("invoicetype"))) {
                    throw new MsgException(ResManager.loadKDString("卷票的待冲发票种类只能是卷票", "InvoiceBatchFileImportPlugin_135", "imc-sim-formplugin"));
                }
                // Remaining redeemable amount and tax come from the blue invoice; the imported
                // totals are negative, so adding them tests whether they fit.
                BigDecimal remainredamount = vatInvoice.getBigDecimal("remainredamount");
                BigDecimal canredtaxamount = vatInvoice.getBigDecimal("canredtaxamount");
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("蓝票可红冲金额：" + remainredamount);
                    LOGGER.info("蓝票可红冲税额：" + canredtaxamount);
                }
                // 获取含税标识
                String hsbz = insertInvoice.get("hsbz").toString();
                // 蓝票是不含税的，需要把导入的含税金额折算成不含税金额
                if ("1".equals(hsbz)) {
                    // The rate comes from the first row only. With hsbz '1' the imported total is
                    // tax-inclusive and is converted to net with HALF_UP rounding at two decimals:
                    // -113.00 at 0.13 gives -113.00 / 1.13 = -100.00.
                    String taxrate = insertInvoice.get("taxrate").toString();
                    totalAmount = totalAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxrate)), 2, 4);
                }
                // Example: remaining 100.00 plus imported -120.00 is -20.00, below zero, so the
                // import is refused; -80.00 leaves 20.00 and passes.
                if (remainredamount.add(totalAmount).compareTo(BigDecimal.ZERO) < 0) {
                    throw new MsgException(ResManager.loadKDString("在系统中找到对应蓝票的可红冲金额大于导入的金额, 不允许导入", "InvoiceBatchFileImportPlugin_138", "imc-sim-formplugin"));
                }
                // Same test for tax: remaining 13.00 with imported tax -15.00 gives -2.00 and is
                // refused.
                if (canredtaxamount.add(totalTaxAmt).compareTo(BigDecimal.ZERO) < 0) {
                    throw new MsgException(ResManager.loadKDString("在系统中找到对应蓝票的可红冲税额大于导入的税额, 不允许导入", "InvoiceBatchFileImportPlugin_139", "imc-sim-formplugin"));
                }
                // Original type and issue date are overwritten from the system record, the date as
                // yyyy-MM-dd, even when the sheet gave them.
                insertInvoice.put("originalinvoicetype", vatInvoice.getString("invoicetype"));
                insertInvoice.put("originalissuetime", DateUtils.format(vatInvoice.getDate("issuetime"), "yyyy-MM-dd"));
                // A blue invoice with deduction passes its negated deduction to the red bill,
                // which importData uses to recompute tax; such an invoice must be redeemed in
                // full, so remaining plus imported must be exactly zero: 100.00 with -100.00
                // passes, 100.00 with -60.00 fails.
                if (TaxedTypeEnum.deduction.getValue().equals(vatInvoice.getString("taxedtype"))) {
                    insertInvoice.put("taxedtype", TaxedTypeEnum.deduction.getValue());
                    insertInvoice.put("deduction", vatInvoice.getBigDecimal("deduction").negate());
                    if (remainredamount.add(totalAmount).compareTo(BigDecimal.ZERO) != 0) {
                        throw new MsgException(ResManager.loadKDString("带差额的发票不允许部分红冲！", "InvoiceBatchFileImportPlugin_140", "imc-sim-formplugin"));
                    }
                } else {
                    insertInvoice.put("taxedtype", TaxedTypeEnum.normal.getValue());
                    insertInvoice.put("deduction", BigDecimal.ZERO);
                }
            }
        } else {
            // Blue imports only get the normal taxed type here.
            insertInvoice.put("taxedtype", TaxedTypeEnum.normal.getValue());
        }
        // Every path that does not throw returns true.
        return true;
    }

    /**
     * 税额校验
     *
     * @param taxKinds 含税方式
     * @return 校验结果与处理后的明细
     */
    private Map<String, Object> taxNumberCountAndCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex, Map<String, FileField> fieldMap, String taxKinds) {
        // taxKinds is the raw sheet text from the bill's first row, so the bill-wide mode is
        // turned into '0' or '1' here, and countTaxMount computes this row's tax from quantity,
        // rate, price, amount and row type.
        Map<String, Object> result = new HashMap<>(3);
        // 同一张发票含税方式要一样
        Map<String, Object> taxamountMap = InvoiceBatchFileImportUtil.countTaxMount(taxKinds.equals("不含税") ? "0" : "1", map.get("num").toString(), map.get("taxrate").toString(), map.get("unitprice").toString(), map.get("amount").toString(), map.get("rowtype").toString());
        // An errCode of '0000' signals success; any other code records the returned errMsg on the
        // tax column.
        if (taxamountMap.get("errCode") != null && taxamountMap.get("errCode").toString().equals("0000")) {
            if (StringUtils.isNotBlank(map.get("tax"))) {
                BigDecimal taxamount = new BigDecimal(map.get("tax").toString());
                BigDecimal countAmout = new BigDecimal(taxamountMap.get("tax").toString());
                // A sheet tax may differ from the computed tax by at most 0.06: 13.00 against
                // 12.95 passes, 13.00 against 12.93 fails.
                if (taxamount.subtract(countAmout).abs().compareTo(BigDecimal.valueOf(0.06)) > 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("明细中'税额'误差不能大于0.06", "InvoiceBatchFileImportPlugin_142", "imc-sim-formplugin"), "tax");
                    addFlag = Boolean.FALSE;
                }
            } else {
                // A blank sheet tax takes the computed value, and only then is countAmout reported
                // for the bill-level 1.27 check.
                map.put("tax", taxamountMap.get("tax"));
                result.put("countAmout", taxamountMap.get("tax"));
            }
            map.put("taxflag", taxKinds.equals(ResManager.loadKDString("不含税", "InvoiceBatchFileImportPlugin_141", "imc-sim-formplugin")) ? "0" : "1");
        } else {
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, taxamountMap.get("errMsg").toString(), "tax");
            addFlag = Boolean.FALSE;
        }
        result.put("result", map);
        result.put("addFlag", addFlag);
        return result;
    }

    /**
     * 校验商品名称或商品编码
     *
     * @param taxNumberMap 税编信息
     * @return 商品信息
     */
    private Map<String, String> checkBillNumber(Map<String, Object> map, Map<String, Map<String, String>> taxNumberMap) {
        // Looks up goods first by the sheet's goods code in the preloaded tax-number map, then by
        // name through findParamsByName, whose result marks no match with success '-1'.
        String goodsCode = (String) map.getOrDefault("goodscode", "");
        Map<String, String> goodsInfo = taxNumberMap.get(goodsCode);
        if (goodsInfo == null) {
            goodsInfo = findParamsByName((String) map.get("goodsname"), goodsCode);
        }
        return goodsInfo;
    }

    /**
     * 获取发票购方抬头信息
     *
     * @param buyerName 购方名称
     * @return 购方信息
     */
    private Map<String, String> findParamsByBuyerName(String buyerName) {
        // Returns an empty map for a blank name or no match, and checkBuyerName then leaves the
        // row unchanged.
        Map<String, String> result = new HashMap<>(8);
        if (StringUtils.isNotBlank(buyerName)) {
            // 按名称查询
            QFilter fQFilter = new QFilter("name", "=", buyerName);
            String field = "id,taxno,companycode,email,openingbank,addr,mobilephone,buyertype";
            // 通过当前组织获取发票抬头的过滤条件
            QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(RequestContext.get().getOrgId());
            // Exact name match within the current organization's invoice-title filter; loadSingle
            // yields one record.
            DynamicObject dObject = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", field, new QFilter[]{baseDataFilter.and(fQFilter)});
            if (dObject != null) {
                // Only these six buyer fields are copied; id and companycode are loaded but not
                // mapped.
                result.put("buyertaxno", dObject.getString("taxno"));
                result.put("buyerproperty", dObject.getString("buyertype"));
                result.put("buyerbank", dObject.getString("openingbank"));
                result.put("buyeraddr", dObject.getString("addr"));
                result.put("buyerphone", dObject.getString("mobilephone"));
                result.put("buyeremail", dObject.getString("email"));
            }
        }
        return result;
    }

    /**
     * 商品档案带入商品的税编、规格、单位、单价、税率、优惠政策标志、优惠政策类型
     *
     * @param name 商品名称
     * @param goodscode 税收分类编码
     * @return 商品信息
     */
    private Map<String, String> findParamsByName(String name, Object goodscode) {
        // success starts as '-1' and becomes '1' when either lookup finds a record.
        Map<String, String> result = new HashMap<>(8);
        result.put("success", "-1");
        // First choice is the organization's goods archive by exact name, which supplies code,
        // unit, specification, price, rate and the policy fields.
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(RequestContext.get().getOrgId()).and("name", "=", name);
        DynamicObject goodsInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info", "id,taxcode,specifications,price,unit,taxrate,privilegeflag,privilegetype", orgFilter.toArray());
        if (goodsInfo != null) {
            // The goods code stored is the merged code of the goods' tax classification.
            result.put("goodscode", goodsInfo.getDynamicObject("taxcode").getString("mergecode"));
            result.put("unit", goodsInfo.getString("unit"));
            result.put("specification", goodsInfo.getString("specifications"));
            result.put("unitprice", goodsInfo.getString("price"));
            result.put("taxrate", goodsInfo.getString("taxrate"));
            result.put("taxpremark", goodsInfo.getString("privilegeflag"));
            result.put("zzstsgl", goodsInfo.getString("privilegetype"));
            result.put("success", "1");
        } else if (StringUtils.isNotBlank(goodscode)) {
            // Fallback when no goods record matches: the tax classification by merged code
            // supplies only code and rate, so unit, specification and policy stay absent.
            QFilter qFilter = new QFilter("mergecode", "=", goodscode);
            goodsInfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode", "id,mergecode,taxrate", new QFilter[]{qFilter});
            if (goodsInfo != null) {
                result.put("goodscode", goodsInfo.getString("mergecode"));
                result.put("taxrate", goodsInfo.getString("taxrate"));
                result.put("success", "1");
            }
        }
        return result;
    }

    /**
     * 处理excel选择框值
     */
    private void dealExcelChoose( Map<String, Object> map) {
        // 发票类型：文字转换为代码
        String invoicetype = InvoiceType.getCodeByDesc(map.get("invoicetype").toString());
        // 购方类型
        String buyerProperty = map.get("buyerproperty").toString();
        // Converts sheet texts to codes in place; every key read with toString here must be
        // present or a NullPointerException follows. Buyer type: enterprise text becomes '0',
        // individual '1', anything else '2'.
        String buyerepinfotype = "0";
        if ("企业".equals(buyerProperty)) {
            buyerepinfotype = "0";
        } else if ("个人".equals(buyerProperty)) {
            buyerepinfotype = "1";
        } else {
            buyerepinfotype = "2";
        }
        // 含税方式
        String taxincluded = map.get("hsbz").toString().equals("不含税") ? "0" : "1";
        // 行属性
        String invoicenature;
        // hsbz becomes '0' only for the exact not-tax-inclusive text, '1' otherwise. Row type is
        // coded only for blue imports: discount-row text '1', normal-row text '0', any other text
        // '2'; red imports are all '0'.
        if (IssueType.BLUE_INVOICE.getTypeCode().equals(map.get("issuetype").toString())) {
            invoicenature = map.get("rowtype").toString().equals("折扣行") ? "1" : map.get("rowtype").toString().equals("普通商品行") ? "0" : "2";
        } else {
            invoicenature = "0";
        }
        // 享受优惠政策
        String TAX_PREMARK = map.get("taxpremark").toString().equals("享受") ? "1" : "0";
        // 原蓝票类型
        if (StringUtils.isNotBlank(map.get("originalinvoicetype"))) {
            // taxpremark becomes '1' only for the enjoy text, else '0'. Original invoice type and
            // red reason are converted only when present; blanks are left for dealOriginalByRed to
            // report.
            String originalinvoicetype = InvoiceType.getCodeByDesc(map.get("originalinvoicetype").toString());
            map.put("originalinvoicetype", originalinvoicetype);
        }
        // 冲红原因
        if (StringUtils.isNotBlank(map.get("redreason"))) {
            String redReason = RedReasonEnum.getTypeCodeByDescreption(map.get("redreason").toString());
            map.put("redreason", redReason);
        }
        // The coded values are written after every read of the sheet text, so the reads above
        // still see the original values.
        map.put("invoicetype", invoicetype);
        map.put("buyerproperty", buyerepinfotype);
        map.put("hsbz", taxincluded);
        map.put("rowtype", invoicenature);
        map.put("taxpremark", TAX_PREMARK);
    }

    /**
     * 根据购方名称补全购方信息
     */
    private void checkBuyerName(Map<String, Object> map) {
        // buyername must be present; an empty lookup leaves the row unchanged, otherwise each
        // buyer field is filled only where the sheet left it blank.
        Map<String, String> buyerInfo = findParamsByBuyerName(map.get("buyername").toString());
        if (!buyerInfo.isEmpty()) {
            map.put("buyertaxno", StringUtils.isBlank(map.get("buyertaxno")) ? buyerInfo.get("buyertaxno") : map.get("buyertaxno"));
            map.put("buyerproperty", StringUtils.isBlank(map.get("buyerproperty")) ? buyerInfo.get("buyerproperty") : map.get("buyerproperty"));
            map.put("buyerbank", StringUtils.isBlank(map.get("buyerbank")) ? buyerInfo.get("buyerbank") : map.get("buyerbank"));
            map.put("buyeraddr", StringUtils.isBlank(map.get("buyeraddr")) ? buyerInfo.get("buyeraddr") : map.get("buyeraddr"));
            map.put("buyerphone", StringUtils.isBlank(map.get("buyerphone")) ? buyerInfo.get("buyerphone") : map.get("buyerphone"));
            map.put("buyeremail", StringUtils.isBlank(map.get("buyeremail")) ? buyerInfo.get("buyeremail") : map.get("buyeremail"));
        }
    }

    /**
     * 优惠政策校验
     *
     * @return 校验结果
     */
    private Boolean TAX_PREMARKCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex, Map<String, FileField> fieldMap) {
        // 优惠政策校验
        if (map.get("taxpremark").equals("1")) {
            // With the flag '1' the policy type is required, must be one of POLICY_CONTENTS, and
            // for some types fixes the allowed rate; one row can collect several of these errors.
            if (StringUtils.isBlank(map.get("zzstsgl"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("优惠政策为'享受'时必填", "InvoiceBatchFileImportPlugin_147", "imc-sim-formplugin"), "zzstsgl");
                addFlag = Boolean.FALSE;
            } else {
                String privilegeType = map.get("zzstsgl").toString();
                // Rates are compared as strings, so '0.03' passes a 3% rule while '0.030' fails
                // it.
                String taxRate = map.get("taxrate").toString();
                // 优惠政策内容必须在预置列表内
                if (!POLICY_CONTENTS.contains(map.get("zzstsgl"))) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("优惠政策内容匹配不正确", "InvoiceBatchFileImportPlugin_148", "imc-sim-formplugin"), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }
                // 免税或不征税税率不为0
                if (("免税".equals(privilegeType) || "不征税".equals(
                        privilegeType)) && !"0".equals(taxRate)) {
                    // Tax-free and non-taxable types need the rate string '0' exactly; '0.00'
                    // fails.
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("免税或不征税税率不合法", "InvoiceBatchFileImportPlugin_151", "imc-sim-formplugin"), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }
                // 简易征收必须是 0.05、0.04、0.03
                if ("简易征收".equals(privilegeType) && !"0.05".equals(taxRate) && !"0.04".equals(taxRate) && !"0.03".equals(
                        taxRate)) {
                    // Simple collection allows 0.05, 0.04 or 0.03; the reduced 1.5% type needs
                    // 0.015, and the 5% and 3% simple types need 0.05 and 0.03.
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("简易征收税率不合法", "InvoiceBatchFileImportPlugin_153", "imc-sim-formplugin"), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }
                // 按5%简易征收减按1.5%征
                if ("按5%简易征收减按1.5%计征".equals(privilegeType) && !"0.015".equals(
                        taxRate)) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("按5%简易征收减按1.5%征,税率不合法", "InvoiceBatchFileImportPlugin_155", "imc-sim-formplugin"), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }
                // 按5%简易征收
                if ("按5%简易征收".equals(privilegeType) && !"0.05".equals(
                        taxRate)) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("按5%简易征收,税率不合法", "InvoiceBatchFileImportPlugin_157", "imc-sim-formplugin"), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }
                // 按3%简易征收
                if ("按3%简易征收".equals(privilegeType) && !"0.03".equals(
                        taxRate)) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("按3%简易征收,税率不合法", "InvoiceBatchFileImportPlugin_159", "imc-sim-formplugin"), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }
            }
        } else {
            // With the flag '0' the policy type must be blank.
            if ((map.get("taxpremark") == null || map.get("taxpremark").equals("") || map.get(
                    "taxpremark").equals("0")) && StringUtils.isNotBlank(
                    map.get("zzstsgl"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("优惠政策为'不享受'时需为空", "InvoiceBatchFileImportPlugin_160", "imc-sim-formplugin"), "zzstsgl");
                addFlag = Boolean.FALSE;
            }
        }
        return addFlag;
    }

    /**
     * 数量与单价相互填充 以及校验
     *
     * @param addMoney 已累计的明细金额，-1 表示尚未累计
     * @return 校验结果与累计金额
     */
    private Map<String, Object> priceAndQuantityCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex, Map<String, FileField> fieldMap, BigDecimal addMoney) {
        // Fills quantity or price from the other values, checks their agreement and adds this
        // row's amount to the bill total; the total grows in every case where an amount is known,
        // even if the row then fails.
        Map<String, Object> result = new HashMap<>(2);
        // -1 表示尚未累计，首次累计时从0开始
        addMoney = addMoney.compareTo(new BigDecimal("-1")) == 0 ? BigDecimal.ZERO : addMoney;
        String invoiceType = (String) map.get("invoicetype");
        String isElePaper = (String) map.get("iselepaper");
        // isAllEle is true for all-electronic invoice types or iselepaper '1', and is passed to
        // PriceHelper.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
        // １、数量和单价同时为空,金额必输
        if (StringUtils.isBlank(map.get("num")) && StringUtils.isBlank(map.get("unitprice"))) {
            // Case 1: with neither quantity nor price, the amount alone carries the row.
            if (StringUtils.isBlank(map.get("amount"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'数量'和'单价'同时为空时，金额必填", "InvoiceBatchFileImportPlugin_161", "imc-sim-formplugin"), "amount");
                addFlag = Boolean.FALSE;
            } else {
                addMoney = addMoney.add(new BigDecimal(map.get("amount").toString()));
            }
            // ２、数量和单价同时不为空,校验金额与乘积的误差大于0.01
        } else if (StringUtils.isNotBlank(map.get("num")) && StringUtils.isNotBlank(map.get("unitprice"))) {
            // Case 2: both given. Quantity and price are normalized by the helpers and written
            // back as plain strings; when a helper throws, the original parsed value is used for
            // the product.
            BigDecimal number = new BigDecimal(map.get("num").toString());
            // 数量精度处理
            try {
                number = UnitPriceHelper.getNumValue(number, ResManager.loadKDString("数量", "InvoiceBatchFileImportPlugin_162", "imc-sim-formplugin"));
                map.put("num", number.toPlainString());
            }
            catch (KDBizException e) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "num");
                addFlag = Boolean.FALSE;
            }
            BigDecimal price = new BigDecimal(map.get("unitprice").toString());
            // 单价精度处理
            try {
                price = PriceHelper.getValue(price, ResManager.loadKDString("单价", "InvoiceBatchFileImportPlugin_121", "imc-sim-formplugin"), isAllEle);
                map.put("unitprice", price.toPlainString());
            }
            catch (KDBizException e) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "unitprice");
                addFlag = Boolean.FALSE;
            }
            // 金额
            BigDecimal amountmoney = number.multiply(price).setScale(2, 4);
            // String类型比较小数时，1和1.0000比较，结果是false
            if (StringUtils.isBlank(map.get("amount"))) {
                // The product is rounded HALF_UP to two decimals, e.g. 3 × 2.505 = 7.515 gives
                // 7.52; a blank amount takes that value.
                map.put("amount", amountmoney);
                addMoney = addMoney.add(amountmoney);
            } else {
                // 已有金额
                BigDecimal oldMoney = new BigDecimal(map.get("amount").toString());
                // 计算金额与已有金额误差大于0.01
                if (amountmoney.subtract(oldMoney).abs()
                        .compareTo(BigDecimal.valueOf(0.01)) > 0) {
                    // A given amount may differ from the product by at most 0.01, so product 7.52
                    // against amount 7.50 fails; the given amount is added to the total either
                    // way.
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("明细中'数量'和'单价'的乘积与'金额'的误差不能大于0.01", "InvoiceBatchFileImportPlugin_163", "imc-sim-formplugin"), "amount");
                    addFlag = Boolean.FALSE;
                }
                addMoney = addMoney.add(oldMoney);
            }
            // ３、数量和单价只填一个时，根据金额计算另一个
        } else if (StringUtils.isNotBlank(map.get("amount"))) {
            // Case 3: one of quantity and price plus an amount; the missing one is derived, e.g.
            // amount 100 and quantity 4 give price 25 under PriceHelper's rules, and the amount is
            // added.
            BigDecimal money = new BigDecimal(map.get("amount").toString());
            // 单价为空，根据金额和数量计算单价
            if (StringUtils.isNotBlank(map.get("num"))) {
                try {
                    map.put("unitprice", PriceHelper.calcPriceOrNum(money, new BigDecimal(map.get("num").toString()), isAllEle));
                }
                catch (KDBizException e) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "unitprice");
                }
                // 数量为空，根据金额和单价计算数量
            } else {
                try {
                    map.put("num", UnitPriceHelper.calcNum(money, new BigDecimal(map.get("unitprice").toString())));
                }
                catch (KDBizException e) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "num");
                }
            }
            // 明细合计
            addMoney = addMoney.add(money);
            // ４、数量和单价只填一个且金额为空
        } else {
            // Case 4: exactly one of quantity and price with no amount; both columns are marked
            // and nothing is added.
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'数量'和'单价'需同时为空或同时不为空", "InvoiceBatchFileImportPlugin_164", "imc-sim-formplugin"), "num");
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'数量'和'单价'需同时为空或同时不为空", "InvoiceBatchFileImportPlugin_164", "imc-sim-formplugin"), "unitprice");
            addFlag = Boolean.FALSE;
        }
        // 5、被折扣行的金额不能小于折扣金额
        if (addFlag && map.get("rowtype").toString().equals("2") && StringUtils.isNotBlank(map.get("discountamount"))) {
            // Only for still-valid rows marked discounted in the sheet: a discount amount above
            // the amount, such as 30 against 20, fails.
            String amountmoney = map.get("amount").toString();
            String discountamount = map.get("discountamount").toString();
            if (new BigDecimal(amountmoney).compareTo(new BigDecimal(discountamount)) < 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'折扣金额'不能大于'金额'", "InvoiceBatchFileImportPlugin_165", "imc-sim-formplugin"), "discountamount");
                addFlag = Boolean.FALSE;
            }
        }
        // Returned as a map because both the flag and the running total change.
        result.put("addFlag", addFlag);
        result.put("addMoney", addMoney);
        return result;
    }

    /**
     * 处理折扣行
     *
     * @param addMoney 已累计的明细金额
     * @return 处理后的明细与累计金额
     */
    private Map<String, Object> parseDiscountRow(Map<String, Object> map, BigDecimal addMoney) {
        // Turns a discount row into a negative amount. A discount amount wins over a rate: its
        // absolute value is negated, so 20 and -20 both become -20.
        Map<String, Object> result = new HashMap<>(2);
        // 折扣行导入折扣金额时,设置金额为负数
        if (StringUtils.isNotBlank(map.get("discountamount"))) {
            BigDecimal strAmount = new BigDecimal(map.get("discountamount").toString()).abs();
            map.put("amount", strAmount.negate());
            // 折扣行导入折扣率,无金额 时,根据数量单价与折扣率计算出金额,有金额 时,根据金额与折扣率计算出金额
        } else if (StringUtils.isNotBlank(map.get("discountrate"))) {
            // With only a rate, the base is this row's own amount when present, else its quantity
            // × price; 200 at 0.1 gives 20.00, stored as -20.00.
            BigDecimal strRate = new BigDecimal(map.get("discountrate").toString());
            BigDecimal disAmount;
            if (StringUtils.isNotBlank(map.get("amount"))) {
                disAmount = new BigDecimal(map.get("amount").toString())
                        .multiply(strRate).setScale(2, 4).abs();
            } else {
                disAmount = new BigDecimal(map.get("num").toString())
                        .multiply(new BigDecimal(map.get("unitprice").toString()))
                        .multiply(strRate).setScale(2, 4).abs();
            }
            map.put("amount", disAmount.negate());
        }
        // 折扣行的规格型号、单位置空，数量、单价置0
        map.put("specification", "");
        // Unit, specification and prices are cleared, so the item mapping in checkAndFillData
        // derives no prices for discount rows.
        map.put("unit", "");
        map.put("num", "0");
        map.put("unitprice", "0");
        map.put("taxunitprice", "0");
        // Adds the negative amount to the total, or zero when neither amount nor rate was given.
        addMoney = addMoney.add(StringUtils.isNotBlank(map.get("amount")) ? new BigDecimal(map
                .get("amount").toString()) : BigDecimal.ZERO);
        result.put("result", map);
        result.put("addMoney", addMoney);
        return result;
    }

    /**
     * 基础字段校验
     *
     * @return 校验结果
     */
    private Boolean baseFieldCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex, Map<String, FileField> fieldMap, Boolean msgSendFlag) {
        // Format and sign checks that also normalize quantity, price, amount, tax and discount
        // amount in the row map; each failed check records an error and clears the returned flag.
        String issuetype = map.get("issuetype").toString();
        // 单据编号
        if (InvoiceBatchFileImportUtil.isContainChinese(map.get("billno").toString())) {
            // Bill number and buyer tax number must not contain Chinese characters, as judged by
            // isContainChinese.
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("单据编号不能包含中文，只能是字母或数字", "InvoiceBatchFileImportPlugin_166", "imc-sim-formplugin"), "billno");
            addFlag = Boolean.FALSE;
        }
        // 纳税人识别号
        if (StringUtils.isNotBlank(map.get("buyertaxno"))) {
            String strTaxNum = map.get("buyertaxno").toString();
            if (InvoiceBatchFileImportUtil.isContainChinese(strTaxNum)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'购方纳税人识别号'不能包含中文，只能是字母或数字", "InvoiceBatchFileImportPlugin_167", "imc-sim-formplugin"), "buyertaxno");
                addFlag = Boolean.FALSE;
            }
        }
        // 发票种类为专用发票时购方信息校验
        if (map.get("invoicetype").toString().equals("028") || map.get(
                "invoicetype").toString().equals("004")) {
            // For the two invoice-type codes tested here the messages name the special invoice:
            // buyer tax number, bank and address are required, an individual buyer (buyerproperty
            // '1') is refused, and a rate of zero or below fails.
            if (StringUtils.isBlank(map.get("buyertaxno"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'发票种类'为'专用发票'类型时，'购方纳税人识别号'必填", "InvoiceBatchFileImportPlugin_170", "imc-sim-formplugin"), "buyertaxno");
                addFlag = Boolean.FALSE;
            }
            if (StringUtils.isBlank(map.get("buyerbank"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'发票种类'为'专用发票'类型时，'购方开户行及账号'必填", "InvoiceBatchFileImportPlugin_171", "imc-sim-formplugin"), "buyerbank");
                addFlag = Boolean.FALSE;
            }
            if (StringUtils.isBlank(map.get("buyeraddr"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'发票种类'为'专用发票'类型时，'购方地址电话'必填", "InvoiceBatchFileImportPlugin_172", "imc-sim-formplugin"), "buyeraddr");
                addFlag = Boolean.FALSE;
            }
            if (map.get("buyerproperty").toString().equals("1")) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'购方企业类型'为'个人'时，'发票种类'不应为'专用发票'类型", "InvoiceBatchFileImportPlugin_173", "imc-sim-formplugin"), "invoicetype");
                addFlag = Boolean.FALSE;
            }
            if (StringUtils.isNotBlank(map.get("taxrate")) && new BigDecimal(map.get("taxrate").toString()).compareTo(BigDecimal.ZERO) <= 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'发票种类'为'专用发票'类型时，税率不能为0", "InvoiceBatchFileImportPlugin_174", "imc-sim-formplugin"), "taxrate");
                addFlag = Boolean.FALSE;
            }
        }
        // 电子发票且为蓝票时，收票手机和收票邮箱不能同时为空
        if (InvoiceUtils.isEtcInvoice(map.get("invoicetype").toString()) && IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype)) {
            // 校验手机或邮箱不能同时为空
            String cachePhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(RequestContext.get().getOrgId());
            // The phone-or-email rule applies to electronic blue invoices only when the
            // organization's cached phone-check setting equals the default code.
            if (CheckPhoneEnum.DEFAULT.getCode().equals(cachePhone)) {
                if (IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype) && StringUtils.isBlank(map.get("buyerphone")) && StringUtils.isBlank(map.get("buyeremail"))) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'收票手机'和'收票邮箱'不能同时为空", "InvoiceBatchFileImportPlugin_175", "imc-sim-formplugin"), "buyerphone");
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'收票手机'和'收票邮箱'不能同时为空", "InvoiceBatchFileImportPlugin_175", "imc-sim-formplugin"), "buyeremail");
                    addFlag = Boolean.FALSE;
                }
            }
        }
        // 收票邮箱
        if (StringUtils.isNotBlank(map.get("buyeremail"))) {
            String strEmail = map.get("buyeremail").toString();
            // Up to three semicolon-separated addresses are allowed; the first malformed one stops
            // the loop with one error, and four addresses fail without any format check.
            String[] strArr = strEmail.split(";");
            if (strArr.length <= 3) {
                for (String email : strArr) {
                    if (!StringUtils.isEmail(email)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'收票邮箱'格式错误", "InvoiceBatchFileImportPlugin_177", "imc-sim-formplugin"), "buyeremail");
                        addFlag = Boolean.FALSE;
                        break;
                    }
                }
            } else {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'收票邮箱'不能超过3个", "InvoiceBatchFileImportPlugin_176", "imc-sim-formplugin"), "buyeremail");
                addFlag = Boolean.FALSE;
            }
        }
        // 数量
        if (StringUtils.isNotBlank(map.get("num"))) {
            String strNum = map.get("num").toString();
            // Quantities with more than seven fraction digits are rounded HALF_UP to eight:
            // '1.123456789' has i = 1 and length 11, 10 > 8, and becomes '1.12345679'.
            int i = strNum.indexOf('.');
            if (i > 0 && (strNum.length() - i) > 8) {
                strNum = new BigDecimal(strNum).setScale(8, 4).
                        toString();
            }
            String invoiceType = (String) map.get("invoicetype");
            String isElePaper = (String) map.get("iselepaper");
            boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
            // 数量总长度校验
            if (strNum.replace("-", "").length() > 16) {
                // Length is counted without a minus sign: '-12345678.12345678' has 17 characters
                // without it and fails.
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'数量'总长度不能大于16位", "InvoiceBatchFileImportPlugin_178", "imc-sim-formplugin"), "num");
                addFlag = Boolean.FALSE;
            } else {
                try {
                    // An accepted quantity is normalized by UnitPriceHelper from the map value,
                    // not from the rounded string.
                    map.put("num", UnitPriceHelper.getNumValue(new BigDecimal(map.get("num").toString()), "数量"));
                }
                catch (KDBizException e) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "num");
                    addFlag = Boolean.FALSE;
                }
            }
            // 负数发票数量必须为负数
            if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype) && new BigDecimal(map.get("num").toString()).compareTo(BigDecimal.ZERO) >= 0) {
                // Red rows need a quantity below zero; the check reads the value just stored.
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("负数发票'数量'必须为负数", "InvoiceBatchFileImportPlugin_179", "imc-sim-formplugin"), "num");
                addFlag = Boolean.FALSE;
            }
        }
        // 单价
        if (StringUtils.isNotBlank(map.get("unitprice"))) {
            String strPrice = map.get("unitprice").toString();
            int i = strPrice.indexOf('.');
            // Unit price gets the same rounding, but its 16-character limit counts a minus sign.
            if (i > 0 && (strPrice.length() - i) > 8) {
                strPrice = new BigDecimal(strPrice).setScale(8,
                        4).toString();
            }
            if (strPrice.length() > 16) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'单价'总长度不能大于16位", "InvoiceBatchFileImportPlugin_180", "imc-sim-formplugin"), "unitprice");
                addFlag = Boolean.FALSE;
            } else {
                try {
                    String invoiceType = (String) map.get("invoicetype");
                    String isElePaper = (String) map.get("iselepaper");
                    boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
                    // The stored price becomes the BigDecimal returned by PriceHelper, which the
                    // item mapping in checkAndFillData tests for when deriving the second price.
                    map.put("unitprice", PriceHelper.getValue(new BigDecimal(
                            map.get("unitprice").toString()), "单价", isAllEle));
                }
                catch (KDBizException e) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "unitprice");
                    addFlag = Boolean.FALSE;
                }
            }
        }
        // 金额
        if (StringUtils.isNotBlank(map.get("amount"))) {
            String amountmoney = map.get("amount").toString();
            // At most 12 integer digits; an accepted amount is rounded HALF_UP to two decimals and
            // trailing zeros are stripped, so '100.50' is stored as 100.5 and '100.00' as 1E+2.
            if (!bigDecimalRegexCheck(12, null, amountmoney)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'金额'(单价和数量的乘积)整数位最多12位", "InvoiceBatchFileImportPlugin_181", "imc-sim-formplugin"), "amount");
                addFlag = Boolean.FALSE;
            }else {
                //计算金额
                BigDecimal calcAmount = new BigDecimal(amountmoney).setScale(2,
                        4).stripTrailingZeros();
                map.put("amount", calcAmount);
            }
            // 负数发票金额必须为负数
            if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype) && new BigDecimal(amountmoney).compareTo(BigDecimal.ZERO) >= 0) {
                // Red rows need a negative amount and blue rows other than discount rows a
                // positive one; both tests read the sheet string, not the rounded value.
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("负数发票'金额'必须为负数", "InvoiceBatchFileImportPlugin_182", "imc-sim-formplugin"), "amount");
                addFlag = Boolean.FALSE;
            }
            // 正数发票金额必须为正数
            Object rowType = map.get("rowtype");
            if (IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype) && !"1".equals(rowType) && new BigDecimal(
                    amountmoney).compareTo(BigDecimal.ZERO) <= 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("正数发票'金额'必须为正数", "InvoiceBatchFileImportPlugin_183", "imc-sim-formplugin"), "amount");
                addFlag = Boolean.FALSE;
            }
        }
        // 税额
        if (StringUtils.isNotBlank(map.get("tax"))) {
            String taxamount = map.get("tax").toString();
            // Tax follows the same 12-digit rule and rounding, and red rows need a negative tax.
            if (!bigDecimalRegexCheck(12, null, taxamount)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'税额'整数位最多12位", "InvoiceBatchFileImportPlugin_184", "imc-sim-formplugin"), "tax");
                addFlag = Boolean.FALSE;
            } else {
                map.put("tax", new BigDecimal(taxamount).setScale(2,
                        4).stripTrailingZeros());
            }
            // 负数发票税额必须为负数
            if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype) && new BigDecimal(taxamount).compareTo(BigDecimal.ZERO) >= 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("负数发票'税额'必须为负数", "InvoiceBatchFileImportPlugin_185", "imc-sim-formplugin"), "tax");
                addFlag = Boolean.FALSE;
            }
        }
        // 折扣金额整数位最多12位，小数位最多2位，且2位时，长度不能超过12位
        if (StringUtils.isNotBlank(map.get("discountamount"))) {
            // Checked without its minus sign. A value passing the 12-digit, 2-decimal pattern is
            // left untouched; a dotted value failing only for extra decimals is rounded to two
            // places, e.g. '12.345' becomes 12.35.
            String strDiscount = map.get("discountamount").toString().replace("-", "");
            if (!floatRegexCheck(12, 2, strDiscount)) {
                if (strDiscount.contains(".")) {
                    // A dotted value with more than 12 integer digits, or an undotted value
                    // failing the pattern such as '0123', records the 12-digit error.
                    if (!floatRegexCheck(12, null, strDiscount)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'折扣金额'整数位最多12位", "InvoiceBatchFileImportPlugin_186", "imc-sim-formplugin"), "discountamount");
                        addFlag = Boolean.FALSE;
                    } else if (new BigDecimal(strDiscount).setScale(2,
                            4).toString().length() > 12) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'折扣金额'小数部分大于等于2位时，总长度不能大于12位", "InvoiceBatchFileImportPlugin_187", "imc-sim-formplugin"), "discountamount");
                    } else {
                        // 折扣金额
                        map.put("discountamount", new BigDecimal(strDiscount).
                                setScale(2, 4));
                    }
                } else {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager.loadKDString("'折扣金额'整数位最多12位", "InvoiceBatchFileImportPlugin_186", "imc-sim-formplugin"), "discountamount");
                    addFlag = Boolean.FALSE;
                }
            }
        }
        return addFlag;
    }

    private Boolean checkRegexEmail( String email) {
        String regex2 = "[a-zA-Z0-9_]+@[a-zA-Z0-9]+(\\.[a-zA-Z]+)";
        Pattern patten = Pattern.compile(regex2);
        Matcher matcher = patten.matcher(email);
        return matcher.matches();
    }

    /**
     * 数字类型的正则校验
     *
     * @param integerLen 小数点左边数值的位数
     * @param decimalLen 小数点右边的数值位数
     * @param param 待校验的对象
     * @return true -- 校验通过，  false -- 校验不通过
     */
    private Boolean floatRegexCheck( Integer integerLen, Integer decimalLen, String param) {
        // '0' passes outright, because the pattern below requires a leading non-zero digit or a
        // '0.' prefix.
        if ("0".equals(param)) {
            return Boolean.TRUE;
        }
        if (decimalLen == null) {
            // Without a decimal length only the part before the first dot is measured:
            // '1234567890123.5' has 13 digits and fails a limit of 12.
            String prefix = param.split("\\.")[0];
            return prefix.length() > integerLen ? Boolean.FALSE : Boolean.TRUE;
        }
        // For 12 and 2 the pattern accepts a non-zero-led integer of up to 12 digits with up to 2
        // decimals, or '0.' with up to 2 digits: '123.45' and '0.5' pass, '123.456' and '00.1'
        // fail; matches() needs the whole string.
        String regex2 = "^([1-9][0-9]{0," + (integerLen -1) + "}(\\.[0-9]{1," + decimalLen  +  "})?)|(0\\.[0-9]{0," + decimalLen +  "})$";
        Pattern patten = Pattern.compile(regex2);
        Matcher matcher = patten.matcher(param);
        return matcher.matches();
    }

    /**
     * 数字类型的位数校验
     *
     * @param integerLen 小数点左边数值的位数
     * @param decimalLen 小数点右边的数值位数
     * @param param 待校验的对象
     * @return true -- 校验通过，  false -- 校验不通过
     */
    private Boolean bigDecimalRegexCheck( Integer integerLen, Integer decimalLen, String param) {
        // Blank input fails; non-numeric input makes the BigDecimal constructor throw
        // NumberFormatException.
        if (StringUtils.isBlank(param)) {
            return Boolean.FALSE;
        }
        // Integer digits are precision minus scale after stripping zeros: '1234.500' becomes
        // 1234.5, precision 5, scale 1, four digits; '100' becomes 1E+2, precision 1, scale -2,
        // three digits.
        BigDecimal decimal = new BigDecimal(param).stripTrailingZeros();
        int precision = decimal.precision();
        int scale = decimal.scale();
        // A null limit disables that side; baseFieldCheck passes null for decimals, so only
        // integer digits are limited there.
        return (null == decimalLen || scale <= decimalLen) && (null == integerLen || precision - scale <= integerLen);
    }
}
