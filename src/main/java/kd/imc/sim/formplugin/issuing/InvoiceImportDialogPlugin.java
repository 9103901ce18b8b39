/*
 * Imports invoices from an uploaded Excel workbook into temp-saved sim_vatinvoice records; the
 * ordinary template and the toll template, the one with a vehicle plate column, share one JSON
 * field template. uploadFile checks the suffix and the number of data rows, trims the template
 * fields to suit the header row, and lets the batch parser group the rows by invoice key.
 * checkAndFillData formats and validates each group and builds an invoice through
 * mapToDynamicObject; only groups that pass are saved. Item rows of saved invoices whose rowtype
 * is not "1" count as successes, and any shortfall shows a result view with errMap.
 */
package kd.imc.sim.formplugin.issuing;

import com.google.common.collect.Lists;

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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.service.InvoiceAddServiceImpl;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.invoicebatch.InvoiceBatchFileImportUtil;
import kd.imc.sim.formplugin.issuing.util.InvoiceImportDialogUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 *  普通发票批量导入
 *
 **/
public class InvoiceImportDialogPlugin extends AbstractImportPlugin implements SimFormPluginConstellationUntrans {
    /** excel模板对应json配置文件所在路径 */
    private static final String TEMPLATE_DIR = "excel_templates";
    /** 模板JSON名称 */
    private static final String TEMPLATE_JSON_NAME = "InvoiceImport.json";

    public void afterCreateNewData(EventObject evt) {
        // Keeps the file panel hidden when the dialog first opens.
        getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
    }

    @Override
    public void registerListener(EventObject e) {
        // The base class registers its own listeners first; special_template is added so its
        // clicks reach click.
        super.registerListener(e);
        // 控件注册
        this.addClickListeners(new String[]{"special_template"});
    }

