/*
 * Runs an import dialog for the item lines of an original bill. It reads an uploaded Excel sheet,
 * turns text labels into codes, checks every row in parallel, and then either hands the rows back
 * to the parent form or writes an error workbook. It can also export a saved bill's items in the
 * same template layout, and it offers the template for download. An upload moves through
 * uploadFile, fillInData, checkOriginalBill (one task per row, calling the per-field check
 * methods) and createNewList, and each stage changes the same row maps in place. The first row's
 * tax-inclusive flag is kept in instance fields between uploads, and every row must match it.
 * Export and import share the template directory, the two-row offset and the text mappings for row
 * type and policy flag, so an export with the item id column can be imported again in update mode,
 * where each row is matched by position to the parent's item ids.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.TotalTaxWC;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads these custom params from the parent dialog: orgId, invoicetype, iselepaper, specialtype,
 * UPDATE_ITEM and id. In update mode it also reads one entry per row position ("0", "1", …) that
 * holds that row's item id.
 */
public class OriginalBillItemsImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillItemsImportPlugin.class);

    /**
     * Upload parsing, the template download and the export all use this directory and JSON field
     * descriptor, so the template layout and the column codes must change together.
     */
    private static final String TEMPLATE_DIR = "excel_templates";
    private static final String TEMPLATE_JSON_NAME = "originalBillItems.json";


    /**
     * These limits are compared with GBKUtils.getGBKLength results. UNIT_LENGTH and
     * SPECIFICATION_LENGTH limit unit and specification in both common checks, which either cut or
     * reject longer values depending on the issue-invoice setting.
     */
    public static final int GOODSNAME_LENGTH = 92;
    public static final int UNIT_LENGTH = 22;
    public static final int SPECIFICATION_LENGTH = 40;
    /**
     * Row-map key and field code of the item id column, which the export writes only when
     * UPDATE_ITEM is set.
     */
    private static final String ITEM_PK = "itempk";

    /**
     * Holds the path of the last uploaded file. A new path sets isChangeHSBZ, and the next
     * validation run then copies the first row's flag into FirstRowHSBZ. Uploading the same path
     * again keeps the earlier value.
     */
    private String InputFilePath =null;
    private boolean isChangeHSBZ =false;
    /**
     * Holds "1" or "0". In checkOriginalBill every row's flag, with anything other than "1" read
     * as "0", is compared against this value, and a mismatch fails the row.
     */
    private String FirstRowHSBZ =null;

    @Override
    public void registerListener(EventObject e) {
        // Each of these keys is handled in click(). Reset and cancel share one branch.
        addClickListeners("btn_data_export", "btn_download_template", "btn_reset_file", "btn_upload", "btn_cancel");

        Image label = this.getControl("btn_file_upload");
        label.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, "filepanel");
    }

    /**
     * Receives the uploaded path, its stream and a workbook that is already open; only the path
     * and the workbook are used. Nothing happens unless the suffix is recognised as Excel.
     * Messages for empty or oversized sheets stop the import before parsing.
     */
    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        // A changed path arms the first-row flag capture. Without this, every row would be
        // compared against the flag from an earlier file.
        if (!filepath.equals(this.InputFilePath)){
            this.InputFilePath=filepath;
            this.isChangeHSBZ = true;
        }
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        Object invoiceType = this.getView().getFormShowParameter().getCustomParam("invoicetype");
        Object isElePaperStr = this.getView().getFormShowParameter().getCustomParam("iselepaper");
        // Rows count as electronic when InvoiceUtils reports an all-electronic type or iselepaper
        // is "1". The flag only reaches checkPriceNum, which passes it to PriceHelper.getValue for
        // derived unit prices.
        boolean isElePaper = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaperStr);
        // Checks the import permission against the dialog's orgId before any sheet content is
        // read.
        PermissionHelper.checkPermission("sim", "sim_original_bill"
                , DynamicObjectUtil.getDynamicObjectLongValue(orgId), ImcPermItemEnum.IMC_IMPORT);
        // 根据原文件解析需要显示的字段
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        // The suffix keeps its dot, e.g. "items.xlsx" gives ".xlsx". The same suffix names the
        // error workbook.
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        if(ExcelHelper.isExcelFile(suffix)) {
            // Data starts at row index 2, and the header is read from row 1. Because getLastRowNum
            // is zero-based, a last index of 4 gives 4 - 2 + 1 = 3 data rows.
            int startRow = 2;
            int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
            if(dataNum < 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填充数据再引入", "OriginalBillItemsImportPlugin_0", "imc-sim-formplugin", new Object[0]),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // Sheets with more than 5000 data rows are refused as a whole, not cut.
            if(dataNum > 5000) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("一次最多引入5000行明细信息", "OriginalBillItemsImportPlugin_1", "imc-sim-formplugin", new Object[0]),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // Loads the template field list, renames it for sim_original_bill, and keeps the
            // fields found in the sheet's header row. The map keeps the first field on a duplicate
            // code. Every check uses it to find the cell that gets an error message.
            List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR,TEMPLATE_JSON_NAME);
            ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
            List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow -1), fileFieldList);
            Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1,v2)->v1));

            // Uses a concurrent map because the row tasks in checkOriginalBill write messages at
            // the same time. The starting capacity is half the row count.
            Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
            // Each parsed map carries its source Row under "row", and later checks use it to mark
            // the failing cell.
            List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
            if(CollectionUtils.isEmpty(list)) {
                // 当没有数据的时候提示
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填充数据再引入", "OriginalBillItemsImportPlugin_0", "imc-sim-formplugin", new Object[0]),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // Must run before validation, because the checks expect the codes "1"/"2" for row type
            // and "0"/"1" for the flags, not the sheet's text labels.
            fillInData(list);
            Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, errMap, isElePaper);
            // The value is the AtomicInteger itself, so it is read back through toString.
            int successSize = Integer.parseInt(returnMap.get("successSize").toString());

            LOGGER.info(String.format("OriginalBillItemsImportPlugin uploadFile successSize:%s,listSize:%s", successSize,list.size()));

            // Error output is chosen only when some row failed and a message was recorded.
            // Otherwise the rows, already changed by the checks, are expanded and returned.
            if(successSize != list.size() && errMap.size() > 0) {
                ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName,
                        this, "sim_original_bill_import", "sim_inv_import_result");
            } else {
                super.resetFile();
                // Expansion adds the generated discount rows and backup fields before the list
                // goes to the parent form, and the dialog closes right after.
                List<Map<String, Object>> result = createNewList(list);
                this.getView().returnDataToParent(result);
                // 关闭当前页面
                this.getView().close();
            }
        }
    }

    /**
     * Normalizes rows in place and in list order, so row i always sees row i-1 already normalized.
     * Amount, tax and taxamount are rounded to two places half-up, e.g. "12.345" becomes "12.35";
     * non-numeric text is left for the checks to reject. Labels become codes. A discount row can
     * take missing tax rate and goods code from the row above.
     */
    private void fillInData(List<Map<String, Object>> list) {
        for (int i = 0; i < list.size(); i++) {
            Map<String,Object> currentRow = list.get(i);
            String itemAmount = (String) currentRow.get("amount");
            if (StringUtils.isNotBlank(itemAmount) && BigDecimalUtil.isNumber(itemAmount)){
                String amountStr = new BigDecimal(itemAmount).setScale(2, RoundingMode.HALF_UP).toPlainString();
                currentRow.put("amount",amountStr);
            }
            String itemTax = (String) currentRow.get("tax");
            if (StringUtils.isNotBlank(itemTax) && BigDecimalUtil.isNumber(itemTax)){
                String itemTaxStr = new BigDecimal(itemTax).setScale(2,RoundingMode.HALF_UP).toPlainString();
                currentRow.put("tax",itemTaxStr);
            }
            String taxAmount = (String) currentRow.get("taxamount");
            if (StringUtils.isNotBlank(taxAmount) && BigDecimalUtil.isNumber(taxAmount)){
                String taxAmountStr = new BigDecimal(taxAmount).setScale(2,RoundingMode.HALF_UP).toPlainString();
                currentRow.put("taxamount",taxAmountStr);
            }
            // 行类型映射
            Object currentRowType = currentRow.get("rowtype");
            Object policyLogo = currentRow.get("policylogo");
            Object hsbz = currentRow.get("hsbz");
            // Text that is neither label nor blank stays as typed; checkOriginalBill later rejects
            // it as a wrong row type.
            if("折扣行".equals(currentRowType)) {
                currentRow.put("rowtype","1");
            } else if("普通商品行".equals(currentRowType) || StringUtils.isBlank(currentRowType)) {
                currentRow.put("rowtype","2");
            }
            // 获取最终行类型
            currentRowType = currentRow.get("rowtype");
            // 优惠政策映射，默认为不享受
            if (StringUtils.isBlank(policyLogo) || "不享受".equals(policyLogo)) {
                // Blank or "不享受" becomes "0" and "享受" becomes "1"; any other text stays as typed.
                currentRow.put("policylogo", "0");
            } else if ("享受".equals(policyLogo)) {
                currentRow.put("policylogo","1");
            }

            // 含税标志映射
            if (StringUtils.isBlank(hsbz) || "不含税".equals(hsbz)) {
                // Blank or "不含税" becomes "0" and "含税" becomes "1", so a blank flag counts as
                // tax-exclusive.
                currentRow.put("hsbz", "0");
            } else if ("含税".equals(hsbz)) {
                currentRow.put("hsbz","1");
            }
            // 获取最终优惠政策标志和政策内容
            policyLogo = currentRow.get("policylogo");
            Object policyContants = currentRow.get("policycontants");
            // 如果当前行为折扣行，则需要处理当前行未填充数据
            if ("1".equals(currentRowType)) {
                Object currentRowTaxRate = currentRow.get("taxrate");
                Object currentRowGoodsCode = currentRow.get("goodscode");
                if (i!=0){
                    Map<String, Object> lastRow = list.get(i - 1);
                    Object lastRowType = lastRow.get("rowtype");
                    Object discountAmount = lastRow.get("discountamount");
                    Object discountRate = lastRow.get("discountrate");
                    Object lastRowPolicyLogo = lastRow.get("policylogo");
                    Object lastRowPolicyConstant = lastRow.get("policycontants");
                    if (StringUtils.isBlank(policyLogo)) {
                        currentRow.put("policylogo",lastRowPolicyLogo);
                    }
                    if (StringUtils.isBlank(policyContants)) {
                        currentRow.put("policycontants",lastRowPolicyConstant);
                    }
                    // 填充税率和商品编码信息
                    if ((StringUtils.isBlank(lastRowType) || "2".equals(lastRowType))
                            && StringUtils.isBlank(discountAmount)
                            && StringUtils.isBlank(discountRate)) {
                        // Tax rate and goods code are copied only when the row above is a plain
                        // goods row with neither discount amount nor discount rate. For example,
                        // above-row rate 0.13 with no discount fills a blank discount-row rate
                        // with 0.13.
                        if (StringUtils.isBlank(currentRowTaxRate)) {
                            currentRow.put("taxrate",lastRow.get("taxrate"));
                        }
                        if (StringUtils.isBlank(currentRowGoodsCode)) {
                            currentRow.put("goodscode",lastRow.get("goodscode"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the list returned to the parent. Each row keeps backup copies (ori*, remainvalid*) of
     * its amounts and descriptive fields. A discount row loses its quantity and price fields. A
     * plain row that carried a discount amount or rate is followed by a generated discount row. A
     * LinkedList is used because generated rows are inserted between source rows.
     */
    private List<Map<String, Object>> createNewList(List<Map<String, Object>> list) {
        LinkedList<Map<String,Object>> result = new LinkedList<>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Map<String,Object> row = list.get(i);
            Object rowType = row.get("rowtype");
            String disCountAmount = (String)row.get("discountamount");
            String disCountRate = (String)row.get("discountrate");
            boolean isIncludeTax = "1".equals(row.get("hsbz"));

            // Turns a rate into an amount. Tax-exclusive rows apply the rate to amount and
            // tax-inclusive rows to taxamount. For example, rate 0.1 on amount "200.00" gives
            // "20.00". The rate here is the value checkDiscountData already replaced with its
            // parsed form.
            if (StringUtils.isBlank(disCountAmount) && StringUtils.isNotBlank(disCountRate)) {
                // 计算折扣金额
                String amount = (String)row.get("amount");
                String taxAmount = (String)row.get("taxamount");
                if (isIncludeTax) {
                    disCountAmount = new BigDecimal(disCountRate).multiply(new BigDecimal(taxAmount))
                            .setScale(2, RoundingMode.HALF_UP).toPlainString();
                } else {
                    disCountAmount = new BigDecimal(disCountRate).multiply(new BigDecimal(amount))
                            .setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
            }
            // The returned rows never carry discount fields; only the local disCountAmount keeps
            // the value for the generated row.
            row.put("discountamount",null);
            row.put("discountrate",null);
            // 备份原始字段
            if (isIncludeTax) {
                row.put("remainvalidamount", row.get("taxamount"));
            } else {
                row.put("remainvalidamount", row.get("amount"));
            }
            row.put("origoodsname", row.get("goodsname"));
            row.put("orispecification", row.get("specification"));
            row.put("orinum", row.get("num"));
            row.put("oritaxamount", row.get("taxamount"));
            row.put("oriunit", row.get("unit"));
            row.put("remainvalidtax",row.get("tax"));
            row.put("remainvalidnum",row.get("num"));
            result.add(row);
            // Runs after the backups are copied, so clearItemData also empties a discount row's
            // oriunit, orinum, orispecification and remainvalidnum.
            if ("1".equals(row.get("rowtype"))) {
                clearItemData(row);
            }
            // Generates a row only for a plain row with a discount, and only when the next row is
            // not already a discount row or this is the last row. For example, [plain with
            // discount 20.00, plain] becomes [plain, generated -20.00, plain].
            if (i + 1<size && "2".equals(rowType) && !"1".equals(list.get(i + 1).get("rowtype")) && StringUtils.isNotBlank(disCountAmount)) {
                    result.add(createNewDiscount(row,disCountAmount,isIncludeTax));
            } else if (i + 1 == size && "2".equals(rowType) && StringUtils.isNotBlank(disCountAmount)) {
                result.add(createNewDiscount(row,disCountAmount,isIncludeTax));
            }
        }
        return result;
    }

    /**
     * Copies every entry of the discounted row, so goods name, code, tax rate, policy fields and
     * the "row" reference carry over. The amounts are then replaced with negated values that split
     * into amount and tax.
     */
    private Map<String, Object> createNewDiscount(Map<String, Object> row, String disCountAmount, boolean isIncludeTax) {
        HashMap<String, Object> discountMap = new HashMap<>();
        for(Map.Entry<String,Object> entry : row.entrySet()) {
            discountMap.put(entry.getKey(), entry.getValue());
        }
        String taxRate = (String)row.get("taxrate");
        discountMap.put("rowtype","1");
        BigDecimal discountTaxAmountValue,discountAmountValue;
        BigDecimal discountTax;
        if (isIncludeTax) {
            discountTaxAmountValue = new BigDecimal(disCountAmount).negate();
            // Tax-inclusive case: -11.30 at rate 0.13 gives amount -11.30 / 1.13 = -10.00 and tax
            // -1.30. Tax is taken as the difference, so amount plus tax always equals taxamount.
            discountAmountValue = discountTaxAmountValue.divide(BigDecimal.ONE.add(new BigDecimal(taxRate)),2, RoundingMode.HALF_UP);
            discountTax = discountTaxAmountValue.subtract(discountAmountValue);
        } else {
            discountAmountValue = (new BigDecimal(disCountAmount)).negate();
            // Tax-exclusive case: amount -10.00 at rate 0.13 gives tax -1.30 (two places, half-up)
            // and taxamount -11.30.
            discountTax = new BigDecimal(taxRate).multiply(discountAmountValue).setScale(2,RoundingMode.HALF_UP);
            discountTaxAmountValue = discountAmountValue.add(discountTax);
        }
        discountMap.put("tax", discountTax.toPlainString());
        discountMap.put("amount", discountAmountValue.toPlainString());
        discountMap.put("taxamount", discountTaxAmountValue.toPlainString());
        discountMap.put("oritaxamount", discountMap.get("taxamount"));
        // Stores a BigDecimal here, while the other amount entries of the generated row are plain
        // strings.
        discountMap.put("remainvalidamount", isIncludeTax? discountTaxAmountValue : discountAmountValue);
        discountMap.put("remainvalidtax",discountTax.toPlainString());
        discountMap.put("discountamount", null);
        discountMap.put("discountrate", null);
        clearItemData(discountMap);
        return discountMap;
    }

    /**
     * Checks all rows, one task per row on a fixed pool, and blocks until every task has finished.
     * It returns a map whose "successSize" is the number of rows that passed every check, and
     * messages go to errMap. The tasks change the row maps in place (goods code, normalized tax
     * rate, tax class data, derived amounts and prices), and createNewList later returns these
     * changed maps.
     */
    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> itemList, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isAllEle) {

    	// 商品名称与匹配到的商品编码
    	Map<String, String> checkGoodsCodeMap = new ConcurrentHashMap<>();

    	DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(RequestContext.get().getOrgId());
    	// The fieldtolong setting selects cutting or rejecting for over-long unit, specification
    	// and goods name. When it matches neither value, over-long fields pass unchanged.
    	boolean isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"));// 超过字段设置--超过限制时截取处理
    	boolean isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"));// 超过字段设置--超过限制时提示

    	// 商品信息开关
    	Object org = this.getView().getFormShowParameter().getCustomParam("orgId");
    	long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);

        // When the goods-info switch is off, no cache lookup or goods matching happens, and rows
        // keep the goods codes typed in the sheet.
        boolean goodsInfoSwitch = getGoodsInfoSwitch(orgId);

        /*
        如果商品信息开启需要查询 对应关系
         */
        if (goodsInfoSwitch) {
            Set<String> codeSet= Sets.newHashSet();
		    Set<String> nameSet= Sets.newHashSet();
            Set<String> materialTypeSet = Sets.newHashSet();
            // Fills the code, name and material-type sets from the rows. Codes and names are then
            // looked up in the goods cache for the request's org.
            MaterialToGoodsInfoHelp.intiQuerySet(codeSet, nameSet, materialTypeSet, itemList);

            Map<String, DynamicObject> goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number", RequestContext.get().getOrgId(), codeSet);
            Map<String, DynamicObject> goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", RequestContext.get().getOrgId(), nameSet);

            MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, false);
            // 根据导入信息匹配开票项
            matchingOriginalBillItems(itemList, goodsCodeMap, goodsNameMap);

        }


    	// Shared by all row tasks, so it must be atomic. A row adds one only when its local
    	// checkFlag stayed true.
    	AtomicInteger successSize = new AtomicInteger();

    	ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
    	// Sized to the row count. Each task counts down in finally, so await returns even when a
    	// task throws.
    	CountDownLatch countdownlatch = new CountDownLatch(itemList.size());
    	Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    	Object update_item = params.get("UPDATE_ITEM");
    	// Update mode is on only when the param holds the exact text "UPDATE_ITEM".
    	boolean updateItem = "UPDATE_ITEM".equals(update_item);// 明细 更新标识
    	String specialtype = (String) params.get("specialtype");
    	// Captured on the calling thread. Each task installs a copy on its worker thread before
    	// calling helpers that use RequestContext.
    	RequestContext requestContext = RequestContext.get();
    	// Adds up the absolute tax errors of all rows that supply a tax. The running total is
    	// compared with a global limit, so which row first fails on it depends on task completion
    	// order.
    	TotalTaxWC totalTaxWC = new TotalTaxWC(BigDecimal.ZERO);
    	boolean isFarmSaleTaxRateCode = false;
    	boolean billFarmSaleTaxRateCode = isFarmSaleTaxRateCode;
    	// 各行并发校验时会改写本行数据，上一行取校验前的副本
    	List<Map<String, Object>> importedRows = new ArrayList<>(itemList.size());
    	// The copies are made after goods matching and before any task normalizes tax rates.
    	// Previous-row lookups therefore see the rate as imported, which is why that rate is
    	// normalized again where it is compared. The copies are shallow, so the Row objects are
    	// shared.
    	itemList.forEach(item -> importedRows.add(new HashMap<>(item)));
		for (int i = 0; i < itemList.size();i++){
			int index = i;
			// Set on the calling thread before the first task is submitted, so all tasks compare
			// against the same value.
			if (this.isChangeHSBZ && i==0){
				Map<String, Object> firstMap = itemList.get(index);
				this.FirstRowHSBZ= "1".equals(firstMap.get("hsbz")) ? "1" : "0";
				this.isChangeHSBZ=false;
			}
			executorService.execute(()->{
				RequestContext.copyAndSet(requestContext);
				Map<String, Object> originalItemMap = itemList.get(index);
				Row row = (Row) originalItemMap.get("row");
				try {
					boolean checkFlag = true;
					boolean isItemAmountCheck = false;// 是否进行单价、数量、金额三者校验
					// 明细id
					Object itemPk = originalItemMap.get(ITEM_PK);
					// Any flag other than "1", including unknown text, counts as "0" for this
					// comparison.
					String currentHSBZ = "1".equals(originalItemMap.get("hsbz")) ? "1" : "0";
					if (updateItem && StringUtils.isBlank(itemPk)) {
						// 针对已经有推到下游的单据，只能做更新操作，请先导出明细数据后再导入明细数据
						ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("明细id为空，针对已经有推到下游的单据，只能做更新操作，请先导出明细数据后再导入明细数据", "OriginalBillItemsImportPlugin_8", "imc-sim-formplugin", new Object[0]), errMap);
						checkFlag = false;
					}
					// For example, a first row marked "1" and this row marked "0" fails here, so
					// one file cannot mix tax-inclusive and tax-exclusive rows.
					if (!FirstRowHSBZ.equals(currentHSBZ)) {
						ExcelHelper.setErrorMessage(row, fieldMap.get("hsbz"), ResManager.loadKDString("含税标志有误", "OriginalBillItemsImportPlugin_9", "imc-sim-formplugin", new Object[0]), errMap);
						checkFlag = false;
					}

					// 优化商品信息
					String goodsCode = (String) originalItemMap.get("goodscode");
					String invoiceType = (String) params.get("invoicetype");// 发票类型
                    if (!this.checkRowMark(originalItemMap, fieldMap, errMap)) {
                        checkFlag = false;
                    }

					// Goods codes are shared between rows through checkGoodsCodeMap, keyed by
					// goods name. A name already resolved by another task reuses that code.
					// Otherwise MaterialToGoodsInfoHelp.setGoodsInfoByInstitute receives the
					// shared map.
					if (goodsInfoSwitch) {
						Object goodsName = originalItemMap.get("goodsname");
						String mergerCode = checkGoodsCodeMap.get(goodsName);
                        if (StringUtils.isBlank(mergerCode)) {
                        	MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(originalItemMap, checkGoodsCodeMap);
                        } else {
                            originalItemMap.put("goodscode", mergerCode);
                        }
	                }

				// Update mode checks only ids and unit/specification lengths, then returns early
				// and skips the row-type, tax, policy and amount checks. For example, param "0" =
				// "1001" and row 0 with itempk "1001" passes. The field check runs only when the
				// id check passed.
				if (updateItem) {
				    // 明细导入 更新 行id校验
				    if (!checkPk(index, itemPk, originalItemMap, fieldMap, errMap)) {
				        checkFlag = false;
				    } else if (!this.checkItemCommonSimple(originalItemMap, fieldMap, errMap, isHint, isSplit)) {
				        // 字段校验
				        checkFlag = false;
				    }
				    // Repeats the positional id comparison with String.valueOf on both sides and
				    // adds a message asking for a fresh export.
				    Object pk = params.get(String.valueOf(index));
				    if (!String.valueOf(itemPk).equals(String.valueOf(pk))) {
				        ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("请确认id或行顺序调整或则行新增等，请重新导出明细后导入", "OriginalBillItemsImportPlugin_10", "imc-sim-formplugin", new Object[0]), errMap);
				        checkFlag = false;
				    }
				    if (checkFlag) {
				        successSize.getAndIncrement();
				    }
				    return;
				}
		        // The parsed row must hold a boolean "flag" entry. A false value fails the row,
		        // and a missing entry throws, which the catch below turns into a row error.
		        if (!(boolean) originalItemMap.get("flag")){
					checkFlag = false;
				}
		        String rowType = (String) originalItemMap.get("rowtype");
				// A discount row fails when it is first or directly follows another discount row.
				// Its amounts and previous-row relationships are then checked against the pre-task
				// copy of the row above.
				if ("1".equals(rowType)){
					// 折扣行如果是第一行则不行，
					if (index==0 || "1".equals(importedRows.get(index - 1).get("rowtype"))){
						// 2上一行也不能是1
						checkFlag=false;
						ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("折扣行的上一行必须为普通商品行", "OriginalBillItemsImportPlugin_11", "imc-sim-formplugin", new Object[0]), errMap);
				    }
					Map<String, Object> lastRowMap = null;
					if (index>0){
						lastRowMap = importedRows.get(index - 1);
				    }
					// Receives null for the first row, which makes checkDiscountRow report the
					// missing previous row as well.
					if (!this.checkDiscountRow(lastRowMap, originalItemMap, fieldMap, errMap)) {
				        checkFlag = false;
				    }
					// A plain row that already has a discount amount or rate gets a generated
					// discount row in createNewList. An explicit discount row after it is refused
					// so the line is not discounted twice.
					if (null !=lastRowMap){
						String lastRowDiscountRate = (String)lastRowMap.get("discountrate");
						String disCountAmount = (String) lastRowMap.get("discountamount");
						if (StringUtils.isNotBlank(lastRowDiscountRate) || StringUtils.isNotBlank(disCountAmount)){
							ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("上一行有折扣金额或折扣率的商品行，当前行不能为折扣行", "OriginalBillItemsImportPlugin_12", "imc-sim-formplugin", new Object[0]), errMap);
				    		checkFlag=false;
				    	}
				    }
				}else if (!"2".equals(rowType)){
					checkFlag=false;
					ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("行性质有误", "OriginalBillItemsImportPlugin_13", "imc-sim-formplugin", new Object[0]), errMap);
				}
				// Runs before the tax class lookup below fills goodssimplename. The name-length
				// rule therefore sees whatever value that key holds at this moment.
				if (!this.checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit)) {
		            checkFlag = false;
				}
				String currentRowType = (String)originalItemMap.get("rowtype");
				// A discount row with a blank code is checked against the previous row's code. The
				// earlier check has already failed any discount row in the first position.
				if (index  > 0 && "1".equals(currentRowType) && StringUtils.isBlank(goodsCode)){
		        	// 如果是折扣行的商品编码为空则让这一行和上一行保持一致。由于上面做过校验上一行一定存在
		            goodsCode = (String) itemList.get(index - 1).get("goodscode");
		    	}
		    	// 税收编码校验编码是否存在，是否为非零负
		    	DynamicObject taxClassCode = null;
		    	// A blank code or a failed lookup leaves taxClassCode null, and the row fails. The
		    	// tax-rate and policy checks below then do not run.
		    	if (StringUtils.isNotBlank(goodsCode)){
					taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
		    	}
		    	if (null == taxClassCode){
					checkFlag = false;
					ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("税收分类编码为汇总项或不存在", "OriginalBillItemsImportPlugin_14", "imc-sim-formplugin", new Object[0]), errMap);
		        } else {
					// taxratecodeid first holds the primary key. When the tax rate is valid it is
					// replaced further down with the DynamicObject itself.
					originalItemMap.put("taxratecodeid", taxClassCode.getPkValue());
					originalItemMap.put("goodssimplename", taxClassCode.getString("simplename"));
					// 校验政策内容跟政策标识
					String policyContants = String.valueOf(originalItemMap.get("policycontants"));// zzstsgl
					String taxRate = (String) originalItemMap.get("taxrate");
					// A rate that fails ExcelHelper.isNormalTaxRate fails the row, and the amount
					// checks are skipped. A valid one is replaced by its getDBTaxRate form.
					if (ExcelHelper.isNormalTaxRate(taxRate)) {
						// 规范化税率
						taxRate = ExcelHelper.getDBTaxRate(taxRate);
						originalItemMap.put("taxrate", taxRate);
						taxClassCode.getBigDecimal("taxrate");
						String policyLogo = (String) originalItemMap.get("policylogo");
						boolean noUsePolicy = StringUtils.isBlank(policyLogo) || "0".equals(policyLogo);
						Object lastRowTaxRate = null;
						if (index > 0) {
							Map<String, Object> lastRow = importedRows.get(index - 1);
							Object lastRowType = lastRow.get("rowtype");
							Object discountRate = lastRow.get("discountrate");
							Object discountAmount = lastRow.get("discountamount");
							Object lastPolicyLogo = lastRow.get("policylogo");
							lastRowTaxRate = ExcelHelper.getDBTaxRate((String) lastRow.get("taxrate"));
							// 如果上一行是普通商品行，且没有折扣，且上一行享受优惠政策，当前行未填写时视为享受
							if ("2".equals(lastRowType) && StringUtils.isBlank(discountRate) && StringUtils.isBlank(discountAmount)
									&& "1".equals(lastPolicyLogo) && StringUtils.isBlank(policyLogo)) {
								// A row below a plain, undiscounted row that has the policy, and
								// which leaves its own flag blank, is treated as having the policy
								// for the special-contents rate check.
								noUsePolicy = false;
							}
						}
						// 校验折扣行的税率是否与被折扣行的税率一致
						if ("1".equals(currentRowType) && !String.valueOf(taxRate).equals(lastRowTaxRate)) {
							ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("折扣行的税率必须和上一行税率一致", "OriginalBillItemsImportPlugin_15", "imc-sim-formplugin", new Object[0]), errMap);
							checkFlag = false;
						}
						// 校验其他政策为特殊政策的内容
						if (!noUsePolicy && policyContants.contains(ReducedHelper.REDUCED_PRIVILEGE_TYPE_SPECIAL)) {
							BigDecimal policyTaxRate = ReducedHelper.getReducedTaxRate(policyContants);
							if (new BigDecimal(taxRate).compareTo(policyTaxRate) != 0) {
								ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率和优惠政策内容不匹配", "OriginalBillItemsImportPlugin_16", "imc-sim-formplugin", new Object[0]), errMap);
								checkFlag = false;
							}
						}
						originalItemMap.put("taxratecodeid", taxClassCode);
						// 校验税率内容情况
						Map<String, Object> lastRowMap = null;
						if (index > 0) {
							lastRowMap = importedRows.get(index - 1);
						}
						// Only a row that passes the policy and rate check goes on to the price,
						// quantity and amount check, which needs a normalized rate.
						if (!checkTaxpremarkAndTaxRate(originalItemMap, fieldMap, errMap, lastRowMap)) {
							checkFlag = false;
						} else {
							isItemAmountCheck = true;
						}

					} else {
						checkFlag = false;
						ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率格式有误", "OriginalBillItemsImportPlugin_17", "imc-sim-formplugin", new Object[0]), errMap);
					}
				}
				// 如果是自产农产品专票，明细必须税率为0且享受免税政策
				if ("E12".equals(specialtype)) {
					// 校验如果不符合规则则添加到错误信息里
					Map<String, String> errorMsg = checkItems(originalItemMap);
					if (errorMsg.size() > 0) {
						checkFlag = false;
						ExcelHelper.setErrorMessage(row, fieldMap.get(errorMsg.get("key")),
								errorMsg.get("description"), errMap);
					}
				}
				// 校验折扣金额和折扣率数据的合理性
				if (!this.checkDiscountData(originalItemMap, fieldMap, errMap)) {
					checkFlag = false;
				}
				// Skipped when the rate or policy checks failed, so such rows are not counted in
				// the shared tax error total.
				if (isItemAmountCheck && !this.checkPriceNum(originalItemMap, fieldMap, errMap, totalTaxWC, isAllEle)) {
					checkFlag = false;
				}
				if (checkFlag) {
				    successSize.getAndIncrement();
				}
			    } catch (Exception e) {
			        ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), String.format(ResManager.loadKDString("该行明细校验出异常：%s", "OriginalBillItemsImportPlugin_64", "imc-sim-formplugin", new Object[0]), e.getMessage()), errMap);
				    LOGGER.error("明细导入出错", e);
				} finally {
					countdownlatch.countDown();
				}
			});
		}
		try {
			// Waits for all row tasks, then shuts the pool down. An interrupted wait is turned
			// into a KDBizException.
			countdownlatch.await();
			executorService.shutdown();
		} catch (Exception e) {
			throw new KDBizException(e.toString());
		}

		Map<String,Object> returnMap = Maps.newHashMapWithExpectedSize(2);
		returnMap.put("successSize",successSize);
    	return returnMap;
    }

	/**
	 * 自产农产品专票明细必须税率为0、享受优惠政策且政策内容为免税
	 */
	private Map<String, String> checkItems(Map<String, Object> originalItemMap) {
		Object policyLogo = originalItemMap.get("policylogo");// 优惠政策标识
		String taxRate = (String) originalItemMap.get("taxrate");
		Object policyConstant = originalItemMap.get("policycontants");// 当前只支持免税
		Map<String,String> result = new HashMap<>();// "description"  "key"
		// A rate that is missing or non-numeric keeps this non-zero fallback and so fails the
		// zero-rate rule.
		BigDecimal taxRateDecimalValue = BigDecimal.TEN;// 默认设置10，税率无法解析时校验失败
		try {
			taxRateDecimalValue = new BigDecimal(taxRate);
		} catch (Exception e) {
		}

		if (!"1".equals(policyLogo)) {
			result.put("key","policylogo");
			result.put("description",ResManager.loadKDString("优惠政策标识必须为：享受", "OriginalBillItemsImportPlugin_67", "imc-sim-formplugin", new Object[0]));
		}
		if (!"免税".equals(policyConstant)) {
			result.put("key","policycontants");
			result.put("description", ResManager.loadKDString("自产农产品销售发票明细优惠政策标识必须为免税", "OriginalBillItemsImportPlugin_68", "imc-sim-formplugin", new Object[0]));
		}
		if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
			result.put("key", "taxrate");
			result.put("description", ResManager.loadKDString("自产农产品销售发票税率必须为0", "OriginalBillItemsImportPlugin_69", "imc-sim-formplugin", new Object[0]));
		}
		return result;
	}

	/**
     * 为商品信息不完整的明细匹配开票项
     */
    private void matchingOriginalBillItems(List<Map<String, Object>> itemList, Map<String, DynamicObject> goodsCodeMap, Map<String, DynamicObject> goodsNameMap) {
        for (Map<String, Object> detail : itemList) {
            String spbm = (String) detail.get("spbm");
            String goodsName = (String) detail.get("goodsname");
            if (checkGoodsInfo(detail)) {
                LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                continue;
            }
            // detail 之前的商品信息来填充
            fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);

            if (!goodsCodeMap.containsKey(spbm) && !goodsNameMap.containsKey(goodsName)) {

                MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail, spbm, goodsName);

            } else {
                LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
            }
        }
    }

    // 校验折扣金额和折扣率是否合理，并处理折扣率的格式
	private boolean checkDiscountData(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
		String discountRate = (String) originalItemMap.get("discountrate");
		String discountAmount = (String) originalItemMap.get("discountamount");
		String amount = (String) originalItemMap.get("amount");
		Row row = (Row) originalItemMap.get("row");
		if (StringUtils.isNotBlank(discountAmount)){
			if (!ExcelHelper.isNormalExcelDiscountAmount(discountAmount)){
				ExcelHelper.setErrorMessage(row, fieldMap.get("discountamount"), ResManager.loadKDString("折扣金额应该为大于0的数", "OriginalBillItemsImportPlugin_22", "imc-sim-formplugin", new Object[0]), errMap);
				return false;
			}else {
				if (StringUtils.isNotBlank(amount) && ExcelHelper.isNormalExcelDiscountAmount(amount)){
					if (new BigDecimal(discountAmount).compareTo(new BigDecimal(amount))>0){
						ExcelHelper.setErrorMessage(row, fieldMap.get("discountamount"), ResManager.loadKDString("折扣金额应该小于等于金额", "OriginalBillItemsImportPlugin_23", "imc-sim-formplugin", new Object[0]), errMap);
						return false;
					}
				}
			}
		}else {
			if (StringUtils.isNotBlank(discountRate)){
				String parsedDiscountRate = ExcelHelper.parseExcelDiscountRate(discountRate);
				if (StringUtils.isBlank(parsedDiscountRate)){
					ExcelHelper.setErrorMessage(row, fieldMap.get("discountrate"), ResManager.loadKDString("折扣率有误", "OriginalBillItemsImportPlugin_24", "imc-sim-formplugin", new Object[0]), errMap);
					return false;
				}else {
					originalItemMap.put("discountrate",parsedDiscountRate);
				}
			}
		}
		return true;
	}

    /**
     * 行备注校验
     */
    private boolean checkRowMark(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        Row row = (Row) originalItemMap.get("row");
        String remark = (String) originalItemMap.get("remark");
        if (GBKUtils.getGBKLength(String.valueOf(remark)) > 100) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("remark"), ResManager.loadKDString("行备注长度不能超过100", "OriginalBillItemsImportPlugin_25", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        return true;
    }

    /**
     * 校验明细行id与导出时的行id一致
     */
    private boolean checkPk(int i, Object itemPkValue, Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Row row = (Row) originalItemMap.get("row");
        if(null == params) {
        	ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("不需要传入明细行id", "OriginalBillItemsImportPlugin_26", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }else {
            Object parentItemPk = params.get(String.valueOf(i));
            if(!String.valueOf(parentItemPk).equals(itemPkValue)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get(ITEM_PK), ResManager.loadKDString("明细行id不符,请先导出覆盖商品明细模版再导入", "OriginalBillItemsImportPlugin_27", "imc-sim-formplugin", new Object[0]), errMap);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验折扣行
     */
    private boolean checkDiscountRow(Map<String, Object> lastRowMap, Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        Row row = (Row) originalItemMap.get("row");
        if(null == lastRowMap) {
        	ExcelHelper.setErrorMessage(row, fieldMap.get("rowtype"), ResManager.loadKDString("折扣行的上一行必须为普通商品行", "OriginalBillItemsImportPlugin_11", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        String amountStr = (String) originalItemMap.get("amount");
        BigDecimal amount = new BigDecimal(amountStr);
        String lastRowAmountStr = (String) lastRowMap.get("amount");
        if (StringUtils.isBlank(lastRowAmountStr)){
        	ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("折扣行的上一行金额为空", "OriginalBillItemsImportPlugin_28", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        BigDecimal lastRowAmount = new BigDecimal(lastRowAmountStr);
        String lastRowNumStr = (String) lastRowMap.get("num");
        // This Row comes from the current row's map, so the previous-row messages below are
        // written on the discount row's cells.
        Row lastRow = (Row) originalItemMap.get("row");
        if(BigDecimal.ZERO.compareTo(amount) < 0) {
        	ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("折扣行的金额必须为负数", "OriginalBillItemsImportPlugin_29", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        if(BigDecimal.ZERO.compareTo(lastRowAmount) > 0) {
        	ExcelHelper.setErrorMessage(lastRow, fieldMap.get("amount"), ResManager.loadKDString("折扣行的上一行的金额必须为正数", "OriginalBillItemsImportPlugin_30", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        if (amount.abs().compareTo(lastRowAmount) >= 0) {
        	ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("折扣行的金额绝对值必须小于上一行的金额", "OriginalBillItemsImportPlugin_31", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        if(StringUtils.isNotBlank(lastRowNumStr)){
            BigDecimal lastRowNum = new BigDecimal(lastRowNumStr);
            if(BigDecimal.ZERO.compareTo(lastRowNum) > 0) {
            	ExcelHelper.setErrorMessage(lastRow, fieldMap.get("num"), ResManager.loadKDString("折扣行的上一行如果存在数量则必须为正数", "OriginalBillItemsImportPlugin_32", "imc-sim-formplugin", new Object[0]), errMap);
                return false;
            }
        }
        return true;
    }

    /**
     * Checks and completes one row's money fields. The flag must be "0" or "1". Unit price and
     * quantity are normalized or cleared. Tax is derived or compared against a recalculated value.
     * Then unit price, quantity and amount are checked against one another, and the missing one is
     * derived. The derived fields are written into the item.
     */
    private boolean checkPriceNum(Map<String, Object> item, Map<String, FileField> fieldMap, Map<String, String> errMap,TotalTaxWC totalTaxWC, boolean isAllEle) {
        boolean flag = true;
        Row row = (Row) item.get("row");
        // 含税标志：1=含税；0=不含税
        String hsbz = (String) item.get("hsbz");
        if(!"1".equals(hsbz) && !"0".equals(hsbz)) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("hsbz"), ResManager.loadKDString("含税标志传入有误", "OriginalBillItemsImportPlugin_33", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        // 1. 校验单价、数量、金额为数字
        String unitPrice = (String) item.get("unitprice");
        // Non-numeric unit price or quantity is cleared to "" and treated as not supplied, not as
        // an error.
        if(!BigDecimalUtil.isNumber(unitPrice)) {
        	unitPrice = "";
            item.put("unitprice", "");
        } else if(unitPrice.replace("-", "").length() > 16) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("单价（包含小数点）最多16位数", "OriginalBillItemsImportPlugin_34", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            try {
                unitPrice = PriceHelper.getStrValue(unitPrice,"单价",true);
            } catch (KDBizException e) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
            }
        }
        String num = (String) item.get("num");
        if(!BigDecimalUtil.isNumber(num)) {
        	num = "";
            item.put("num", "");
        } else if(num.length() > 16) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("num"), ResManager.loadKDString("数量（包含小数点）最多16位数", "OriginalBillItemsImportPlugin_36", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            try {
                num = UnitPriceHelper.getNumStrValue(num,"数量");
            } catch (KDBizException e) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
            }
        }
        String amount = (String) item.get("amount");
        String deduction = (String) item.get("deduction");
        String taxRate = (String) item.get("taxrate");
        String tax = (String) item.get("tax");
        // With a rate and an amount but no tax, the tax is computed and stored. With a tax given,
        // it is recalculated and the absolute difference is measured.
        if (StringUtils.isBlank(taxRate)){
			flag = false;
			ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率为空", "OriginalBillItemsImportPlugin_38", "imc-sim-formplugin", new Object[0]), errMap);
        } else if (StringUtils.isNotBlank(amount)){
        	if (StringUtils.isBlank(tax)) {
        		tax = this.calcTax(taxRate,hsbz,amount,deduction).toPlainString();
				item.put("tax", tax);
			}else{
		        BigDecimal calcTax;
		        // The 1.5% rate is recalculated through ReducedHelper with that policy's
		        // description, using the amount as given for either flag.
		        if ("0.015".equals(taxRate)){
		            if ("0".equals(hsbz)){
		                calcTax = ReducedHelper.calcTaxWithoutTax("按5%简易征收减按1.5%计征",new BigDecimal(amount));
		            }else {
		                calcTax = ReducedHelper.calcTaxWithTax("按5%简易征收减按1.5%计征",new BigDecimal(amount));
		            }
		        }else{
		            // A tax-inclusive row is recalculated as tax-exclusive on amount minus tax.
		            // For example, 113 with tax 13 at 0.13 gives 100 × 0.13 = 13.00, an error of
		            // 0.
		            calcTax = this.calcTax(taxRate,"0","0".equals(hsbz) ? amount :new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(),deduction);
		        }
				// The per-row limit is InvoiceConstant.DIFFF_06 and the total limit
				// InvoiceConstant.DIFF_127; the messages quote 0.06 and 1.27. After the shared
				// total passes its limit, each later row that adds to it fails too.
				BigDecimal wc = calcTax.subtract(new BigDecimal(tax)).abs();
				totalTaxWC.setWc(totalTaxWC.getWc().add(wc));
				if (wc.compareTo(InvoiceConstant.DIFFF_06) > 0) {
					flag = false;
					ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("金额乘以税率与税额的误差超过限制0.06", "OriginalBillItemsImportPlugin_39", "imc-sim-formplugin", new Object[0]), errMap);
				}
				if (totalTaxWC.getWc().compareTo(InvoiceConstant.DIFF_127) > 0){
					flag = false;
					ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("所有明细的税额计算误差超过1.27", "OriginalBillItemsImportPlugin_40", "imc-sim-formplugin", new Object[0]), errMap);
				}
			}
		}
        // Records the unit price as normalized, before any value is derived below.
        item.put("oriunitprice",unitPrice);
        // 2、单价、数量、金额三者校验
        if (flag && StringUtils.isNotBlank(amount)){
        	// 即都不为空,都校验
		    if(StringUtils.isNotBlank(unitPrice) && StringUtils.isNotBlank(num)) {
		        // For example, unit price 10 × quantity 3 = 30 against amount 30.005 gives a
		        // difference of 0.005, within DIFF_01 (the message quotes 0.01), so the price
		        // fields are then filled.
		        BigDecimal amt = new BigDecimal(unitPrice).multiply(new BigDecimal(num));
		        if (amt.subtract(new BigDecimal(amount)).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
		            flag = false;
		            ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("单价数量金额误差大于0.01", "OriginalBillItemsImportPlugin_41", "imc-sim-formplugin", new Object[0]), errMap);
		        }else{
		        	// 如果都正确按照单价计算含税金额,已经计算过误差
					fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
				}
		    }else if (StringUtils.isNotBlank(unitPrice) && StringUtils.isBlank(num)) {
				// 如果只有数量或者单价算出未填的那方
				try {
					// When only the unit price is given, the quantity is derived from amount and
					// price, stored and used to fill the other price fields.
					num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitPrice)).toPlainString();
				} catch (KDBizException e) {
					flag = false;
					ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
				}
				item.put("num", num);
				fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
			}else if (StringUtils.isBlank(unitPrice) && StringUtils.isNotBlank(num)) {
				// 如果只有数量或者单价算出未填的那方
				try {
					// When only the quantity is given, the unit price is derived. oriunitprice
					// then takes whichever unit price matches the row's flag.
					unitPrice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), true).toPlainString();
				} catch (KDBizException e) {
					flag = false;
					ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
				}
				fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle);
				item.put("oriunitprice","0".equals(hsbz) ? item.get("unitprice"):item.get("taxunitprice"));
			}else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
				//如果按照给定的金额和税，填充另外一个金额字段
				String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, RoundingMode.HALF_UP).toPlainString() : amount;
				amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, RoundingMode.HALF_UP).toPlainString(): amount;
				item.put("taxamount", taxAmount);
				item.put("amount", amount);
			}
            // 只有在校验全部通过才会重新计算金额、数量、单价
        }
        // 已经处理了数量和单价为空的情况
		if (StringUtils.isNotBlank(unitPrice) && new BigDecimal(unitPrice).compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("单价不能为负数", "OriginalBillItemsImportPlugin_42", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        return flag;
    }

	// 根据含税标志计算税额
	private BigDecimal calcTax(String taxRateStr, String hsbz, String amountStr, String deductionStr) {
		BigDecimal taxRate = new BigDecimal(taxRateStr);
		BigDecimal amount = new BigDecimal(amountStr).subtract(StringUtils.isBlank(deductionStr) ? BigDecimal.ZERO : new BigDecimal(deductionStr));
		BigDecimal tax;
		if ("0".equals(hsbz)) {
			//如果不含税。需要处理1.5%的情况
			tax = (amount.multiply(taxRate)).divide("0.015".equals(taxRateStr) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, 4);
		} else {
			//如果含税。需要处理1.5%的情况
			tax = (amount.multiply(taxRate)).divide(BigDecimal.ONE.add("0.015".equals(taxRateStr) ? new BigDecimal("0.05") : taxRate), 2, 4);
		}
		return tax;
	}


	/**
	 * Completes the pair of amount fields and the pair of unit prices from the flag.
	 * Tax-exclusive: amount 100, tax 13, price 10 gives taxamount 113.00 and a tax-inclusive price
	 * of 113/100 × 10 = 11.3. Tax-inclusive: amount 113, tax 13, price 11.3 gives amount 100.00
	 * and a net price of 100/113 × 11.3 = 10. The ratio is kept to 20 places before
	 * PriceHelper.getValue sets the final precision.
	 */
	private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitPrice, Map<String, Object> item, boolean isAllEle) {
		if ("0".equals(hsbz)) {
			BigDecimal taxAmount = new BigDecimal(amountStr).add(new BigDecimal(tax)).setScale(2,RoundingMode.HALF_UP);
			item.put("taxamount", taxAmount.toPlainString());
			item.put("amount", amountStr);
			item.put("unitprice", unitPrice);
			if (StringUtils.isNotBlank(unitPrice)) {
				item.put("taxunitprice", PriceHelper.getValue(taxAmount.divide(new BigDecimal(amountStr), 20, RoundingMode.HALF_UP).multiply(new BigDecimal(unitPrice)), "含税单价", isAllEle));
			}
		}else {
			BigDecimal amount = new BigDecimal(amountStr).subtract(new BigDecimal(tax)).setScale(2,RoundingMode.HALF_UP);
			item.put("taxamount", amountStr);
			item.put("amount", amount.toPlainString());
			item.put("taxunitprice", unitPrice);
			if (StringUtils.isNotBlank(unitPrice)){
				item.put("unitprice", PriceHelper.getValue(amount.divide(new BigDecimal(amountStr), 20, RoundingMode.HALF_UP).multiply(new BigDecimal(unitPrice)),"单价",isAllEle).toPlainString());
			}
		}
	}



	/**
     * 校验优惠政策和税率是否合法一致
     * @param lastRowMap 需要校验折扣行是否优惠政策和被折扣行一致
     */
    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> itemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, Map<String, Object> lastRowMap) {
        boolean flag = true;
        Row row = (Row) itemMap.get("row");
        String taxRate = (String) itemMap.get("taxrate");
        String rowtype = (String) itemMap.get("rowtype");
        String invoiceType = (String) this.getView().getFormShowParameter().getCustomParam("invoicetype");
        String zzstsgl = (String) itemMap.get("policycontants");
        String taxpremark = (String) itemMap.get("policylogo");
        // 判断折扣行跟被折扣行优惠政策标志、优惠政策内容是否一致
        if (null != lastRowMap && "1".equals(rowtype)){
        	Object lastTaxpremark = lastRowMap.get("policylogo");
        	Object lastPolicyConstants = lastRowMap.get("policycontants");
        	if (!String.valueOf(lastTaxpremark).equals(taxpremark)) {
				flag = false;
        		ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"), ResManager.loadKDString("折扣行和被折扣行是否享受优惠政策不一致", "OriginalBillItemsImportPlugin_44", "imc-sim-formplugin", new Object[0]), errMap);
            }
        	if (!String.valueOf(lastPolicyConstants).equals(zzstsgl)) {
				flag = false;
        		ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("折扣行和被折扣行优惠政策不一致", "OriginalBillItemsImportPlugin_45", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        taxpremark = (String) itemMap.get("policylogo");
        // A zero rate is refused on the electronic and paper special invoice types. Without the
        // policy ("0") it is recorded as "普通零税率". With any other flag the contents must be "免税",
        // "不征税" or "出口退税".
        if(StringUtils.isBlank(taxRate)) {
        	flag = false;
        	ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("税率不能为空", "OriginalBillItemsImportPlugin_46", "imc-sim-formplugin", new Object[0]), errMap);
        } else if(BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
            // 税率为0
            if(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                // 发票类型是电子或纸质增值税专用发票时，明细税率不允许传0
            	flag = false;
            	ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("0税率不允许开专票", "OriginalBillItemsImportPlugin_47", "imc-sim-formplugin", new Object[0]), errMap);
            }
            // 不享受优惠政策时为普通零税率
            if("0".equals(taxpremark)) {
                zzstsgl = "普通零税率";
                itemMap.put("policycontants", "普通零税率");
            } else if(!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                // 如果优惠政策内容不合法
            	flag = false;
            	ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种", "OriginalBillItemsImportPlugin_52", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }else {
            // For a non-zero rate, a row that has the policy may not use the three zero-rate
            // contents.
            if("1".equals(taxpremark) && ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl))) {
            	flag = false;
            	ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠内容不合法", "OriginalBillItemsImportPlugin_53", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        // 优惠政策标识为1，优惠政策内容不可以为空
        if("1".equals(taxpremark)) {
            // When the policy applies, the contents must be non-blank.
            if(StringUtils.isBlank(zzstsgl)) {
            	flag = false;
            	ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空", "OriginalBillItemsImportPlugin_54", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }else {
            // Without the policy, a blank or non-zero rate resets the row to flag "0" with empty
            // contents. For example, rate 0.13, flag "0", contents "免税" is cleared and passes.
            // Only zero-rate rows whose contents are not "普通零税率" can then fail the rule that
            // follows.
            if (StringUtils.isBlank(taxRate) || BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0){
				itemMap.put("policycontants","");
				itemMap.put("policylogo","0");
			}
            //不享受优惠政策时，优惠内容只能为空或普通零税率
            if (StringUtils.isNotBlank(itemMap.get("policycontants")) && !"普通零税率".equals(itemMap.get("policycontants"))){
            	flag=false;
				ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("不享受优惠政策时，优惠政策内容必须为空", "OriginalBillItemsImportPlugin_55", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        return flag;
    }


    /**
     * Update-mode subset of checkItemCommon. It covers only unit and specification, so a blank
     * goods name is not rejected in this mode.
     */
    private boolean checkItemCommonSimple(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap,boolean isHint,boolean isSplit) {

        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        String unit = (String) originalItemMap.get("unit");
        if (StringUtils.isNotBlank(unit)) {
            if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isSplit) {
                originalItemMap.put("unit",GBKUtils.cutGBKString(unit,UNIT_LENGTH));
            } else if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
            }
        }
        String specification = (String) originalItemMap.get("specification");
        if (StringUtils.isNotBlank(specification)) {
            if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isSplit){
                originalItemMap.put("specification",GBKUtils.cutGBKString(specification,SPECIFICATION_LENGTH));
            } else if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
            }
        }
        return flag;
    }

    /**
     * 商品名称、单位、规格型号校验
     */
    private boolean checkItemCommon(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap,boolean isHint,boolean isSplit) {
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        String goodsName = (String) originalItemMap.get("goodsname");
        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ResManager.loadKDString("商品名称不能为空", "OriginalBillItemsImportPlugin_56", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String unit = (String) originalItemMap.get("unit");
        if (StringUtils.isNotBlank(unit)) {
            if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isSplit) {
                originalItemMap.put("unit",GBKUtils.cutGBKString(unit,UNIT_LENGTH));
            } else if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
            }
        }
        String specification = (String) originalItemMap.get("specification");
        if (StringUtils.isNotBlank(specification)) {
            if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isSplit){
                originalItemMap.put("specification",GBKUtils.cutGBKString(specification,SPECIFICATION_LENGTH));
            } else if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
            }
        }
        //商品名称（含简称）不能超过100字
        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname",StringUtils.substring(simpleName + goodsName, 0, 100).replace(simpleName,""));
        } else if (goodsName.length() > 100 && isHint) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
        }
        return flag;
    }


    /**
     * Empties the fields a discount line must not carry: quantity, unit price, unit,
     * specification, remark, their ori* and remaining copies, and both discount fields.
     */
    private void clearItemData(Map<String, Object> item) {

        item.put("specification", null);
        item.put("unit", null);
        item.put("num", null);
        item.put("unitprice", null);
        item.put("oriunit", null);// 原单位
        item.put("oriunitprice", null);// 原单价
        item.put("orinum", null);// 原数量
        item.put("orispecification", null);// 原规格型号
        item.put("taxunitprice", null);
        item.put("remark", null);
        item.put("remainvalidnum", null);

        item.put("discountamount", null);
        item.put("discountrate", null);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "btn_download_template":
                // 下载模板
                downloadTemplate();
                break;
            case "btn_reset_file":
            case "btn_cancel":
                //重置
                resetFile();
                break;
            case "btn_upload":
                try {
                    // 上传
                    excelUpload();
                } catch (Exception e) {
                    // An exception message containing "OLE2" only asks the user to pick the file
                    // again. Any other failure is logged and shown with its message.
                    if (String.valueOf(e.getMessage()).contains("OLE2")) {
                        this.getView().showTipNotification(ResManager.loadKDString("请重新选择文件导入", "OriginalBillItemsImportPlugin_57", "imc-sim-formplugin", new Object[0]));
                    } else {
                        LOGGER.error("originalBillItemsImport:" + e.getMessage(), e);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("导入失败：%s", "OriginalBillItemsImportPlugin_65", "imc-sim-formplugin", new Object[0]),e.getMessage()));
                    }
                }
                break;
            case "btn_data_export":
                try {
                    // 数据导出
                    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                    // Export reads the same dialog params as import, so update-mode exports
                    // include the id column that import checks.
                    this.exportData(params);
                } catch (IOException e) {
                    LOGGER.error("originalBillItemsExportFail:" + e.getMessage(), e);
                    throw new KDBizException(String.format(ResManager.loadKDString("导出失败：%s", "OriginalBillItemsImportPlugin_66", "imc-sim-formplugin", new Object[0]),e.getMessage()));
                }
                break;
            default:
        }
    }

    /**
     * Writes a saved bill's items into the import template, one sheet row per item, starting at
     * the row import reads first. The result is offered as a temporary download. It needs a bill
     * id, and amounts and unit prices follow the bill's tax-inclusive flag so a re-import gives
     * the same values.
     */
    public void exportData(Map<String, Object> params) throws IOException {
        if(null == params || StringUtils.isBlank(params.get("id"))) {
            throw new KDBizException(ResManager.loadKDString("当前开票申请单未保存，不可导出明细进行更新，如需导出明细，请先进行保存", "OriginalBillItemsImportPlugin_60", "imc-sim-formplugin", new Object[0]));
        }
        // Any non-blank UPDATE_ITEM enables the id column here, while import update mode needs the
        // exact text "UPDATE_ITEM".
        boolean isUpdateItem = StringUtils.isNotBlank(params.get("UPDATE_ITEM"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(params.get("id"),"sim_original_bill");
        DynamicObjectCollection collection = bill.getDynamicObjectCollection("sim_original_bill_item");
        try (InputStream inStream = this.getClass().getClassLoader().getResourceAsStream(TEMPLATE_DIR + "/开票申请单明细导入模板.xlsx")) {
            if(inStream == null) {
                throw new KDBizException(ResManager.loadKDString("获取导出模板为空", "OriginalBillItemsImportPlugin_62", "imc-sim-formplugin", new Object[0]));
            } else {
                Workbook wb = new XSSFWorkbook(inStream);
                // The streaming workbook is built over the loaded template, so the template's
                // header rows come before the new rows.
                SXSSFWorkbook workBook = new SXSSFWorkbook((XSSFWorkbook) wb);
                SXSSFSheet sheet = workBook.getSheetAt(0);
                SXSSFRow excelRow;
                String hsbz = bill.getString("hsbz");
                boolean isIncludeTax = "1".equals(hsbz);
                String hsbzDescription = isIncludeTax ? "含税" : "不含税";
                int seq = 2;
                for(DynamicObject item : collection) {
                    excelRow = sheet.createRow(seq++);
                    Object rowType = item.get("rowtype");
                    int colOffset = 0;
                    excelRow.createCell(colOffset).setCellValue(hsbzDescription);
                    excelRow.createCell(colOffset + 1).setCellValue(getRowType(rowType));
                    excelRow.createCell(colOffset + 2).setCellValue(item.getString("goodsname"));
                    excelRow.createCell(colOffset + 3).setCellValue(item.getString("spbm"));
                    excelRow.createCell(colOffset + 4).setCellValue(item.getString("specification"));
                    excelRow.createCell(colOffset + 5).setCellValue(item.getString("unit"));
                    BigDecimal unitPrice = item.getBigDecimal("unitprice");
                    BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                    // Tax-inclusive bills export the tax-inclusive unit price, matching the flag
                    // written in column 0.
                    unitPrice = isIncludeTax ? taxUnitPrice : unitPrice;
                    unitPrice = PriceHelper.getValue(unitPrice, "单价", true);
                    // A zero unit price or quantity leaves the cell empty, and import then treats
                    // it as not supplied.
                    excelRow.createCell(colOffset + 6).setCellValue(BigDecimal.ZERO.compareTo(unitPrice) == 0 ? null : unitPrice.toPlainString());
                    BigDecimal num = item.getBigDecimal("num");
                    num = UnitPriceHelper.getNumValue(num, "数量");
                    excelRow.createCell(colOffset + 7).setCellValue(BigDecimal.ZERO.compareTo(num) == 0 ? null : num.toPlainString());

                    BigDecimal writeAmount = isIncludeTax
                            ? item.getBigDecimal("taxamount")
                            : item.getBigDecimal("amount");
                    writeAmount = writeAmount.setScale(2,RoundingMode.HALF_UP);
                    excelRow.createCell(colOffset + 8).setCellValue(writeAmount.toPlainString());
                    excelRow.createCell(colOffset + 9).setCellValue(item.getString("taxrate"));
                    // Tax is rounded to two places and stripped of trailing zeros, e.g. 13.00 is
                    // written as "13".
                    excelRow.createCell(colOffset + 10).setCellValue(item.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                    // Columns 11 and 12 are left empty.
                    excelRow.createCell(colOffset + 13).setCellValue(item.getString("goodscode"));
                    // Discount rows leave policy flag, contents and remark empty. On import the
                    // blank flag becomes "0", and the discount row must still match the row above
                    // in the policy check.
                    if (!"1".equals(rowType)){
                        excelRow.createCell(colOffset + 14).setCellValue(getPolicyLogo(item.getString("policylogo")));
                        excelRow.createCell(colOffset + 15).setCellValue(item.getString("policycontants"));
                        excelRow.createCell(colOffset + 16).setCellValue(item.getString("remark"));
                    }
                    excelRow.createCell(colOffset + 17).setCellValue(item.getString("extrafield"));
                    excelRow.createCell(colOffset + 18).setCellValue(item.getString("extrafield2"));
                    excelRow.createCell(colOffset + 19).setCellValue(item.getString("extrafield3"));
                    excelRow.createCell(colOffset + 20).setCellValue(item.getString("extrafield4"));
                    excelRow.createCell(colOffset + 21).setCellValue(item.getString("extrafield5"));
                    if (isUpdateItem) {
                        // Written only in update mode; on import it is read as itempk and matched
                        // by row position.
                        excelRow.createCell(colOffset + 22).setCellValue(item.getPkValue().toString());
                    }
                }
                flushFileIO(workBook);
            }
        }
    }

    /**
     * Reverses the policy-flag mapping of fillInData. Any value other than "1" exports as "不享受".
     */
    private String getPolicyLogo(Object policyLogo) {
        if("1".equals(policyLogo)) {
            return "享受";
        }
        return "不享受";
    }

    /**
     * Reverses the row-type mapping. Any value other than "1" exports as a plain goods row.
     */
    private String getRowType(Object rowType) {
        if("1".equals(rowType)) {
            return "折扣行";
        }
        return "普通商品行";
    }

    /**
     * Writes the workbook into memory, stores the bytes in the temp file cache under a fixed file
     * name and opens the returned URL. Failures are only logged, so the user sees no error. The
     * workbook is closed in every case.
     */
    private void flushFileIO(SXSSFWorkbook wb) {
        // 文件流
        try {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                wb.write(byteArrayOutputStream);
                try (ByteArrayInputStream bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("开票申请单明细.xlsx", bais, 5000);
                    this.getView().openUrl(urls);
                }
            }
        } catch (Exception e) {
            LOGGER.error("导出发票失败", e);
        } finally {
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    LOGGER.error("导出开票申请单明细 IO close 失败", e);
                }
            }
        }
    }

    /**
     *  下载模板
     */
    protected void downloadTemplate() {
        // Uses the same directory and JSON descriptor as upload parsing, so the downloaded
        // template matches what uploadFile expects.
        downloadTemplate(TEMPLATE_DIR, "开票申请单明细导入模板.xlsx", TEMPLATE_JSON_NAME);
    }

}