    /**
     * 控件点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // 下载模板
        if ("special_template".equals(control.getKey())) {
            // This button gives the toll template, while downloadTemplate gives the ordinary one.
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "增值税发票（通行费）导入模板.xlsx");
        }
    }

    protected void uploadFile(String filepath, InputStream inputStream, Workbook book) throws Exception {
        //获取excel文件格式
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        // Name of the error workbook, built from the uploaded path and suffix; it is used only by
        // the result view.
        String str = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        if (ExcelHelper.isExcelFile(suffix)) {
            // Row index 1 holds the header and data starts at index 2, so a sheet with lastRowNum
            // 11 gives 11 - 2 + 1 = 10 data rows.
            int startRow = 2;
            Sheet sheet = book.getSheetAt(0);
            int dataNum = sheet.getLastRowNum() - startRow + 1;
            if (dataNum < 1) {
                // A sheet with a header and no data rows gives dataNum 0 and stops here before any
                // parsing.
                getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "InvoiceImportDialogPlugin_13", "imc-sim-formplugin",
                        new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            int smallBatchLimit = 5000;
            // 5001 data rows are rejected outright; nothing is parsed or saved.
            if (dataNum > smallBatchLimit) {
                getView().showTipNotification(ResManager.loadKDString("一次最多引入5000发票信息", "InvoiceImportDialogPlugin_14",
                        "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            //读取模板
            List<FileField> templateFileFields = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
            Row row = sheet.getRow(startRow - 1);
            // Header titles, run through replaceAsterisk, decide which layout the sheet follows.
            List<String> titleCellList = ExcelHelper.replaceAsterisk(row);
            //在excel模板上需要手动移除的字段集合
            Set<String> removeField = new HashSet<>(16);
            //匹配到新的模板-通行费行程单识别
            if (titleCellList.contains("车牌号")) {
                // A header with the plate column is read as a toll itinerary sheet, so goods name,
                // spec, unit and quantity are dropped from the template; otherwise project name
                // and plate are dropped. Each layout keeps only its own columns.
                removeField.add("商品名称");
                removeField.add("规格型号");
                removeField.add("单位");
                removeField.add("数量");
            } else {
                removeField.add("项目名称");
                removeField.add("车牌号");
            }
            // 移除不需要的字段
            templateFileFields.removeIf(field -> removeField.contains(field.getFieldName()));
            // Matches the header row against the trimmed template fields.
            List<FileField> fileFields = ExcelHelper.getFileFields(row, templateFileFields);
            // Keyed by field code; if two fields share a code, the first one is kept.
            Map<String, FileField> fieldMap = fileFields.stream()
                    .collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
            Map<String,String> errMap =new HashMap<>();
            // Parses from row index 2 and groups row maps by invoice key; parse errors go into
            // errMap.
            Map<String, LinkedList<Map<String, Object>>> mapList = InvoiceBatchFileImportUtil.doParse(book, fileFields, 2,errMap,"invoice");
            if (mapList.isEmpty()) {
                // Nothing parsed, so all dataNum rows are reported as failed with zero successes.
                InvoiceBatchFileImportUtil.showBatchFileImportResult(book, str, getView(), 0, dataNum, errMap);
                return;
            }

            // Validation comes before list-mark handling, discount setup and saving, so a group
            // that fails any check is never saved.
            List<DynamicObject> objs = checkAndFillData(mapList, fieldMap, errMap);
            // 根据清单标志补充结构信息
            InvoiceUtils.dealInvoicesListMark(new HashMap<>(), objs);
            // 折扣行专票相关属性初始化
            objs.forEach(IssueInvoiceService::updateDiscountInfo);
            // 保存数据
            ImcSaveServiceHelper.save(objs);

            int successNum = 0;
            // successNum counts item rows, not invoices, so it can be compared with sheet rows.
            if (!objs.isEmpty()) {
                for (DynamicObject numObject : objs) {
                    DynamicObjectCollection numCollection = numObject.getDynamicObjectCollection("items");
                    for (DynamicObject object : numCollection) {
                        String invoicenature = object.getString("rowtype");
                        if (!"1".equals(invoicenature)) {
                            successNum++;
                        }
                    }

                }
            }
            //获取excel最后一行
            int failRowNum = book.getSheetAt(0).getLastRowNum() - 1 - successNum;
            //判断有没有失败的数量
            if (failRowNum > 0) {
                // failRowNum is lastRowNum - 1 - successNum; with lastRowNum 11 (10 data rows) and
                // 7 counted items, 3 failures are shown.
                InvoiceBatchFileImportUtil.showBatchFileImportResult(book, str, getView(), successNum, failRowNum, errMap);
            } else {
                // Every row turned into a saved item, so the parent gets "success" and the dialog
                // closes.
                getView().returnDataToParent("success");
                getView().close();
            }

        } else {
            // Any suffix that ExcelHelper does not accept as Excel ends here without reading the
            // workbook.
            getView().showErrorNotification(ResManager.loadKDString("请上传导入数据模板的Excel文件", "InvoiceImportDialogPlugin_21",
                    "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 校验数据基础信息（参数校验）
     * @param mapList 发票信息
     * @param fieldMap 字段编码与模板字段的映射
     * @return List<DynamicObject>
     */
    private List<DynamicObject> checkAndFillData(Map<String, LinkedList<Map<String, Object>>> mapList, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(mapList.size());
        // Tax number data is queried once per import and handed to each group's base check.
        Map<String, Map<String, String>> TAX_NUMBER_MAP = InvoiceBatchFileImportUtil.queryTaxNumber();
        // 数据格式化
        mapList.forEach((key, value) -> InvoiceImportDialogUtil.formatExcelData(value));
        // One timestamp, to the second, is shared as the batch number by every invoice in this
        // import.
        String batchNumber = DateUtils.format(new Date(), "yyyyMMddHHmmss");
        // Enterprise of the current org; its number is passed to every base check.
        DynamicObject epBaseInfo = TaxUtils.getEnterpriseDynamicObjectByOrg(RequestContext.get().getOrgId());
        //从excel获取invoicecode
        Set<String> invoicecodes = new HashSet<>(mapList.size());
        for (String invoiceKey : mapList.keySet()) {
            // Drops the last eight characters of each key to get the invoice code; the set
            // collapses repeated codes into one query value.
            invoicecodes.add(invoiceKey.substring(0, invoiceKey.length() - 8));
        }
        // 查询现有的基础发票
        QFilter filter = new QFilter("invoicecode", "in", invoicecodes.toArray());
        // Loads only code and number for existing invoices that share any imported code.
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("sim_vatinvoice", "invoicecode,invoiceno",
                filter.toArray());
        ArrayList<String> codeNoList = Lists.newArrayListWithCapacity(invoiceArr.length);
        for (DynamicObject dy : invoiceArr) {
            // Code and number joined into one string give the existing pairs the base check
            // compares against.
            codeNoList.add(dy.getString("invoicecode") + dy.getString("invoiceno"));
        }
        Set<Map.Entry<String, LinkedList<Map<String, Object>>>> entries = mapList.entrySet();
        for (Map.Entry<String, LinkedList<Map<String, Object>>> stringLinkedListEntry : entries) {
            LinkedList<Map<String, Object>> dyMap = stringLinkedListEntry.getValue();
            // 基础数据校验
            Boolean baseCheck = InvoiceImportDialogUtil.invoiceBaseCheck(dyMap, fieldMap, codeNoList, TAX_NUMBER_MAP,
                    epBaseInfo.getString("number"), errMap);
            // Failing groups are skipped here; the util writes their reasons into errMap.
            if(!baseCheck){
                continue;
            }
            DynamicObject dynamicObject = mapToDynamicObject(dyMap, batchNumber,
                    BillStatusEnum.TEMP_SAVE.getCode());
            // The first row map's "row" entry holds the Excel Row that the detail check uses for
            // its error reporting.
            Row row = (Row) dyMap.get(0).get("row");
            //分录和头信息数据校验
            Boolean deatilCheck = InvoiceImportDialogUtil.checkDetailAndCount(dynamicObject, fieldMap, row, errMap);
            // Only groups that pass both checks are returned for saving.
            if (deatilCheck) {
                dynamicObjectList.add(dynamicObject);
            }
        }

        return dynamicObjectList;

    }

    /**
     * 将读入的excel值map转dynamicObject
     * 
     * @param linkedMap
     * @return
     */
    private DynamicObject mapToDynamicObject(LinkedList<Map<String, Object>> linkedMap, String batchNumber, String billStatus) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // Header fields come from the first row map of the group.
        DynamicObjectUtil.map2DynamicObject(linkedMap.get(0), dynamicObject);
        // 计算含税金额和含税单价
        DynamicObjectCollection dc = dynamicObject.getDynamicObjectCollection("items");
        // invoicetype and iselepaper are read only if the entity defines them, otherwise an empty
        // string, so a missing field does not fail here.
        String invoiceType =
                DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, "invoicetype") ? dynamicObject.getString("invoicetype") : "";
        // 是否全电
        String iselepaper =
                DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, "iselepaper") ? dynamicObject.getString("iselepaper") : "";
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(iselepaper);
        for (Map<String, Object> map : linkedMap) {
            // Each row map must carry amount and tax; amount 100 and tax 13 give taxamount 113.
            BigDecimal amount = new BigDecimal(map.get("amount").toString());
            BigDecimal taxAmount = new BigDecimal(map.get("tax").toString());
            // 含税金额 = 不含税金额 + 税额
            map.put("taxamount", amount.add(taxAmount));
            // The tax-inclusive unit price is derived only when unitprice is non-blank and
            // non-zero; it comes from the tax-inclusive amount and num, with the all-electronic
            // flag passed to PriceHelper.
            if (StringUtils.isNotBlank(map.get("unitprice"))) {
                BigDecimal unitPrice = new BigDecimal(map.get("unitprice").toString());
                if (!MathUtils.isZero(unitPrice)) {
                    BigDecimal num = new BigDecimal(map.get("num").toString());
                    // 含税单价
                    BigDecimal hsdj = PriceHelper.calcPriceOrNum(amount.add(taxAmount), num, isAllEle);
                    map.put("taxunitprice", hsdj);
                }
            }

            // Each row map becomes one item line, in sheet order.
            DynamicObjectUtil.map2DynamicObject(map, dc.addNew());
        }
        // Every invoice gets a fresh random order number.
        dynamicObject.set("orderno", UUID.randomUUID());
        dynamicObject.set("batchbelong", batchNumber);
        // 开票日期取当前时间
        dynamicObject.set("billdate", new Date());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("orgid", RequestContext.get().getOrgId());
        // 购方类型：未知
        dynamicObject.set("buyertype", "8");
        // 不含税
        dynamicObject.set("hsbz", "0");
        // 未开具
        dynamicObject.set("issuestatus", "0");
        // 不推送
        dynamicObject.set("pushstatus", "4");
        // 未下载
        dynamicObject.set("downloadflag", "0");
        // 未打印
        dynamicObject.set("printflag", "0");
        // 无清单标志
        dynamicObject.set("inventorymark", "0");
        //# 特殊业务类型
        dynamicObject.set("specialtype", "00");
        //表单状态
        dynamicObject.set("billstatus",billStatus);
        dynamicObject.set("ofdstatus", "0");
        dynamicObject.set("reissuestatus","0");
        // A non-blank buyer tax number gives buyerproperty 0, otherwise 1.
        if (StringUtils.isNotBlank(dynamicObject.get("buyertaxno"))) {
            dynamicObject.set("buyerproperty", "0");
        } else {
            dynamicObject.set("buyerproperty", "1");
        }
        // A plate on the first item marks a toll invoice: zero tax (compareTo, so 0.00 counts)
        // gives specialtype 07, any other tax gives 06, replacing the 00 set above, and the base
        // type is set with code "15".
        if (StringUtils.isNotBlank(dc.get(0).getString("vehplate"))) {
            if (dc.get(0).getBigDecimal("tax").compareTo(BigDecimal.ZERO) == 0) {
                dynamicObject.set("specialtype", "07");
            } else {
                dynamicObject.set("specialtype", "06");
            }
            new InvoiceAddServiceImpl().updateBaseInvoiceInvoiceType("15", dynamicObject);
        } else {
            // 初始化基础发票类型
            IssueInvoiceService.updateBaseInvoiceType(dynamicObject);
        }
        // Runs last, after the invoice type has been settled.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(dynamicObject);
        return dynamicObject;

    }

    /**
     * 下载模板
     */
    protected void downloadTemplate() {
        // Ordinary invoice template, as against the toll template from the special_template
        // button.
        ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "增值税普通发票导入模板.xlsx");
    }

    /**
     * 页面关闭释放缓存
     * 
     * @param e
     */
    public void pageRelease(EventObject e) {
        // Clears the cache entry keyed by this page's id when the page is released.
        CacheHelper.remove(this.getView().getPageId());
    }
}
