/*
 * Imports an Excel workbook of original bills (invoice applications): data rows from the first
 * sheet become bill header and item rows, and an optional second sheet adds specific-business
 * details. uploadFile reads both sheets through JSON field templates, normalises rows in
 * fillInData and fillInExtraData, then hands them to checkOriginalBill, which groups rows by bill
 * number and checks each bill on its own pool thread. The threads share a concurrent error map
 * keyed by cell, an atomic success counter and a synchronized list of built bill objects, and a
 * latch makes the caller wait for all of them. Bills that pass are matched, cleaned of configured
 * special characters and saved. When any row failed, an error workbook is shown; otherwise the
 * form returns a refresh signal to its parent and closes.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Import plugin for original bills: converts the imported rows, splits off discount rows,
 * fills in buyer and seller fields and offers the template download.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

    /**
     * 模版json文件位置
     */
    private static final String TEMPLATE_DIR = "excel_templates";
    /**
     * Field-mapping template for the first sheet, read by ExcelHelper.readTemplate from
     * TEMPLATE_DIR; the header row found in the workbook is matched against it to locate each
     * column.
     */
    private static final String TEMPLATE_JSON_NAME = "originalBill.json";
    /**
     * Field-mapping template for the specific-business sheet; it is read only when a sheet with
     * that localized name exists in the uploaded workbook.
     */
    private static final String TEMPLATE_EXTRA_JSON_NAME = "originalBillSpecialType.json";

    public static final int GOODSNAME_LENGTH = 92;
    /**
     * Same 22 limit that checkItemCommon applies, as a literal, to the GBK byte length of the
     * unit.
     */
    public static final int UNIT_LENGTH = 22;
    /**
     * Same 40 limit that checkItemCommon applies, as a literal, to the GBK byte length of the
     * specification.
     */
    public static final int SPECIFICATION_LENGTH = 40;

    /**
     * Runs when the import form opens. The "jqbh" value bound here for the current org is read
     * again later: writeDefaultData copies it into every row, and checkOriginalBill uses it to
     * load the tax equipment that drawer strategy "2" reads names from.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //隐藏上传控件
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        // 绑定组织的设备编号
        EquipmentUtil.bindDevNoByOrg(this, "jqbh", RequestContext.get().getOrgId(), null);
    }

    /**
     * Entry point after a file upload. The order is permission check, size limits, parse of both
     * sheets, row normalisation, per-bill validation, matching, special-character cleanup and
     * save. Only bills that passed every check reach the save, so a partly failed import still
     * stores its good bills and then shows the error workbook for the rest.
     */
    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.BDM_TITLE_IMPORT);
        // The suffix keeps its leading dot, so "bills.xlsx" gives ".xlsx". ExcelHelper uses it
        // both for the type check and to name the error workbook.
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        // A file that ExcelHelper does not accept as Excel ends the import with no message shown.
        if (!ExcelHelper.isExcelFile(suffix)) {
            return;
        }

        try {
            //开始行
            int startRow = 2;
            //行数
            int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
            // A sheet with only the header gives 0 or less here, and nothing is parsed.
            if (dataNum < 1) {
                //请填充数据再引入
                this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin"),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // The 20000 limit counts physical sheet rows, blank ones included, before any discount
            // rows are added.
            if (dataNum > 20000) {
                this.getView().showTipNotification(ResManager.loadKDString("一次最多引入20000行明细信息", "OriginalBillImportPlugin_131", "imc-sim-formplugin"),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }

            // 读取原始单据导入模板
            List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
            // 处理支持多个实体的模板字段
            ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");

            // 获取第一页表头参数列表
            List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), fileFieldList);

            // Keyed by field code so that later error messages can point at the right column.
            // Duplicate codes keep the first field.
            Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
            // Concurrent because every worker thread in checkOriginalBill writes cell errors into
            // this one map. The initial capacity is half the row count.
            Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
            //解析数据
            List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
            // Parsing may return nothing even when the sheet has rows, for example when every row
            // is blank.
            if (CollectionUtils.isEmpty(list)) {
                //请填充数据再引入
                this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin"),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            // The second sheet is looked up by its localized title. If it is missing, extraList
            // stays empty and every bill skips the specific-business handling.
            Sheet extraSheet = workbook.getSheet(ResManager.loadKDString("2-特定业务信息（仅数电票适用）", "OriginalBillImportPlugin_132", "imc-sim-formplugin"));
            //特定类型信息
            List<Map<String, Object>> extraList = new ArrayList<>(4);
            Map<String, FileField> extraFieldMap = new HashMap<>();
            if (extraSheet != null) {
                List<FileField> extraFileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_EXTRA_JSON_NAME);
                // On this sheet the header is at index 2 and data starts at index 3, one row lower
                // than on the first sheet. Its parse errors go into the same errMap.
                List<FileField> extraFileFields = ExcelHelper.getFileFields(extraSheet.getRow(startRow), extraFileFieldList);
                extraFieldMap = extraFileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                extraList = ExcelHelper.doParse(extraSheet, extraFileFields, startRow + 1, true, errMap);
            }
            // 填充需要自动填充的数据
            fillInData(list);
            // Both fill steps must run before checkOriginalBill. fillInData turns display text
            // into codes and inserts discount rows, so list grows here. That grown size is what
            // the success count is compared against below.
            fillInExtraData(extraList);

            // 数据处理
            Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, extraList, extraFieldMap, errMap);
            // The value is the synchronized list built by the worker threads, holding only the
            // bills that passed.
            List<DynamicObject> objs = (List<DynamicObject>) returnMap.get("objs");
            //匹配
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Matching runs only on bills that passed validation, after all threads have finished.
            billMatchHelper.matchAll(objs, "1");

            BotpHelper.dealPushArFields(objs.toArray(new DynamicObject[0]));

            // Cleanup runs after matching, so names that matching filled in are cleaned as well,
            // just before the save.
            removeSpecialChars(objs);

            ImcSaveServiceHelper.save(objs);

            // 导入停留结果页面
            int successSize = Integer.parseInt(returnMap.get("successSize").toString());
            // Both sides count rows after fillInData has inserted discount rows. For example, 3
            // sheet rows, one of which has a discount amount, become 4 list rows, and a
            // successSize of 4 means every bill passed.
            if (successSize == list.size()) {
                // 导入成功关闭
                super.resetFile();
                // The parent form is told to refresh before this import form closes.
                this.getView().returnDataToParent("refresh");
                this.getView().close();
            } else {
                // 导入失败出现错误结果页面
                ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName, this, "sim_original_bill_import", "sim_inv_import_result");
            }
        } catch (Exception e) {
            // Some exceptions carry no message, so their toString is shown instead of a blank
            // notification.
            this.getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
            LOGGER.error("原始单据导入出错", e);
        }
    }

    /**
     * Reads a comma-separated list of characters from configuration. A blank value turns the step
     * off, and the items of each bill are left as they are.
     */
    private void removeSpecialChars(List<DynamicObject> objs) {
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(),
                CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean isRepalce = StringUtils.isNotBlank(specialChars);
        if (isRepalce) {
            for (DynamicObject bill : objs) {
                //处理明细
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    //替换明细中的特殊字符
                    replaceItemSpecialChars(item, specialChars);
                }
            }
        }
    }

    /**
     * Applies every configured character to the goods name and the specification of one item,
     * writing the result to both the current and the "ori" copy of each field. Any exception is
     * dropped, so one bad item does not stop the cleanup of the others.
     */
    private void replaceItemSpecialChars(DynamicObject item, String specialChars) {
        try {

            // For example, "#,$" gives the two entries "#" and "$". An empty entry, as in "#,,$",
            // is passed through unchanged by getReplacedChar.
            String[] charArray = specialChars.split(",");

            //商品名称
            String goodsName = item.getString("goodsname");
            for (String c : charArray) {
                goodsName = getReplacedChar(goodsName, c);
            }
            //名称可能变为空值
            item.set("goodsname", goodsName);
            // The original-name field gets the cleaned value too, so the two fields stay equal
            // after the import.
            item.set("origoodsname", goodsName);

            //规格型号
            String specification = item.getString("specification");
            for (String c : charArray) {
                specification = getReplacedChar(specification, c);
            }
            item.set("specification", specification);
            item.set("orispecification", specification);
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * String.replace already removes every non-overlapping match. The recursion handles matches
     * that the removal itself creates: removing "ab" from "aabb" gives "ab", and a second pass
     * gives "". A blank input comes back unchanged, null included.
     */
    private String getReplacedChar(String goodsName, String c) {
        // 空的替换字符会导致无限递归
        if (StringUtils.isBlank(goodsName) || c.isEmpty()) {
            return goodsName;
        }
        String result = goodsName.replace(c, "");
        if (!result.contains(c)) {
            return result;
        } else {
            return getReplacedChar(result, c);
        }
    }

    /**
     * Gives each specific-business row a bill number and converts its evidence type from display
     * text to a code through ALL_E_DEDUCTION_MAP. A type that is not in the map becomes "".
     */
    private void fillInExtraData(List<Map<String, Object>> extraList) {
        for (int i = 0; i < extraList.size(); i++) {
            Map<String, Object> extraBill = extraList.get(i);
            String billNo = (String) extraBill.get("billno");
            if (StringUtils.isBlank(billNo)) {
                // The generated key "extrabillno" plus the row index never equals the "billno"
                // plus index key that fillInData gives to main rows, so an extra row without a
                // number is never attached to any bill.
                extraBill.put("billno", "extrabillno" + i);
            }
            String evidenceType = (String) extraBill.getOrDefault("evidencetype", "");
            extraBill.put("evidencetype", InvoiceConstant.ALL_E_DEDUCTION_MAP.getOrDefault(evidenceType, ""));
        }
    }

    /**
     * 检验解析的单据数据
     */
    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> list, Map<String, FileField> fieldMap, List<Map<String, Object>> extraList, Map<String, FileField> extraFieldMap, Map<String, String> errMap) {
        // 获取当前组织的操作员
        Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bdm_operator_info", "number", ImcBaseDataHelper.getOperatorFilter(RequestContext.get().getOrgId()).toArray());
        //操作员number集合
        Map<Object, Object> operatorNumberPkMap = operatorMap.values().stream().collect(Collectors.toMap(k -> k.get("number"), DataEntityBase::getPkValue));
        //抬头设置
        Map<String, DynamicObject> bueryAddrMap = new HashMap<>(4);
        // Buyer titles keyed by name are loaded only when the org's title setting is marked
        // complete. Otherwise the map stays empty, and fillInSaleAndBuyerData gets no title values
        // for any buyer.
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(RequestContext.get().getOrgId());
        if (null != invTitleSetting && invTitleSetting.getBoolean("iscomplete")) {
            bueryAddrMap = InvoiceTitleCacheHelper.getInvoiceTitleNMap();
        }
        //用于获取销售方地址、开户行、开票人、收款人等基础数据
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // The first row of the whole import stands in as a sample bill for looking up seller
        // address, bank and payee. Those values are shared by all bills. uploadFile has already
        // ensured the list is not empty.
        DynamicObjectUtil.map2DynamicObject(list.get(0), bill);
        //设置创建人
        bill.set("creator", RequestContext.get().getUserId());
        // This seller DTO is read by every worker thread and is not changed after this point.
        SaleAddrAndPayeeDTO saleAddrAndPaye = OriginalBillPluginAddControl.getAddrAndPayee(null, bill);

        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(RequestContext.get().getOrgId());
        // isSplit and isHint come from the same "fieldtolong" setting, so at most one of them is
        // true. When both are false, checkItemCommon lets overlong unit, specification and name
        // values through unchanged.
        boolean isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"));
        boolean isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"));

        //是否卷烟企业
        boolean isTobaccoEnterprise = TaxUtils.isTobaccoEnterprise(saleAddrAndPaye.getSaleTaxNo().toUpperCase());
        //校验手机号开关
        String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(RequestContext.get().getOrgId());

        //获取税局组织id
        long taxOrgId = RedInfoHelper.getTaxOrgId(saleAddrAndPaye.getSaleTaxNo());
        //获取开票人和复核人
        DrawerStrategyDTO drawerStrategy = DrawerStrategyHelper.getDrawerStrategyFromCache(RequestContext.get().getOrgId());
        //设备信息
        DynamicObject devDynamicObject;
        // With no device number, a new empty equipment object is used, so drawer strategy "2" in
        // getDrawer reads empty values from it.
        if (StringUtils.isBlank((Object) getModel().getValue("jqbh"))) {
            devDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
        } else {
            devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(RequestContext.get().getOrgId(), getModel().getValue("jqbh"));
        }
        //原始单据状态
        String originalBillStatus = BillHelper.getBillStatusByTableName("sim_original_bill", "1");
        //综合单据状态
        String comprehensiveStatus = BillHelper.getComprehensiveStatusByBillStatus(originalBillStatus);

        // 将导入批量数据根据单据编号聚合
        Map<String, List<Map<String, Object>>> invoiceListMap = list.stream().collect(Collectors.groupingBy(map -> (String) map.get("billno"), LinkedHashMap::new, Collectors.toList()));
        // Both groupings use LinkedHashMap, so bills keep the order in which their first row
        // appears. The extra rows of a bill are found by the same billno key.
        Map<String, List<Map<String, Object>>> extraMap = extraList.stream().collect(Collectors.groupingBy(k -> (String) k.get("billno"), LinkedHashMap::new, Collectors.toList()));
        String error = "";
        // A MsgException during matching is not rethrown here. Its message is kept, and every bill
        // is then rejected with that same message.
        try {
            //匹配原始单据
            matchingOriginalBill(invoiceListMap, saleAddrAndPaye);
        } catch (MsgException e) {
            error = e.getErrorMsg();
        }
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        // One task is submitted per bill. The latch count equals the bill count, and each task
        // counts down in its finally block, so await returns even when a task throws.
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
        CountDownLatch countdownlatch = new CountDownLatch(entries.size());
        AtomicLong successSize = new AtomicLong(0);
        // Serial numbers count down from 9999, so the first bill gets the batch prefix plus
        // "9999", the second plus "9998", and so on.
        int serialNo = 9999;
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        // Worker threads add passing bills concurrently, hence the synchronized wrapper.
        List<DynamicObject> originBillDynamicObjectList = Collections.synchronizedList(new ArrayList<>(invoiceListMap.size()));
        //确认主线程上下文
        RequestContext context = RequestContext.get();
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            // The sequence goes only onto the first row of the group, which later serves as the
            // header map for the bill object.
            entry.getValue().get(0).put("originbillseq", batchNumber + serialNo);
            serialNo--;
            // Effectively final copies so the lambda can capture them.
            Map<String, DynamicObject> finalBueryAddrMap = bueryAddrMap;
            String finalError = error;
            executorService.execute(() -> {
                try {
                    RequestContext.copyAndSet(context);
                    //判断发票是否为电子票
                    Map<String, Object> originalBill = entry.getValue().get(0);
                    Object salerTaxNo = originalBill.get("salertaxno");
                    Object invoiceType = originalBill.get("invoicetype");
                    if (AllEleAuthHelper.elePaperSetValue(salerTaxNo, invoiceType)) {
                        originalBill.put("iselepaper", "1");
                    }
                    // A bill counts as all-electronic when its invoice type is an all-electronic
                    // type, or when it was just marked as electronic-paper.
                    boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(originalBill.get("iselepaper"));
                    Row invoiceRow = (Row) originalBill.get("row");
                    boolean checkFlag = true;
                    // Duplicate check: a bill number already stored for this org rejects the whole
                    // bill.
                    QFilter qFilter = new QFilter("orgid", "=", RequestContext.get().getOrgId())
                            .and("billno", "=", entry.getKey());
                    //匹配出错，直接返回
                    if (StringUtils.isNotEmpty(finalError)) {
                        // Returning here still runs the finally block below, so the latch is
                        // counted down for the rejected bill.
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), finalError, errMap);
                        return;
                    } else if (QueryServiceHelper.exists("sim_original_bill", qFilter.toArray())) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("当前组织下开票申请单编号在系统中已存在", "OriginalBillImportPlugin_134", "imc-sim-formplugin", new Object[]{}), errMap);
                        return;
                    }
                    //机动车导入相关业务校验
                    List<Map<String, Object>> extraBillList = extraMap.get(entry.getKey());
                    // This must run before the header checks and before map2DynamicObject, because
                    // it copies the specific-business fields onto the header map.
                    fillInAndCheckSpecialTypeData(originalBill, extraBillList);
                    if (!checkMotorVehicle(entry.getValue(), fieldMap, errMap)) {
                        checkFlag = false;
                    }
                    //填充表头公共信息
                    //填充并校验经办人
                    fillInOperator(operatorNumberPkMap, originalBill);
                    //填充销售方和购买方数据
                    fillInSaleAndBuyerData(originalBill, saleAddrAndPaye, finalBueryAddrMap);

                    // Several checks write only into this per-bill map and return nothing, so its
                    // size is their only failure signal. It is merged into the shared errMap
                    // below.
                    Map<String, String> billErrMap = new HashMap<>(entry.getValue().size());
                    //单据主表字段检验
                    checkOrigianlBillMain(billErrMap, originalBill, fieldMap);

                    //检验扣除项
                    checkDeduction(originalBill, entry, fieldMap, billErrMap);

                    //检验折扣相关规则
                    checkDiscount(entry, fieldMap, billErrMap);

                    //开票，复核
                    fillInDrawerInfo(drawerStrategy, devDynamicObject, originalBill);
                    //前面校验过程中有错误信息但没有抛异常时，不再保存
                    if (billErrMap.size() != 0) {
                        // Errors found so far are merged, but the bill is still built and its
                        // items are still checked, so all of its errors appear together in the
                        // error workbook.
                        errMap.putAll(billErrMap);
                        checkFlag = false;
                    }

                    // The header object is filled from the first-row map after all the fills
                    // above. Items are added to its entry collection further down.
                    DynamicObject originBillDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    DynamicObjectUtil.map2DynamicObject(originalBill, originBillDynamicObject);

                    BigDecimal totalTax = BigDecimal.ZERO;
    	        	//不含税
    	         	BigDecimal totalAmount = BigDecimal.ZERO;
    	        	//含税金额
    	        	BigDecimal totalTaxAmount = BigDecimal.ZERO;
                    //折扣不含税
                    BigDecimal totalAmountAllDiscount = BigDecimal.ZERO;
                    //折扣含税
                    BigDecimal totalTaxAmountAllDiscount = BigDecimal.ZERO;
                    //整单折扣用
                    List<Map<String, Object>> itemList = entry.getValue();
                    // The item collection starts empty. It is filled only by saveOriginBillItem,
                    // in newItemList order.
                    DynamicObjectCollection originBillDynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
                    // Collects the distinct item tax rates, so a bill whose items all share one
                    // rate gets that rate on its header.
                    Set<String> taxRateSet = new HashSet<>(originBillDynamicObjectCollection.size());

                    try {
                        // Records 1 for a tobacco tax code and 0 for any other code. Size 2 means
                        // the bill mixes tobacco and non-tobacco items.
                        HashSet<Integer> tobaccoHashSet = new HashSet<>();
                        //检验并填充单据明细项数据
                        int allDiscountSize = 0;
                        // Stays null unless a whole-bill discount row (row type "0") is present;
                        // later steps use that null as the no-discount case.
                        BigDecimal allDiscountAmount = null;
                        // Holds 1 for a whole-bill discount row and 0 for any other row, so a set
                        // containing only 1 means the bill has no goods rows.
                        HashSet<Integer> allDiscountSet = new HashSet<>();
                        // Keeps the last non-empty item deduction. Only its presence is used, to
                        // reject a whole-bill discount together with a deduction.
                        String deduction = null;
                        // Holds every row except whole-bill discount rows. Those are replaced by
                        // per-item discount rows when the items are saved.
                        List<Map<String, Object>> newItemList = new ArrayList<>();
                        for (int i = 0; i < itemList.size(); i++) {
                            Map<String, Object> originalItemMap = itemList.get(i);
                            String policylogo=(String)originalItemMap.get("policylogo");
                            if (StringUtils.isBlank(policylogo)){
                                // A blank preferential-policy flag defaults to "0" before any
                                // check reads it.
                                originalItemMap.put("policylogo","0");
                            }
                            Row row = (Row) originalItemMap.get("row");
                            // The per-row "flag" comes from parsing; a false value fails the bill
                            // but does not stop the other checks.
                            if (!(Boolean) originalItemMap.get("flag")) {
                                checkFlag = false;
                            }
                            String deductionItem = (String) originalItemMap.get("deduction");
                            if (!StringUtils.isEmpty(deductionItem)) {
                                deduction = deductionItem;
                            }
                            String rowType = (String) originalItemMap.get("rowtype");
                            if ("0".equals(rowType)) {
                                // A whole-bill discount row must be the first row, because
                                // allDiscountAmount must be set before later goods rows add to the
                                // discount base.
                                if (i != 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣需位于单据首行", "OriginalBillImportPlugin_135", "imc-sim-formplugin", new Object[]{}), errMap);
                                }
                                String allDiscountAmountStr = (String) originalItemMap.get("amount");
                                if (StringUtils.isEmpty(allDiscountAmountStr)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为空", "OriginalBillImportPlugin_136", "imc-sim-formplugin", new Object[]{}), errMap);
                                } else {
                                    // fillInData has already copied the discount amount into
                                    // "amount" as a plain number, or "" when it was not numeric.
                                    allDiscountAmount = new BigDecimal(allDiscountAmountStr);
                                }
                                if (StringUtils.isNotEmpty(allDiscountAmountStr) && MathUtils.isZero(new BigDecimal(allDiscountAmountStr))) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为0", "OriginalBillImportPlugin_137", "imc-sim-formplugin", new Object[]{}), errMap);
                                }
                                allDiscountSize++;
                                allDiscountSet.add(1);
                            } else {
                                // Checks the goods row and may rewrite its map: tax code id,
                                // simple name, tax, amount, tax amount, price and quantity.
                                boolean normalRowTypeCheckFlag = normalRowType(fieldMap, errMap, isSplit, isHint, isTobaccoEnterprise, tobaccoHashSet, originalItemMap, row, isAllEle);
                                if (!normalRowTypeCheckFlag) {
                                    checkFlag = false;
                                }

                                newItemList.add(originalItemMap);
                                // Only plain goods rows ("2") form the whole-bill discount base.
                                // Rows "3", which carry their own discount row, and the discount
                                // rows "1" themselves are left out. For example, rows 100 (type
                                // 2), 50 (type 3) and -5 (type 1) give a base of 100.
                                if (allDiscountAmount != null && "2".equals(rowType)) {
                                    totalAmountAllDiscount = totalAmountAllDiscount.add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTaxAmountAllDiscount = totalTaxAmountAllDiscount.add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                }
                                // Tax is filled by checkPriceNum only when a tax rate exists, so a
                                // missing tax means the price checks could not finish, and the
                                // bill fails.
                                if (null != originalItemMap.get("tax")) {
                                    totalTaxAmount = totalTaxAmount.add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                    totalAmount = totalAmount.add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTax = totalTax.add(new BigDecimal(originalItemMap.get("tax").toString()));
                                } else {
                                    checkFlag = false;
                                }
                                allDiscountSet.add(0);
                            }
                        }
                        //负单据不能有折扣,不能有折扣行,不能有整单折扣
                        for (Map<String, Object> originalItemMap : itemList) {
                            // A bill is treated as negative only when both the untaxed and the
                            // tax-included totals are below zero, for example -100 and -113.
                            // Because that test is the same for every row, the discount errors are
                            // repeated once for each discount row.
                            String rowType = (String) originalItemMap.get("rowtype");
                            //不含税金额和含税金额都小于0，即为负数发票
                            if (totalAmount.compareTo(BigDecimal.ZERO) < 0 && totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                                if (allDiscountAmount != null) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"), ResManager.loadKDString("负数单据不允许有整单折扣行", "OriginalBillImportPlugin_138", "imc-sim-formplugin", new Object[]{}), errMap);
                                }
                                if ("1".equals(rowType) || "0".equals(rowType)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"), ResManager.loadKDString("负数单据不允许有折扣行或整单折扣", "OriginalBillImportPlugin_139", "imc-sim-formplugin", new Object[]{}), errMap);
                                }
                            }
                        }
                        //整单折扣：不能有扣除项，折扣金额不能大于等于折扣行总金额
                        if (allDiscountAmount != null) {
                            // A whole-bill discount cannot be combined with a deduction anywhere
                            // in the bill.
                            if (!StringUtils.isEmpty(deduction)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，不允许有扣除额", "OriginalBillImportPlugin_140", "imc-sim-formplugin", new Object[]{}), errMap);
                            }
                            // When prices include tax, the discount is compared with the
                            // tax-included base, otherwise with the untaxed base. For example, a
                            // base of 200 with a discount of 200 fails, while 199.99 passes.
                            if ("1".equals(originalBill.get("hsbz"))) {
                                if (allDiscountAmount.compareTo(totalTaxAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"), String.format(ResManager.loadKDString("整单折扣行的折扣金额不能大于等于%s", "OriginalBillImportPlugin_259", "imc-sim-formplugin", new Object[]{}), totalTaxAmountAllDiscount), errMap);
                                }
                            } else {
                                if (allDiscountAmount.compareTo(totalAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"), String.format(ResManager.loadKDString("整单折扣行的折扣金额不能大于等于%s", "OriginalBillImportPlugin_259", "imc-sim-formplugin", new Object[]{}), totalAmountAllDiscount), errMap);
                                }
                            }
                        }
                        //不能全部为整单折扣
                        if (allDiscountSet.size() == 1 && allDiscountSet.iterator().next() == 1) {
                            // The set holds only 1 when every row is a whole-bill discount row, so
                            // there is nothing to apportion the discount to.
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("不能全部为整单折扣行", "OriginalBillImportPlugin_142", "imc-sim-formplugin", new Object[]{}), errMap);
                        }
                        //整单折扣只能有一行
                        if (allDiscountSize > 1) {
                            // allDiscountSize counts every row of type "0", so two such rows fail
                            // here even if the first one is in the right place.
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("整单折扣行只能有一行", "OriginalBillImportPlugin_143", "imc-sim-formplugin", new Object[]{}), errMap);
                        }

                        //如果是整单折扣的话，检查折扣金额的正负
                        if (allDiscountAmount != null) {
                            //折扣金额不为负数的话，将它转为负数
                            if (!MathUtils.bigDecimalIsNegativeValue(allDiscountAmount)) {
                                // The amount is made negative, so 30 becomes -30. That keeps the
                                // apportioned amounts and the remaining amount negative.
                                allDiscountAmount = allDiscountAmount.negate();
                            }
                        }

                        // 剩余待分摊的整单折扣金额
                        BigDecimal surplusAllDiscountAmount = allDiscountAmount;

                        // 单据明细的总额、税率、税额都检查过了，现在保存单据明细
                        for (int i = 0; i < newItemList.size(); i++) {
                            Map<String, Object> originalItemMap = newItemList.get(i);
                            // The sequence is the position in newItemList plus one. Inserted
                            // discount rows take positions too, so a goods row, its apportioned
                            // discount and the next goods row get 1, 2 and 3.
                            saveOriginBillItem(originalBill, originBillDynamicObjectCollection, originalItemMap, i);
                            // 从item中取出税率
                            String itemTaxRate = (String) originalItemMap.get("taxrate");
                            // The rate is taken from the map as it was before saving; discount
                            // rows inserted later copy the same rate from their goods row.
                            if (StringUtils.isNotBlank(itemTaxRate)){
                                taxRateSet.add(itemTaxRate);
                            }
                            // The whole-bill discount is spread only over goods rows that have no
                            // discount row of their own. newItemList grows inside this loop, but
                            // inserted rows have type "1", so they are skipped when the loop
                            // reaches them.
                            if (allDiscountAmount != null && !"1".equals(originalItemMap.get("rowtype"))
                                    && !"3".equals(newItemList.get(i).get("rowtype"))) {
                                // The remaining amount starts equal to the negated discount and
                                // must stay negative, because every apportioned share is
                                // subtracted from it.
                                if (surplusAllDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(surplusAllDiscountAmount)) {
                                    surplusAllDiscountAmount = surplusAllDiscountAmount.negate();
                                }
                                // 按整单折扣为当前行分摊生成折扣行，插在当前行之后
                                Map<String, Object> newDiscountMap = addZKLineByAllDiscount(allDiscountAmount, totalAmountAllDiscount,
                                        totalTaxAmountAllDiscount, originalItemMap, itemTaxRate,
                                        i == newItemList.size() - 1, surplusAllDiscountAmount);
                                surplusAllDiscountAmount = (BigDecimal) newDiscountMap.get("surplusAllDiscountAmount");
                                // The discount row is inserted right after its goods row, and i is
                                // advanced so the loop does not visit the inserted row again.
                                newItemList.add(++i, newDiscountMap);
                                saveOriginBillItem(originalBill, originBillDynamicObjectCollection, newDiscountMap, i);
                                // The bill totals include the apportioned discount rows, so the
                                // header totals are net of the whole-bill discount.
                                totalTaxAmount = totalTaxAmount.add(new BigDecimal(newDiscountMap.get("taxamount").toString()));
                                totalAmount = totalAmount.add(new BigDecimal(newDiscountMap.get("amount").toString()));
                                totalTax = totalTax.add(new BigDecimal(newDiscountMap.get("tax").toString()));
                            }
                        }
                        if (!InvoiceUtils.isAllEInvoice(originalBill.get("invoicetype").toString())) {
                            // Mixing tobacco and non-tobacco items is rejected only for invoice
                            // types that are not all-electronic.
                            if (tobaccoHashSet.size() == 2) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("goodscode"), ResManager.loadKDString("开具卷烟发票：明细只能有卷烟明细。", "OriginalBillImportPlugin_144", "imc-sim-formplugin", new Object[]{}), errMap);
                            }
                        }
                        String specialType = originBillDynamicObject.getString("specialtype");
                        // The tobacco set fills in a blank or "00" special type. When every goods
                        // row is tobacco, the type becomes E18 for all-electronic invoices and 11
                        // otherwise; when none is tobacco, it stays "00".
                        if (StringUtils.isBlank(specialType) || StringUtils.equals(specialType, "00")) {
                            if (tobaccoHashSet.iterator().next() == 1) {
                                originBillDynamicObject.set("specialtype", InvoiceUtils.isAllEInvoice(originBillDynamicObject.getString("invoicetype")) ? "E18" : "11");
                            } else if (tobaccoHashSet.iterator().next() == 0) {
                                originBillDynamicObject.set("specialtype", "00");
                            }
                        }

                        /**
                         * 判断单据特殊票种与明细是否一致
                         */
                        if (!checkAllEleSpecialType(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap, itemList)) {
                            checkFlag = false;
                        }

                        /**
                         * 校验全电扣除额
                         */
                        if (checkFlag && !checkAllEleDeduction(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            // The deduction details are checked only while the bill is still
                            // valid, because on success this check also writes the deduction
                            // entries onto the bill object.
                            checkFlag = false;
                        }

                        // The rule that phone and email cannot both be blank applies only to bills
                        // whose untaxed total is positive.
                        if (totalAmount.compareTo(BigDecimal.ZERO) > 0 && !checkOrigianlBillCustPhoneAndEmail(errMap, originalBill, fieldMap, checkPhone)) {
                            checkFlag = false;
                        }
                    } catch (Exception e) {
                        // Any exception from the item checks, including a MsgException raised by
                        // the deduction check, becomes an error on the bill-number cell of the
                        // first row.
                        LOGGER.error("明细校验出错" + e.getMessage(), e);
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage(), errMap);
                    }
                    if (checkFlag) {
                        // 多线程下累加成功条数
                        successSize.getAndAdd(entry.getValue().size());
                        // 明细只有一个税率时设置单据税率
                        originBillDynamicObject.set("billtaxrate", taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
                        //设置业务流程和单据状态
                        originBillDynamicObject.set("billstatus", originalBillStatus);
                        // Status values computed once before the loop are shared by all bills.
                        originBillDynamicObject.set("comprehensivestatus", comprehensiveStatus);
                        // 设置税局组织
                        originBillDynamicObject.set("taxorg", taxOrgId);
                        // 设置合计信息
                        writeBillMainData(originBillDynamicObject, totalAmount, totalTax, totalTaxAmount);
                        //明细行数
                        originBillDynamicObject.set("itemcount", originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item").size());
                        // Only bills that passed are added, and only they are saved.
                        originBillDynamicObjectList.add(originBillDynamicObject);
                    }
                } catch (Exception e) {
                    // Anything outside the inner try, such as an error in the header checks,
                    // rejects the whole bill and is reported on its first row.
                    LOGGER.error(String.format("单据编号%s校验出错", entry.getKey()), e);
                    Row invoiceRow = (Row) entry.getValue().get(0).get("row");
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), e.getMessage(), errMap);
                } finally {
                    // Counting down in finally guarantees the latch reaches zero whatever the task
                    // did.
                    countdownlatch.countDown();
                }
            });
        }
        try {
            // The caller blocks until every bill has been handled. Only then is the executor shut
            // down and the results read.
            countdownlatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            // An interruption while waiting is rethrown as a business exception, which uploadFile
            // turns into an error notification.
            throw new KDBizException(e.toString());
        }
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize.intValue());
        returnMap.put("objs", originBillDynamicObjectList);
        return returnMap;
    }

    /**
     * 机动车校验
     *
     * @param entry
     * @param fieldMap
     * @param errMap
     * @return
     */
    private boolean checkMotorVehicle(List<Map<String, Object>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Motor-vehicle bills (special type E14) are checked on every row except discount rows.
        // Every failed rule adds its own cell error, so one row can report several errors.
        boolean flag = true;
        for (Map<String, Object> originalBill : entry) {
            Row invoiceRow = (Row) originalBill.get("row");
            if ("E14".equals(originalBill.get("specialtype")) && !("1".equals(originalBill.get("rowtype")))) {
                // E14 bills may only use invoice type "08xdp".
                if (!"08xdp".equals(originalBill.get("invoicetype"))) {
                    ExcelHelper.setErrorMessage(invoiceRow,
                            fieldMap.get("invoicetype"),
                            ResManager.loadKDString("机动车只能开数电专票", "OriginalBillImportPlugin_278", "imc-sim-formplugin", new Object[0]),
                            errMap);
                    flag = false;
                }
                if (!"辆".equals(originalBill.get("unit"))) {
                    ExcelHelper.setErrorMessage(invoiceRow,
                            fieldMap.get("unit"),
                            ResManager.loadKDString("机动车明细单位必填,且必须为“辆”", "OriginalBillImportPlugin_279", "imc-sim-formplugin", new Object[0]),
                            errMap);
                    flag = false;
                }
                if (StringUtils.isBlank(originalBill.get("unitprice"))) {
                    ExcelHelper.setErrorMessage(invoiceRow,
                            fieldMap.get("unitprice"),
                            ResManager.loadKDString("机动车明细单价必填", "OriginalBillImportPlugin_280", "imc-sim-formplugin", new Object[0]),
                            errMap);
                    flag = false;
                }
                try {
                    // The quantity must parse as a whole number: "2" passes and "2.5" fails.
                    Integer.parseInt(originalBill.get("num").toString());
                } catch (NumberFormatException e) {
                    ExcelHelper.setErrorMessage(invoiceRow,
                            fieldMap.get("num"),
                            ResManager.loadKDString("机动车明细数量必填,且必须为整数", "OriginalBillImportPlugin_281", "imc-sim-formplugin", new Object[0]),
                            errMap);
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 专票/普票填入全电特有专属信息，不校验
     *
     * @param originalBill
     * @param extraBillList
     */
    private void fillInAndCheckSpecialTypeData(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        // No specific-business rows for this bill leaves the header as it is.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBillList)) {
            return;
        }
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        //全电发票或者专票/普票并且是电子纸质发票的需要获取全电专有字段
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }
        String taxedType = (String) originalBill.get("taxationstyle");
        // For the differential-deduction taxation style, every extra row becomes a deduction
        // detail. For any other style, the header deduction is forced to "0".
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedType)) {
            fillInAlleDeduction(originalBill, extraBillList);
        } else {
            originalBill.put("deduction", "0");
        }

        // The first extra row supplies the flat specific-business fields copied onto the header
        // further down.
        Map<String, Object> extraBill = extraBillList.get(0);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBill)) {
            return;
        }
        String specialType = (String) originalBill.get("specialtype");
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return;
        }
        //E04 货物运输
        if (StringUtils.equals(specialType, "E04")) {
            // For freight (E04) and passenger transport (E09), the whole list of extra rows is
            // kept as the bill's entry rows.
            originalBill.put("freights", extraBillList);

            //E09 旅客运输
        } else if (StringUtils.equals(specialType, "E09")) {
            originalBill.put("travelers", extraBillList);

            // E05不动产销售
        } else if (StringUtils.equals(specialType, "E05")) {
            // The parse flag of the header is combined with the flags of all extra rows, so one
            // bad extra row fails the bill.
            boolean flag = (boolean) originalBill.get("flag");
            List<Map<String, Object>> coBuyerList = new ArrayList<>(extraBillList.size());
            List<Map<String, Object>> estateSaleList = new ArrayList<>(extraBillList.size());
            String cobuyerFlag = "0";
            for (int i = 0; i < extraBillList.size(); i++) {
                if (!(boolean) extraBillList.get(i).get("flag")) {
                    flag = false;
                }
                // A co-buyer flag of "是" (yes) on any row sets the bill's co-buyer flag to "1". A
                // null value becomes the text "null" and does not match.
                if ("是".equals(extraBillList.get(i).get("cobuyerflag") + "")) {
                    cobuyerFlag = "1";
                    Map<String, Object> coBuyerMap = new HashMap<>();
                    //购方信息全部为空时，该行不计入共同购买方
                    if (Handle.isEmpty(extraBillList.get(i).get("cobuyer")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardtype")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardno"))) {
                        // This continue also skips the estate-sale part below for that row, so a
                        // row marked as co-buyer with all three co-buyer fields blank adds no
                        // estate sale either.
                        continue;
                    } else {
                        coBuyerMap.put("cobuyer", extraBillList.get(i).get("cobuyer"));
                        coBuyerMap.put("cobuyercardtype", extraBillList.get(i).get("cobuyercardtype"));
                        coBuyerMap.put("cobuyercardno", extraBillList.get(i).get("cobuyercardno"));
                        coBuyerMap.put("extra_row", extraBillList.get(i).get("row"));
                    }
                    coBuyerList.add(coBuyerMap);
                }
                //无论有没有共同购买，都应该有不动产销售
                Map<String, Object> estateSaleMap = new HashMap<>();
                // An estate-sale entry is built only when at least one of its estate fields is
                // filled in.
                if (!Handle.isEmpty(extraBillList.get(i).get("estateid_E05")) || !Handle.isEmpty(extraBillList.get(i).get("simpleaddress_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("detailaddress_E05")) || !Handle.isEmpty(extraBillList.get(i).get("estatecode_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("onlinecontracteno")) || !Handle.isEmpty(extraBillList.get(i).get("landtaxno_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("approvedprice_E05")) || !Handle.isEmpty(extraBillList.get(i).get("actualturnover_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("areaunit_E05"))) {
                    estateSaleMap.put("saleestatecode", extraBillList.get(i).get("estatecode_E05"));
                    estateSaleMap.put("onlinecontracteno", extraBillList.get(i).get("onlinecontracteno"));
                    String simpleAddress = extraBillList.get(i).get("simpleaddress_E05") + "";
                    // The short address is split into province and city, and the names are stored
                    // on the sale entry.
                    Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                    estateSaleMap.put("saleprincename", adrressMap.get("province"));
                    estateSaleMap.put("salecityname", adrressMap.get("city"));
                    estateSaleMap.put("saledetailaddress", extraBillList.get(i).get("detailaddress_E05"));
                    estateSaleMap.put("salelandtaxno", extraBillList.get(i).get("landtaxno_E05"));
                    String crosscitysign = extraBillList.get(i).get("crosscitysign_E05") + "";
                    // The cross-city sign is "1" only for "是"; any other value, blank included,
                    // gives "0".
                    if ("是".equals(crosscitysign)) {
                        estateSaleMap.put("salecrosscitysign", "1");
                    } else {
                        estateSaleMap.put("salecrosscitysign", "0");
                    }
                    estateSaleMap.put("assessmenttaxamount", extraBillList.get(i).get("approvedprice_E05"));
                    estateSaleMap.put("actualtotalamount", extraBillList.get(i).get("actualturnover_E05"));
                    estateSaleMap.put("saleestateid", extraBillList.get(i).get("estateid_E05"));
                    estateSaleMap.put("saleunit", extraBillList.get(i).get("areaunit_E05"));
                    estateSaleMap.put("extra_row", extraBillList.get(i).get("row"));
                    estateSaleList.add(estateSaleMap);
                }
            }
            coBuyerList.remove(null);
            estateSaleList.remove(null);
            originalBill.put("estatesales", estateSaleList);
            originalBill.put("cobuyerflag", cobuyerFlag);
            originalBill.put("cobuyers", coBuyerList);
            originalBill.put("flag", flag);

            // E07 车船税
        } else if (StringUtils.equals(specialType, "E07")) {
            originalBill.put("vehichevesselships", extraBillList);
        }

        // Extra-sheet fields carry the special type as a suffix. For example, with type E06 the
        // key "simpleaddress_E06" is stored as "simpleaddress". Keys with other suffixes are
        // ignored.
        Set<Map.Entry<String, Object>> entries = extraBill.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getKey().endsWith(specialType)) {
                originalBill.put(entry.getKey().replace('_' + specialType, ""), entry.getValue());
            }
        }
        // The first extra row is kept so that checkAllEleSpecialType can report errors on it; its
        // absence there means no extra row existed.
        originalBill.put("extra_row", extraBill.get("row"));
        String crossCitySign = (String) originalBill.get("crosscitysign");
        if (StringUtils.isNotBlank(crossCitySign)) {
            // A non-blank cross-city sign becomes "1" for "是" and "0" for anything else.
            originalBill.put("crosscitysign", "是".equals(crossCitySign) ? "1" : "0");
        }

    }

    /**
     * Adds up the numeric deduction amounts of all extra rows into the header deduction. A
     * non-numeric amount is blanked and not counted.
     */
    private void fillInAlleDeduction(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        BigDecimal sumDeduction = BigDecimal.ZERO;
        for (Map<String, Object> extraBill : extraBillList) {
            String deductionAmountStr = (String) extraBill.get("deductionamount");
            if (StringUtils.isNotBlank(deductionAmountStr)) {
                if (BigDecimalUtil.isNumber(deductionAmountStr)) {
                    sumDeduction = sumDeduction.add(new BigDecimal(deductionAmountStr));
                } else {
                    extraBill.put("deductionamount", "");
                }
            }
        }
        originalBill.put("deductions", extraBillList);
        // Trailing zeros are removed, so "100.50" and "20" give "120.5".
        originalBill.put("deduction", sumDeduction.stripTrailingZeros().toPlainString());
    }

    /**
     * 开票人转id
     *
     * @param operatorNumberPkMap
     * @param originalBill
     */
    private void fillInOperator(Map<Object, Object> operatorNumberPkMap, Map<String, Object> originalBill) {
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        //全电发票或者专票/普票并且是电子纸质发票的需要获取全电专有字段
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            Object operatorNumber = originalBill.get("operator");
            if (operatorNumber != null) {
                // The operator number from the sheet is replaced by the operator's primary key. A
                // number not found among the org's operators becomes null.
                originalBill.put("operator", operatorNumberPkMap.get(operatorNumber));
            }
        }
    }


    /**
     * Works out one goods row's share of the whole-bill discount and returns it as a new
     * discount-row map. The last apportioned row takes whatever remains, so rounding never leaves
     * the shares short of the total discount. For example, three rows of 100 with a discount of
     * -10 get -3.33, -3.33 and then -3.34.
     */
    private Map<String, Object> addZKLineByAllDiscount(BigDecimal allDiscountAmount,
                                                       BigDecimal totalAmount,
                                                       BigDecimal totalTaxAmount,
                                                       Map<String, Object> originalItemMap,
                                                       String itemTaxRate,
                                                       boolean isLastLine,
                                                       BigDecimal surplusAllDiscountAmount) {

        Map<String, Object> newDiscountMap = new HashMap<>(originalItemMap.size());

        //此处处理折扣行
        BigDecimal discountTaxAmount;
        BigDecimal discountAmount;
        BigDecimal discountTax;

        // Here the item's price includes tax, so the discount is shared out on tax-included
        // amounts and the untaxed part is derived from them afterwards.
        if ("1".equals(originalItemMap.get("hsbz"))) {
            BigDecimal itemTaxAmount = new BigDecimal(originalItemMap.get("taxamount").toString());
            if (isLastLine) {
                discountTaxAmount = surplusAllDiscountAmount;
            } else {
                // The ratio is kept to 20 decimals and only the product is rounded to cents. For
                // example, 100 / 300 × -30 gives -10.00.
                discountTaxAmount = itemTaxAmount.divide(totalTaxAmount, 20, BigDecimal.ROUND_HALF_UP).multiply(allDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            //最后一行承担剩余的折扣金额
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);

            // The untaxed discount is taken out of the tax-included share, for example -10.00 /
            // 1.13 = -8.85, leaving -1.15 as tax.
            discountAmount = discountTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(itemTaxRate)), 2, BigDecimal.ROUND_HALF_UP);
            discountTax = discountTaxAmount.subtract(discountAmount);
        } else {
            BigDecimal itemAmount = new BigDecimal(originalItemMap.get("amount").toString());
            if (isLastLine) {
                discountAmount = surplusAllDiscountAmount;
            } else {
                discountAmount = itemAmount.divide(totalAmount, 20, BigDecimal.ROUND_HALF_UP).multiply(allDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
            // Without tax included, the share is untaxed, so the tax is rate times share: -10.00 ×
            // 0.13 = -1.30, making -11.30 tax-included.
            discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
            discountTaxAmount = discountAmount.add(discountTax);
        }

        // The new row starts as a copy of the goods row, so it keeps the goods name, code, tax
        // rate and policy fields. It then becomes a discount row through clearDiscountRowData.
        originalItemMap.forEach(newDiscountMap::put);
        clearDiscountRowData(newDiscountMap);
        newDiscountMap.put("tax", discountTax);
        newDiscountMap.put("amount", discountAmount);
        newDiscountMap.put("taxamount", discountTaxAmount);
        // The remaining amount is returned through the map, so the caller can pass it to the next
        // goods row.
        newDiscountMap.put("surplusAllDiscountAmount", surplusAllDiscountAmount);
        return newDiscountMap;
    }

    /**
     * 保存明细
     *
     * @param originalBill
     * @param originBillItem
     * @param originalItemMap
     * @param index
     */
    private DynamicObject saveOriginBillItem(Map<String, Object> originalBill, DynamicObjectCollection originBillItem
            , Map<String, Object> originalItemMap, int index) {
        // Adds a new entry row to the bill's item collection and copies the row map into it.
        DynamicObject billItem = originBillItem.addNew();
        DynamicObjectUtil.map2DynamicObject(originalItemMap, billItem);
        // fillInData marks a goods row "3" when a discount row follows it; this tells the
        // whole-bill discount to skip that row.
        if ("3".equals(originalItemMap.get("rowtype"))) {
            //折扣在excel中的枚举仍然使用3，入库前转换为2
            billItem.set("rowtype", "2");
        }
        // seq is one-based.
        billItem.set("seq", index + 1);
        // Rounds the stored amounts and seeds the remaining-valid fields from them.
        writeRemainAmount(originalBill, billItem);
        return billItem;
    }

    /**
     * 明细行校验
     *
     * @param fieldMap
     * @param errMap
     * @param isSplit
     * @param isHint
     * @param isTobaccoEnterprise
     * @param tobaccoHashSet
     * @param originalItemMap
     * @param row
     * @param isAllEle
     * @return
     */
    private boolean normalRowType(Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isSplit, boolean isHint, boolean isTobaccoEnterprise, HashSet<Integer> tobaccoHashSet, Map<String, Object> originalItemMap, Row row, boolean isAllEle) {
        // Runs every goods-row check and keeps going after a failure, so every error of the row is
        // reported. It also fills the tax classification id and the simple name that later steps
        // read.
        boolean checkFlag = true;
        //校验该明细行，返回是否通过
        if (!checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit)) {
            checkFlag = false;
        }
        String goodsCode = (String) originalItemMap.get("goodscode");
        // A goods code that the tax-classification lookup does not find fails the row, and no
        // simple name is recorded.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        if (null == taxClassCode) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                    ResManager.loadKDString("该行税收分类编码有误，应为19位有效税收分类编码", "OriginalBillImportPlugin_148", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            originalItemMap.put("taxratecodeid", taxClassCode.getPkValue());
            originalItemMap.put("goodssimplename", taxClassCode.getString("simplename"));
            if (TaxUtils.isTobaccoGoods(goodsCode)) {
                tobaccoHashSet.add(1);
                //非全电发票时，非卷烟企业不允许开卷烟明细发票
                if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString()) && !isTobaccoEnterprise) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                            ResManager.loadKDString("开具卷烟发票：非卷烟企业，不允许开卷烟明细发票。", "OriginalBillImportPlugin_149", "imc-sim-formplugin", new Object[0]), errMap);
                }
            } else {
                tobaccoHashSet.add(0);
            }
        }
        if (!checkTaxpremarkAndTaxRate(originalItemMap, fieldMap, errMap)) {
            checkFlag = false;
        }
        if (!checkPriceNum(originalItemMap, fieldMap, errMap, isAllEle)) {
            checkFlag = false;
        }
        // The real-estate checks run only when the row has passed everything else, so a missing
        // price is reported only once.
        if (checkFlag) {

            //电子纸质发票不动产销售单价、数量必填
            String specialType = (String) originalItemMap.get("specialtype");
            Object isElePaper = originalItemMap.get("iselepaper");
            //全电发票或者专票/普票并且是电子纸质发票的需要获取全电专有字段
            boolean elePaper = InvoiceUtils.isAllEInvoice((String) originalItemMap.get("invoicetype")) || AllEleAuthHelper.isElePaper(isElePaper);
            if (elePaper && ("E06".equals(specialType) || "E05".equals(specialType))) {
                // Only plain goods rows ("2") are checked here; a goods row that carries its own
                // discount row ("3") is not.
                if ("2".equals(originalItemMap.get("rowtype"))) {
                    // E06/E05不动产校验单价必填
                    String unitPrice = (String) originalItemMap.get("unitprice");
                    if (StringUtils.isBlank(unitPrice)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"),
                                ResManager.loadKDString("不动产特定业务类型单价不能为空", "OriginalBillImportPlugin_150", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    // E06/E05不动产校验数量必填
                    String num = (String) originalItemMap.get("num");
                    if (StringUtils.isBlank(num)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("num"),
                                ResManager.loadKDString("不动产特定业务类型数量不能为空", "OriginalBillImportPlugin_151", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                }
            }
        }

        return checkFlag;
    }

    /**
     * Resolves the drawer, payee and reviewer names one at a time, each by its own strategy. The
     * result replaces what the sheet held.
     */
    private void fillInDrawerInfo(DrawerStrategyDTO strategy, DynamicObject devDynamicObject, Map<String, Object> originalBill) {
        originalBill.put("drawer", getDrawer(strategy, devDynamicObject, originalBill, "drawer"));
        originalBill.put("payee", getDrawer(strategy, devDynamicObject, originalBill, "payee"));
        originalBill.put("reviewer", getDrawer(strategy, devDynamicObject, originalBill, "reviewer"));
    }

    /**
     * Strategy "0" uses the current user's name. Strategy "1" keeps the sheet value and falls back
     * to the user's name for the drawer only, so a blank payee or reviewer becomes "". Strategy
     * "2" reads the same key from the equipment. Strategies "3" and "4" use the user named in the
     * strategy. Any other value keeps the sheet value.
     */
    private String getDrawer(DrawerStrategyDTO strategy, DynamicObject devDynamicObject, Map<String, Object> originalBill, String key) {
        String str = (String) originalBill.get(key);
        switch (getStrategy(strategy, key)) {
            case "0":
                //当前操作人
                str = RequestContext.get().getUserName();
                break;
            case "1":
                //当前操作人优先excel内容
                String currentName = RequestContext.get().getUserName();
                if ("payee".equals(key) || "reviewer".equals(key)) {
                    currentName = "";
                }
                str = StringUtils.isBlank(str) ? currentName : str;
                break;
            case "2":
                //开票主体参数
                str = devDynamicObject.getString(key);
                break;
            case "3":
            case "4":
                //策略指定的特殊用户
                str = getSPecialUser(strategy, key);
            default:
                //默认excel字段值
                break;
        }
        return str;
    }

    private String getStrategy(DrawerStrategyDTO strategy, String key) {
        // A key other than the three roles keeps "0", meaning the current user.
        String strategyStr = "0";
        switch (key) {
            case "drawer":
                strategyStr = strategy.getDrawerStrategy();
                break;
            case "reviewer":
                strategyStr = strategy.getReviewerStrategy();
                break;
            case "payee":
                strategyStr = strategy.getPayeeStrategy();
                break;
            default:
                break;
        }
        return strategyStr;
    }

    private String getSPecialUser(DrawerStrategyDTO strategy, String key) {
        // An unknown key gives "", so such a role ends up blank.
        String speicialUser = "";
        switch (key) {
            case "drawer":
                speicialUser = strategy.getDrawerName();
                break;
            case "reviewer":
                speicialUser = strategy.getReviewerName();
                break;
            case "payee":
                speicialUser = strategy.getPayeeName();
                break;
            default:
                break;
        }
        return speicialUser;
    }

    /**
     * Checks name, unit and specification lengths of one item and, when the split setting is on,
     * shortens overlong values in the map instead of failing. Returns false only for a blank name
     * or for an error in hint mode.
     */
    private boolean checkItemCommon(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isHint, boolean isSplit) {
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        String goodsName = (String) originalItemMap.get("goodsname");
        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ResManager.loadKDString("商品名称不能为空", "OriginalBillImportPlugin_152", "imc-sim-formplugin"), errMap);
        }

        String unit = (String) originalItemMap.get("unit");
        // Length is measured in GBK bytes, where a Chinese character counts 2, so 12 Chinese
        // characters (24 bytes) exceed 22.
        if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22) {
            if (isSplit) {
                originalItemMap.put("unit", GBKUtils.cutGBKString(unit, 22));
            } else if (isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
            }
        }

        String specification = (String) originalItemMap.get("specification");
        if (StringUtils.isNotBlank(specification) && GBKUtils.getGBKLength(specification) > 40) {
            if (isSplit) {
                originalItemMap.put("specification", GBKUtils.cutGBKString(specification, 40));
            } else if (isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
            }
        }

        // The length test uses "*simple name*" plus the goods name. In split mode, an overlong
        // result replaces the goods name with the first 100 characters of that combined text,
        // prefix included. For example, a 6-character prefix plus a 96-character name gives 102
        // and is cut to 100.
        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname", StringUtils.substring(simpleName + goodsName, 0, 100));
        } else if (goodsName != null && goodsName.length() > 100 && isHint) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
        }

        return flag;
    }

    /**
     * Fills seller data, buyer titles and goods info into the grouped rows before any bill is
     * checked. A MsgException is passed on to the caller, other exceptions are only logged, and
     * the material cache is always cleared.
     */
    private void matchingOriginalBill(Map<String, List<Map<String, Object>>> invoiceListMap, SaleAddrAndPayeeDTO saleAddrAndPaye) {
        try {
            // Sets the seller fields on every grouped row from the shared seller DTO.
            BillValidaterHelper.setSaleInfoByTaxNo(invoiceListMap, saleAddrAndPaye);
            LOGGER.info("匹配购方抬头：{}", invoiceListMap.size());

            InvTitleMatchHelper.matchInvTitle(invoiceListMap, RequestContext.get().getOrgId());

            // Goods info is mapped under either of two org settings: the goods-info switch, or
            // material-to-goods completion. With neither set, the rows keep their goods data as
            // imported.
            boolean goodsInfoSwitch = getGoodsInfoSwitch(RequestContext.get().getOrgId());
            boolean isCompletion = MaterialToGoodsInfoHelp.getCompletion(RequestContext.get().getOrgId());
            LOGGER.info(String.format("OriginalBillImportPlugin checkOriginalBill: %s", goodsInfoSwitch));
            Map<String, DynamicObject> goodsNameMap = new HashMap<>(invoiceListMap.size());
            Map<String, DynamicObject> goodsCodeMap = new HashMap<>(invoiceListMap.size());
            // Names and codes from all bills are gathered first, so goods info is loaded in one
            // pass per key type rather than once per row.
            if (goodsInfoSwitch || isCompletion) {
                Set<String> codeSet = Sets.newHashSet();
                Set<String> nameSet = Sets.newHashSet();
                Set<String> materialTypeSet = Sets.newHashSet();
                for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
                    List<Map<String, Object>> invoiceList = entry.getValue();

                    MaterialToGoodsInfoHelp.intiQuerySet(codeSet, nameSet, materialTypeSet, invoiceList);
                }
                // Loads the material data that the matching steps below read; the finally block
                // clears it again.
                MaterialInfoUtil.getInstance(RequestContext.get().getOrgId(), nameSet, codeSet, materialTypeSet, false);
                goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", RequestContext.get().getOrgId(), nameSet);
                goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number", RequestContext.get().getOrgId(), codeSet);
            }
            // Caches a goods code per goods name within this import, so rows that repeat a name
            // reuse the code found for the first one.
            Map<String, String> checkGoodsCodeMap = new HashMap<>(8);
            if (goodsInfoSwitch) {
                for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
                    List<Map<String, Object>> invoiceList = entry.getValue();
                    for (Map<String, Object> detail : invoiceList) {
                        String spbm = (String) detail.get("spbm");
                        String goodsName = (String) detail.get("goodsname");

                        // Rows that already carry complete goods data are not remapped.
                        if (checkGoodsInfo(detail)) {
                            LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                            continue;
                        }

                        fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);

                        // A hit in the loaded goods info by code or by name ends the mapping for
                        // this row.
                        if (goodsCodeMap.containsKey(spbm) || goodsNameMap.containsKey(goodsName)) {
                            LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
                            continue;
                        }

                        MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail, spbm, goodsName);

                        String goodsCode = checkGoodsCodeMap.get(goodsName);
                        if (StringUtils.isBlank(goodsCode)) {
                            MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(detail, checkGoodsCodeMap);
                        } else {
                            detail.put("goodscode", goodsCode);
                        }

                    }
                }
            } else if (isCompletion) {
                // In completion mode every row is filled from the loaded goods info; whether the
                // policy flag is completed as well depends on this org setting.
                boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(RequestContext.get().getOrgId());
                for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
                    List<Map<String, Object>> invoiceList = entry.getValue();
                    for (Map<String, Object> detail : invoiceList) {
                        fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true, isCompletionPolicylogo);
                    }
                }
            }
        } catch (MsgException msg) {
            throw msg;
        } catch (Exception e) {
            LOGGER.error("开票申请单导入匹配物料异常 " + e.getMessage());
        } finally {
            MaterialInfoUtil.clear();
        }
    }

    /**
     * Writes fixed defaults and the current user, org and device onto every row map. fillInData
     * calls it before inserting discount rows, so the inserted copies inherit these values.
     */
    private void writeDefaultData(Map<String, Object> map) {

        map.put("creator", RequestContext.get().getUserId());
        map.put("orgid", RequestContext.get().getOrgId());
        map.put("jqbh", getModel().getValue("jqbh"));
        map.put("confirmstate", "0");
        map.put("validstate", "0");
        map.put("split", "1");
        map.put("priority", "0");
        map.put("billsource", "1");
        map.put("systemsource", "Kingdee_Excel");
        map.put("billsourcetype", "A");

    }

    /**
     * Sets the header totals, each rounded to 2 decimals. The surplus fields start equal to the
     * totals. A tax-included total below zero marks the bill as negative ("-1"), for example
     * -113.00. The buyer tax number is upper-cased before saving.
     */
    private void writeBillMainData(DynamicObject obj, BigDecimal invoiceAmount, BigDecimal totalTax, BigDecimal totalTaxAmount) {

        obj.set("billdate", new Date());
        obj.set("createdate", new Date());
        obj.set("buyertaxno", obj.getString("buyertaxno").toUpperCase());
        totalTaxAmount = totalTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        obj.set("totalamount", totalTaxAmount);
        obj.set("oldtotalamount", totalTaxAmount);
        invoiceAmount = invoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
        obj.set("invoiceamount", invoiceAmount);
        obj.set("surplusamount", invoiceAmount);
        totalTax = totalTax.setScale(2, BigDecimal.ROUND_HALF_UP);
        obj.set("totaltax", totalTax);
        obj.set("surplustax", totalTax);
        obj.set("billproperties", totalTaxAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");
        obj.set("producttype", "1");

    }

    /**
     * Rounds the stored amounts to cents, then seeds the remaining-valid values. The remaining
     * amount is the untaxed amount when hsbz is "0", and the tax-included amount otherwise. For
     * example, amount 100, tax 13 and hsbz "1" give 113.
     */
    private void writeRemainAmount(Map<String, Object> originalBill, DynamicObject originalItem) {
        originalItem.set("taxamount", originalItem.getBigDecimal("taxamount").setScale(2, BigDecimal.ROUND_HALF_UP));
        originalItem.set("amount", originalItem.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP));
        originalItem.set("tax", originalItem.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP));
        String hsbz = (String) originalBill.get("hsbz");
        originalItem.set("remainvalidamount", "0".equals(hsbz) ? originalItem.get("amount") : originalItem.get("taxamount"));
        originalItem.set("remainvalidtax", originalItem.get("tax"));
        originalItem.set("remainvalidnum", originalItem.get("num"));
    }

    /**
     * Checks discount rows against the row just before them and copies that row's goods identity
     * onto them. Errors are written into the per-bill map passed in by the caller, and most are
     * reported on the bill's first row.
     */
    private void checkDiscount(Map.Entry<String, List<Map<String, Object>>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        List<Map<String, Object>> items = entry.getValue();
        Map<String, Object> firstRow = items.get(0);
        String firstRowtype = (String) firstRow.get("rowtype");
        // A bill cannot start with a discount row, because there is no goods row before it.
        if ("1".equals(firstRowtype)) {//折扣行
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("第一行不允许为折扣行", "OriginalBillImportPlugin_157", "imc-sim-formplugin"), errMap);
        }
        String firstDiscountRate = (String) firstRow.get("discountrate");
        // Only the first row's discount rate is checked. It must lie strictly between 0 and 1, so
        // 0.1 passes while 0 and 1 fail.
        if (StringUtils.isNotBlank(firstDiscountRate)) {
            //校验折扣率
            BigDecimal discountRate = new BigDecimal(firstDiscountRate);
            if (discountRate.compareTo(BigDecimal.ONE) >= 0 || discountRate.compareTo(BigDecimal.ZERO) <= 0) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("discountrate"), ResManager.loadKDString("折扣率不合法", "OriginalBillImportPlugin_158", "imc-sim-formplugin"), errMap);
            }
        }
        // 发票明细的折扣行必须紧跟所折扣行后，并且金额不能大于被折扣项， 折扣行上一行不为折扣行
        for (int i = 1; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            String rowType = (String) item.get("rowtype");
            if ("1".equals(rowType)) {//折扣行
                String amount = (String) item.get("amount");
                // A discount row with a blank amount is skipped here and keeps its own goods
                // fields.
                if (StringUtils.isBlank(amount)) {
                    continue;
                }
                String taxRate = (String) item.get("taxrate");
                Map<String, Object> preItem = items.get(i - 1);
                String deductionStr = (String) preItem.get("deduction");
                String preItemRowType = (String) preItem.get("rowtype");
                // A blank amount on the previous row counts as "0", which the checks below then
                // reject.
                String preItemAmount = StringUtils.isBlank(preItem.get("amount")) ? "0" : (String) preItem.get("amount");
                String preTaxRate = (String) preItem.getOrDefault("taxrate", "");
                if ("0".equals(preItemRowType)) {//上一行为整单折扣行
                    ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是整单折扣行", "OriginalBillImportPlugin_159", "imc-sim-formplugin"), errMap);
                } else if ("1".equals(preItemRowType)) {//上一行为折扣行
                    ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行不允许是折扣行", "OriginalBillImportPlugin_160", "imc-sim-formplugin"), errMap);
                } else {//上一行为被折扣行

                    // 折扣行对应的被折扣行，其实就是折扣行的上一行
                    // 上一行填了扣除额时，先从折扣金额中减去扣除额，再与上一行金额比对
                    BigDecimal calcAmount = StringUtils.isBlank(deductionStr) ? new BigDecimal(amount) : new BigDecimal(amount).subtract(new BigDecimal(deductionStr));

                    // A deduction on the previous row is taken off the discount before the sizes
                    // are compared. For example, a discount of -10 with a previous deduction of 5
                    // compares 15 with the previous row's amount.
                    if (calcAmount.abs().compareTo(new BigDecimal(preItemAmount).abs()) > 0) {
                        if (MathUtils.isZero(new BigDecimal(preItemAmount))) {
                            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("填了折扣时，金额不能为0", "OriginalBillImportPlugin_161", "imc-sim-formplugin"), errMap);
                        } else {
                            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于被折扣行", "OriginalBillImportPlugin_162", "imc-sim-formplugin"), errMap);
                        }
                    }
                }
                // fillInData has already made discount amounts negative, so this catches a zero
                // discount.
                if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) >= 0) {
                    ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行金额不能大于等于0", "OriginalBillImportPlugin_163", "imc-sim-formplugin"), errMap);
                }
                if (new BigDecimal(preItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行金额不能小于等于0", "OriginalBillImportPlugin_164", "imc-sim-formplugin"), errMap);
                }
                // Rates are compared as strings after convertExcelDataToDbData has normalised
                // them, so both must come out of conversion the same.
                if (!preTaxRate.equals(taxRate)) {
                    ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("taxrate"), ResManager.loadKDString("折扣行应与被折扣行税率一致", "OriginalBillImportPlugin_165", "imc-sim-formplugin"), errMap);
                }
                // The discount row takes the policy, name, code and simple name of the row it
                // discounts, so the two rows describe the same goods.
                item.put("policycontants", preItem.get("policycontants"));
                item.put("policylogo", preItem.get("policylogo"));
                item.put("goodsname", preItem.get("goodsname"));
                item.put("goodscode", preItem.get("goodscode"));
                item.put("goodssimplename", preItem.get("goodssimplename"));
                item.put("origoodsname", preItem.get("origoodsname"));
            }
        }
    }

    /**
     * For non-all-electronic, non-electronic-paper invoices, the taxation style is derived here
     * and written back to the header: a deduction on the first row means differential taxation.
     * The remaining rules look only at the first row's amount and deduction.
     */
    private void checkDeduction(Map<String, Object> originalBill, Map.Entry<String, List<Map<String, Object>>> list, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // 差额征税校验，如果原始单据正常征税，则不需要做校验
        List<Map<String, Object>> itemList = list.getValue();
        Map<String, Object> itemMap = itemList.get(0);
        String invoiceType = (String) originalBill.get("invoicetype");
        String originalTaxtionStyle = (String) originalBill.get("taxationstyle");
        Object isElePaper = originalBill.get("iselepaper");
        // 非全电且非电子纸票时，根据首行是否填写扣除额确定征税方式
        if (!InvoiceUtils.isAllEInvoice(invoiceType)
                && !AllEleAuthHelper.isElePaper(isElePaper)) {
            originalTaxtionStyle = StringUtils.isNotBlank(itemMap.get("deduction")) ? TaxedTypeEnum.deduction.getValue() : TaxedTypeEnum.normal.getValue();
            originalBill.put("taxationstyle", originalTaxtionStyle);
        } else if (StringUtils.isBlank(originalTaxtionStyle)) {
            // A blank style on an all-electronic bill is treated as normal, which skips the checks
            // below.
            originalTaxtionStyle = TaxedTypeEnum.normal.getValue();
        }
        if (TaxedTypeEnum.normal.getValue().equals(originalTaxtionStyle)) {
            return;
        }
        // Goods rows of type "2" and "3" are counted together; differential taxation allows at
        // most one.
        long count = itemList.stream().filter(o -> "2".equals(o.get("rowtype")) || "3".equals(o.get("rowtype"))).count();
        if (count > 1) {
            ExcelHelper.setErrorMessage((Row) list.getValue().get(0).get("row"), fieldMap.get("deduction"), ResManager.loadKDString("差额征税最多只允许一行商品行",
                    "OriginalBillImportPlugin_166", "imc-sim-formplugin"), errMap);
            return;
        }
        // A whole-bill discount row rejects the bill at once, and only the first one found is
        // reported.
        if (itemList.stream().anyMatch(o -> "0".equals(o.get("rowtype")))) {
            for (Map<String, Object> item : itemList) {
                String rowType = (String) item.get("rowtype");
                if ("0".equals(rowType)) {
                    ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("差额征税不允许有整单折扣行",
                            "OriginalBillImportPlugin_167", "imc-sim-formplugin"), errMap);
                    return;
                }
            }
        }
        String amount = (String) itemMap.get("amount");
        if (StringUtils.isBlank(amount)) {
            return;
        }
        BigDecimal deduction;
        // A missing or non-numeric deduction counts as 0 and is written back as "0". A deduction
        // explicitly entered as 0 fails unless the style is full deduction.
        try {
            deduction = new BigDecimal((String) itemMap.get("deduction"));
            if (deduction.compareTo(BigDecimal.ZERO) == 0 && !TaxedTypeEnum.all_e_deduction_full.getValue().equals(originalTaxtionStyle)) {
                ExcelHelper.setErrorMessage((Row) itemMap.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("扣除额不能为0", "OriginalBillImportPlugin_168", "imc-sim-formplugin"), errMap);
                return;
            }
        } catch (Exception e) {
            deduction = BigDecimal.ZERO;
            itemMap.put("deduction", "0");
        }
        BigDecimal amt = new BigDecimal(amount);
        // A positive amount needs a deduction of at least 0, and a negative amount allows none.
        // For example, 100 with -5 fails, and so does -100 with 5.
        if (amt.compareTo(BigDecimal.ZERO) > 0 && deduction.compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage((Row) itemMap.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("正数单据，扣除额需要大于0", "OriginalBillImportPlugin_169", "imc-sim-formplugin"), errMap);
        } else if (amt.compareTo(BigDecimal.ZERO) < 0 && deduction.compareTo(BigDecimal.ZERO) != 0) {
            ExcelHelper.setErrorMessage((Row) itemMap.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("负数单据，不允许有扣除额", "OriginalBillImportPlugin_170", "imc-sim-formplugin"), errMap);
        }
        // The deduction may not be larger than the amount, comparing absolute values: 100 with 120
        // fails.
        if (amt.abs().compareTo(deduction.abs()) < 0) {
            ExcelHelper.setErrorMessage((Row) itemMap.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("扣除额不能大于明细金额", "OriginalBillImportPlugin_171", "imc-sim-formplugin"), errMap);
        }
    }

    /**
     * Normalises price, quantity, amount and tax for one item and fills in whichever of price,
     * quantity and tax is missing, checking the values against each other. A non-numeric price or
     * quantity is blanked and treated as not given, not as an error.
     */
    private boolean checkPriceNum(Map<String, Object> itemInfo, Map<String, FileField> colIndexMap, Map<String, String> errorInfo, boolean allElectronic) {
        boolean success = true;
        Row row = (Row) itemInfo.get("row");
        String hsbz = (String) itemInfo.get("hsbz");
        String unitprice = (String) itemInfo.get("unitprice");
        String num = (String) itemInfo.get("num");
        // 单价位数校验
        if (!BigDecimalUtil.isNumber(unitprice)) {
            unitprice = "";
            itemInfo.put("unitprice", "");
        } else {
            int maxPriceAllLen = PriceHelper.getMaxPriceAllLen(allElectronic);
            // The length counts digits and the decimal point but not the minus sign, and the limit
            // depends on whether the invoice is all-electronic.
            if (unitprice.replace("-", "").length() > maxPriceAllLen) {
                success = false;
                ExcelHelper.setErrorMessage(row, colIndexMap.get("unitprice"), String.format(ResManager.loadKDString("单价最多%s位数(包含小数点)",
                        "OriginalBillImportPlugin_172", "imc-sim-formplugin"), maxPriceAllLen), errorInfo);
            } else {
                try {
                    // PriceHelper normalises the price and signals an invalid one with
                    // KDBizException.
                    unitprice = PriceHelper.getStrValue(unitprice, "单价", allElectronic);
                } catch (KDBizException kd) {
                    success = false;
                    ExcelHelper.setErrorMessage(row, colIndexMap.get("unitprice"), kd.getMessage(), errorInfo);
                }
            }
        }
        if (!BigDecimalUtil.isNumber(num)) {
            num = "";
            itemInfo.put("num", "");
        } else if (num.replace("-", "").length() > 16) {
            success = false;
            ExcelHelper.setErrorMessage(row, colIndexMap.get("num"), ResManager.loadKDString("数量最多16位数(包含小数点)",
                    "OriginalBillImportPlugin_174", "imc-sim-formplugin"), errorInfo);
        } else {
            try {
                num = UnitPriceHelper.getNumStrValue(num, "数量");
            } catch (KDBizException kd) {
                success = false;
                ExcelHelper.setErrorMessage(row, colIndexMap.get("num"), kd.getMessage(), errorInfo);
            }
        }
        // 判断合计相关的信息
        String amount = (String) itemInfo.get("amount");
        if (StringUtils.isNotBlank(amount)) {
            // Amounts are rounded half-up to cents before use, for example "100.005" becomes
            // "100.01".
            amount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            itemInfo.put("amount", amount);
        }
        String deduction = (String) itemInfo.get("deduction");
        String taxrate = (String) itemInfo.get("taxrate");
        String tax = (String) itemInfo.get("tax");
        if (StringUtils.isNotBlank(tax)) {
            tax = new BigDecimal(tax).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            itemInfo.put("tax", tax);
        }
        // A blank rate fails without a message here; checkTaxpremarkAndTaxRate reports it for the
        // same row.
        if (StringUtils.isBlank(taxrate)) {
            success = false;
        } else {
            if (StringUtils.isNotBlank(amount)) {
                if (StringUtils.isBlank(tax)) {
                    // Missing tax is computed from the rate and the amount less any deduction, for
                    // example 1130 tax-included at 0.13 gives 130.00.
                    tax = calcTax(taxrate, hsbz, amount, deduction).toPlainString();
                    itemInfo.put("tax", tax);
                } else {
                    // 税率*金额=税额，取误差0.06
                    BigDecimal calcTax = calcTax(taxrate, "0", "0".equals(hsbz) ? amount : new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(), deduction);
                    // A tax-included amount is first reduced by the given tax and then rated as
                    // untaxed. For example, 113 with tax 13 at 0.13 gives (113 - 13) × 0.13 =
                    // 13.00, a difference of 0.
                    BigDecimal wc = calcTax.subtract(new BigDecimal(tax)).abs();
                    if (wc.compareTo(InvoiceConstant.DIFFF_06) > 0) {
                        success = false;
                        ExcelHelper.setErrorMessage(row, colIndexMap.get("amount"), ResManager.loadKDString("金额乘以税率与税额的误差超过限制0.06",
                                "OriginalBillImportPlugin_176", "imc-sim-formplugin"), errorInfo);
                    }
                }
            }
        }
        // The price as entered, after normalisation, is kept before any derived price replaces it.
        itemInfo.put("oriunitprice", unitprice);
        if (success && StringUtils.isNotBlank(amount)) {
            if (StringUtils.isNotBlank(unitprice) && StringUtils.isNotBlank(num)) {
                // 价格×数量 = 金额  判断误差0.01
                BigDecimal calcAmount = new BigDecimal(unitprice).multiply(new BigDecimal(num)).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Price times quantity is rounded to cents and compared with the amount. For
                // example, 33.333 × 3 = 99.999, which rounds to 100.00 and matches an amount of
                // 100.
                BigDecimal jiacha = calcAmount.subtract(new BigDecimal(amount)).abs();
                if (jiacha.compareTo(InvoiceConstant.DIFF_01) > 0) {
                    success = false;
                    ExcelHelper.setErrorMessage(row, colIndexMap.get("amount"), ResManager.loadKDString("单价数量金额误差大于0.01",
                            "OriginalBillImportPlugin_177", "imc-sim-formplugin"), errorInfo);
                } else {
                    // 价格跟金额的校验如果通过了，则根据合计金额、税率与合计税额的计算公式填充价格字段
                    fillInPrice(amount, tax, hsbz, num, unitprice, itemInfo, allElectronic);
                }
            } else if (StringUtils.isNotBlank(unitprice) && StringUtils.isBlank(num)) {
                // 单价有，数量没有，则数量由金额及单价算出
                try {
                    // With only a price, the quantity is the amount divided by the price; helper
                    // errors are reported on the quantity cell.
                    num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitprice)).toPlainString();
                } catch (KDBizException kd) {
                    success = false;
                    ExcelHelper.setErrorMessage(row, colIndexMap.get("num"), kd.getMessage(), errorInfo);
                }
                itemInfo.put("num", num);
                // 根据合计金额、税率与合计税额的计算公式填充价格字段
                fillInPrice(amount, tax, hsbz, num, unitprice, itemInfo, allElectronic);
            } else if (StringUtils.isBlank(unitprice) && StringUtils.isNotBlank(num)) {
                try {
                    // With only a quantity, the price is worked out from the amount and the
                    // quantity.
                    unitprice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), allElectronic).toPlainString();
                } catch (KDBizException kd) {
                    success = false;
                    ExcelHelper.setErrorMessage(row, colIndexMap.get("unitprice"), kd.getMessage(), errorInfo);
                }
                // 根据合计金额、税率与合计税额的计算公式填充价格字段
                fillInPrice(amount, tax, hsbz, num, unitprice, itemInfo, allElectronic);
                // The price kept as entered is set to the derived price on the same tax basis as
                // the amount: untaxed for hsbz "0", tax-included otherwise.
                itemInfo.put("oriunitprice", "0".equals(hsbz) ? itemInfo.get("unitprice") : itemInfo.get("taxunitprice"));
            } else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                // 既没有单价，也没有数量，则直接根据金额和税额填充价税合计与金额
                String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                // With neither price nor quantity, only the totals are set. hsbz "1" with amount
                // 113 and tax 13 gives a tax amount of 113 and an amount of 100; hsbz "0" with 100
                // and 13 gives 113 and 100.
                amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                itemInfo.put("taxamount", taxAmount);
                itemInfo.put("amount", amount);
            }
        }
        // A negative price fails even after the other checks passed. Negative lines must carry the
        // sign on quantity or amount instead.
        if (!StringUtils.isBlank(unitprice) && new BigDecimal(unitprice).compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage(row, colIndexMap.get("unitprice"), ResManager.loadKDString("单价不能为负数",
                    "OriginalBillImportPlugin_178", "imc-sim-formplugin"), errorInfo);
            success = false;
        }
        return success;
    }

    /**
     * <p>根据合计金额、合计税额、以及含税标志为，计算单价字段的金额</p>
     * <p>根据含税标志的不同，填充不同的价格字段</p>
     * <p>若含税标志为"1"（含税），则填充不含税的价格字段（价税合计-合计税额）；若含税标志为"0"，则填充含税的价格字段</p>
     * <p>根据计算出的价格字段，以及数量字段，填充上述说道的不同的价格字段</p>
     */
    @SuppressWarnings("DuplicatedCode")
    private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitprice, Map<String, Object> itemInfo, boolean allElectronic) {
        // The tax must already be set by checkPriceNum. For untaxed input, the tax amount is
        // amount plus tax (100 + 13 = 113), and the tax-included price is derived when a price is
        // known.
        if ("0".equals(hsbz)) {
            BigDecimal taxAmount = new BigDecimal(amountStr).add(new BigDecimal(tax));
            itemInfo.put("taxamount", taxAmount.toPlainString());
            itemInfo.put("amount", amountStr);
            itemInfo.put("unitprice", unitprice);
            // 计算含税的单价
            BigDecimal numBig = new BigDecimal(num);
            String taxrate = (String) itemInfo.get("taxrate");
            if (!StringUtils.isBlank(unitprice)) {
                BigDecimal taxUnitPriceByBHS = PriceHelper.getTaxUnitPriceByBHS(new BigDecimal(taxrate), numBig, taxAmount, new BigDecimal(unitprice), allElectronic);
                itemInfo.put("taxunitprice", taxUnitPriceByBHS.toPlainString());
            }
        } else {
            // For tax-included input, the given value is the tax amount and the untaxed amount is
            // value minus tax (113 - 13 = 100). The entered price becomes the tax-included price,
            // and the untaxed price is derived from it.
            BigDecimal amount = new BigDecimal(amountStr).subtract(new BigDecimal(tax));
            itemInfo.put("taxamount", amountStr);
            itemInfo.put("amount", amount.toPlainString());
            itemInfo.put("taxunitprice", unitprice);
            // 计算不含税的单价
            BigDecimal numBig = new BigDecimal(num);
            String taxrate = (String) itemInfo.get("taxrate");
            if (!StringUtils.isBlank(unitprice)) {
                BigDecimal unitPriceByHS = PriceHelper.getUnitPriceByHS(new BigDecimal(taxrate), numBig, amount, new BigDecimal(unitprice), allElectronic);
                itemInfo.put("unitprice", unitPriceByHS.toPlainString());
            }
        }
    }

    /**
     * 按(金额-扣除额)与税率计算税额，保留两位小数四舍五入；税率0.015时按特殊口径计算
     */
    private BigDecimal calcTax(String taxrate, String hsbz, String amount, String disamount) {
        // The deduction is taken off the amount first. Untaxed amounts are multiplied by the rate
        // (1000 × 0.13 = 130.00); tax-included ones are divided by 1 + rate (1130 × 0.13 / 1.13 =
        // 130.00). For the text rate "0.015" the divisors are 1.035 and 1.05, so 1035 and 1050
        // both give 15.00. A rate written as "0.0150" does not match that text.
        BigDecimal rate = new BigDecimal(taxrate);
        BigDecimal bigAmount = new BigDecimal(amount).subtract(StringUtils.isBlank(disamount) ? BigDecimal.ZERO : new BigDecimal(disamount));
        BigDecimal rs;
        if ("0".equals(hsbz)) {
            rs = bigAmount.multiply(rate).divide("0.015".equals(taxrate) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP);
        } else {
            rs = bigAmount.multiply(rate).divide(BigDecimal.ONE.add("0.015".equals(taxrate) ? new BigDecimal("0.05") : rate), 2, BigDecimal.ROUND_HALF_UP);
        }
        return rs;
    }

    /**
     * 税收优惠政策与税率之间对应关系校验
     */
    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> itemMap, Map<String, FileField> coIndexMapType, Map<String, String> errorInfo) {
        // Checks one item's tax rate against its policy flag and policy content, and rewrites the
        // content where the rules decide it. It keeps going after a failure.
        boolean succes = true;
        Row row = (Row) itemMap.get("row");
        String taxrate = (String) itemMap.get("taxrate");
        String invoiceType = (String) itemMap.get("invoicetype");
        String zzstsgl = (String) itemMap.get("policycontants");
        String taxpremark = (String) itemMap.get("policylogo");
        if (StringUtils.isBlank(taxrate)) {
            succes = false;
            ExcelHelper.setErrorMessage(row, coIndexMapType.get("taxrate"), ResManager.loadKDString("税率不能为空",
                    "OriginalBillImportPlugin_179", "imc-sim-formplugin"), errorInfo);
        } else {
            if (BigDecimal.ZERO.compareTo(new BigDecimal(taxrate)) == 0) {
                // A zero rate is not allowed on the two special-invoice type codes.
                if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                    succes = false;
                    ExcelHelper.setErrorMessage(row, coIndexMapType.get("taxrate"), ResManager.loadKDString("0税率不允许开专票",
                            "OriginalBillImportPlugin_180", "imc-sim-formplugin"), errorInfo);
                }
                // 税率为0时
                if ("0".equals(taxpremark)) {
                    // 税率为0且不享受优惠时，优惠内容设为普通零税率
                    zzstsgl = "普通零税率";
                    // A zero rate with the policy flag "0" always gets the ordinary zero-rate
                    // content, whatever was entered.
                    itemMap.put("policycontants", "普通零税率");
                } else if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                    // 增值税特殊管理必须在【免税，不征税，出口退税】中选择
                    succes = false;
                    ExcelHelper.setErrorMessage(row, coIndexMapType.get("policycontants"), ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为[出口退税，免税，不征税]中的一种",
                            "OriginalBillImportPlugin_185", "imc-sim-formplugin"), errorInfo);
                }
            } else {
                // 税率不为零时，且享受优惠为是时
                if ("1".equals(taxpremark) && ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl))) {
                    // A non-zero rate cannot be combined with an exemption-type policy content
                    // while the policy flag is "1".
                    succes = false;
                    ExcelHelper.setErrorMessage(row, coIndexMapType.get("policycontants"), ResManager.loadKDString("享受优惠内容不合法",
                            "OriginalBillImportPlugin_186", "imc-sim-formplugin"), errorInfo);
                }
            }
        }
        if ("1".equals(taxpremark)) {
            // 享受优惠政策时
            if (StringUtils.isBlank(zzstsgl)) {
                succes = false;
                ExcelHelper.setErrorMessage(row, coIndexMapType.get("policycontants"), ResManager.loadKDString("享受优惠政策时优惠政策内容不能为空",
                        "OriginalBillImportPlugin_187", "imc-sim-formplugin"), errorInfo);
            }
        } else {
            // 不享受优惠时，税率为空或不为0则清空优惠内容
            if (StringUtils.isBlank(taxrate) || BigDecimal.ZERO.compareTo(new BigDecimal(taxrate)) != 0) {
                // Without the policy flag, content is cleared unless the rate is zero, so the
                // zero-rate content set above survives. For example, flag "0" with rate 0.13 ends
                // with blank content.
                itemMap.put("policycontants", "");
            }
        }
        return succes;
    }

    private void checkOrigianlBillMain(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap) {
        // Header checks write into the per-bill map; the caller counts them as failures only
        // through that map's size.
        checkNull(errMap, originalBill, fieldMap.get("buyername"));

        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        String buyerProperty = (String) originalBill.get("buyerproperty");
        // Buyer type "0" is the default set by convertExcelDataToDbData for unmapped text; "1" is
        // checked as an individual below.
        if ("0".equals(buyerProperty)) {
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                checkTaxNo(errMap, originalBill, fieldMap.get("buyertaxno"), true);
                // 纳税人识别号的格式验证
                if (!RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"),
                            ResManager.loadKDString("购方纳税人识别号格式不正确", "OriginalBillImportPlugin_188", "imc-sim-formplugin", new Object[0]), errMap);
                }
            } else if (!InvoiceUtils.isCommonInvoice(invoiceType)) {
                // An enterprise buyer may omit the tax number only on common invoice types.
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"),
                        ResManager.loadKDString("购方纳税人识别号不能为空", "OriginalBillImportPlugin_189", "imc-sim-formplugin", new Object[0]), errMap);
            }
        } else if ("1".equals(buyerProperty)) {
            if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerproperty"),
                        ResManager.loadKDString("个人不允许开专票", "OriginalBillImportPlugin_190", "imc-sim-formplugin", new Object[0]), errMap);
            }
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo) && !RegexUtil.isNsrsbh((String) originalBill.get("buyertaxno"), true)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"),
                        ResManager.loadKDString("购方身份证号格式不正确", "OriginalBillImportPlugin_191", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        // Special invoices additionally require the buyer's bank and address.
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            checkNull(errMap, originalBill, fieldMap.get("buyerbank"));
            checkNull(errMap, originalBill, fieldMap.get("buyeraddr"));
        }
        // Seller bank and address are required only for bills that are neither all-electronic nor
        // electronic paper.
        if (!InvoiceUtils.isAllEInvoice(invoiceType)
                && !AllEleAuthHelper.isElePaper(isElePaper)) {
            checkNull(errMap, originalBill, fieldMap.get("salerbank"));
            checkNull(errMap, originalBill, fieldMap.get("saleraddr"));
        }

        String buyerPhone = (String) originalBill.get("buyerphone");

        // An invalid phone number is reported only when the org's message setting asks for phone
        // checks.
        if (StringUtils.isNotBlank(buyerPhone) && !StringUtils.isPhoneNumberValid(buyerPhone)
                && MsgAuthSettingCacheHelper.isCheckPhone(RequestContext.get().getOrgId())) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"),
                    ResManager.loadKDString("交付手机格式错误，请填写正确的手机格式", "OriginalBillImportPlugin_192", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String buyerEmail = (String) originalBill.get("buyeremail");
        if (StringUtils.isNotBlank(buyerEmail)) {
            // Up to three addresses separated by ";" are allowed, for example two addresses give 2
            // parts. The check stops at the first error.
            String[] strArr = buyerEmail.split(";");
            if (strArr.length > 3) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                        ResManager.loadKDString("'交付邮箱'不能超过3个", "OriginalBillImportPlugin_193", "imc-sim-formplugin", new Object[0]), errMap);
                return;
            }
            for (String str : strArr) {
                if (!StringUtils.isEmail(str)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"),
                            ResManager.loadKDString("'交付邮箱'格式错误", "OriginalBillImportPlugin_194", "imc-sim-formplugin", new Object[0]), errMap);
                    return;
                }
            }
        }
    }

    /**
     * Checks the specific-business data of an all-electronic or electronic-paper bill according to
     * its special type, after the items have been built. It also sets the address reference on the
     * bill object. It returns false on any failure.
     */
    private boolean checkAllEleSpecialType(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject billObject, Map<String, FileField> extraFieldMap,
                                           Map<String, FileField> fieldMap, List<Map<String, Object>> itemList) {
        String invoiceType = (String) originalBill.get("invoicetype");
        String specialType = (String) originalBill.get("specialtype");
        Object isElePaper = originalBill.get("iselepaper");
        // Bills that are neither all-electronic nor electronic paper pass unless they claim an
        // all-electronic special type.
        if (!InvoiceUtils.isAllEInvoice(invoiceType)
                && !AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                        String.format(ResManager.loadKDString("当前发票种类为【%1$s】,不支持数电的特殊票种【%2$s】", "OriginalBillImportPlugin_260", "imc-sim-formplugin", new Object[0]),
                                InvoiceType.getDescription(invoiceType), InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)),
                        errMap);
                return false;
            }
            return true;
        }
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return true;
        }
        Row row = (Row) originalBill.get("extra_row");
        boolean checkFlag = true;
        // No extra-row reference means the second sheet had no rows with this bill's number.
        if (row == null) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("billno"),
                    ResManager.loadKDString("表“2-特定业务信息”没有对应的开票申请编号", "OriginalBillImportPlugin_268", "imc-sim-formplugin", new Object[0]), errMap);
            // The assignment yields false, so the bill fails here without further
            // specific-business checks.
            return (checkFlag= false);
        }
        if(!(Boolean)originalBill.get("flag")){
            checkFlag=false;
        }
        // The short address must match an administrative division by exact name. A miss puts
        // "error" in the header map; a hit stores the division's key on the bill object.
        String simpleAddress = (String) originalBill.get("simpleaddress");
        if (StringUtils.isNotBlank(simpleAddress)) {
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision",
                    new QFilter("name", "=", simpleAddress).toArray());
            if (adminDivision == null) {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),
                        String.format(ResManager.loadKDString("%s不正确", "OriginalBillImportPlugin_196", "imc-sim-formplugin", new Object[0]),
                                "E03".equals(specialType) ? ResManager.loadKDString("建筑服务发生地", "OriginalBillImportPlugin_197", "imc-sim-formplugin", new Object[0])
                                        : ResManager.loadKDString("不动产地址", "OriginalBillImportPlugin_198", "imc-sim-formplugin", new Object[0])),
                        errMap);
                originalBill.put("simpleaddress", "error");
                checkFlag=false;
            } else {
                billObject.set("simpleaddress", adminDivision.getPkValue());
            }
        }

        switch (specialType) {
            case "E03":
                if (!checkAllEleBuildType(specialType, row, originalBill, extraFieldMap, errMap)) {
                    checkFlag =false;
                }
                break;
            case "E06":
                if (!checkAllEleEstateType(specialType, row, originalBill, extraFieldMap, errMap)) {
                    checkFlag =false;
                }
                break;
            case "E05":
                if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                break;
            case "E04":
                if (!checkAllEleFreight(row, originalBill, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                break;
            case "E01":
                if (!checkAllEleOil(originalBill, fieldMap, errMap)) {
                    checkFlag =false;
                }
                break;
            case "E18":
                if (!checkAllEleTobacco(originalBill, fieldMap, errMap, itemList)) {
                    checkFlag =false;
                }
                break;
            case "E12":
                if (!checkFarmProduceSale(originalBill, fieldMap, errMap, itemList)) {
                    checkFlag =false;
                }
                break;
            case "E09":
                // A passenger bill whose traveler rows are all blank passes without the traveler
                // checks.
                boolean flag = checkTravelerIsAllNull(originalBill);
                if(flag){
                    checkFlag = true;
                    break;
                }
                if (!checkAllEleTraveler(row, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                break;
            case "E07":
                if (!checkAllEleVesselVehiche(row, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                    checkFlag =false;
                }
                // The tax period is written onto the vehicle and vessel entries only when their
                // checks passed.
                if(checkFlag){
                    setVesselVehicheShipPeriodDateMethod(originalBill,billObject);
                }
                break;
            default:
                break;
        }

        // Special types limited to one item reject a second goods row. Rows saved from type "3"
        // are stored as "2" and are counted too.
        if (InvoiceSpecialType.allEleSpecialOneRow(specialType) &&
                billObject.getDynamicObjectCollection("sim_original_bill_item")
                        .stream().filter(item -> "2".equals(item.getString("rowtype"))).count() > 1) {
            checkFlag = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                    String.format(ResManager.loadKDString("%s只允许有一行商品行", "OriginalBillImportPlugin_199", "imc-sim-formplugin", new Object[0]),
                            InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType)), errMap);
        }
        return checkFlag;
    }

    /**
     * Pairs the entries by index with the vehicle and vessel rows on the header map, which is
     * where the entries were built from. The two dates are joined with a space, for example
     * "yyyy-MM yyyy-MM".
     */
    private void setVesselVehicheShipPeriodDateMethod(Map<String, Object> originalBill, DynamicObject billObject) {
        List<Map<String,Object>> vesselVehicheShipList = (List<Map<String,Object>>)originalBill.get("vehichevesselships");
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("vehichevesselships");
        for(int i =0; i< dynamicObjectCollection.size();i++){
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Map<String,Object> vesselShipMap = vesselVehicheShipList.get(i);
            String periodDate = vesselShipMap.get("periodstartdate") + " "+vesselShipMap.get("periodenddate");
            dynamicObject.set("perioddate",periodDate);
        }
    }

    /**
     * 校验代收车船税发票数据，
     * 代收车船税特殊票种 发票类型只能是普通电票 一行明细 单位 必须是 辆
     *
     * @param row              行
     * @param originalBillMap  原始发票最终data
     * @param originalBillObject 原始发票最终动态实体
     * @return 校验是否通过 true false
     */
    private boolean checkAllEleVesselVehiche(Row row, Map<String, Object> originalBillMap, DynamicObject originalBillObject,
                                             Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
        // Checks every vehicle and vessel row and reports each problem on the first
        // specific-business row; seq numbers the rows in the messages.
        boolean checkFlag = true;
        //代收车船税 分录数据
        List<Map<String, Object>> vesselVehicheShipList = (List)originalBillMap.get("vehichevesselships");
        // With no rows there is nothing to check, so the method returns at once.
        if (CollectionUtils.isEmpty(vesselVehicheShipList)) {
            checkFlag = false;
            String errorMsg = ResManager.loadKDString("特殊票种类型为：代收车船税时，明细分录数据不能为空!",
                    "BillValidaterHelper_134", "imc-sim-service");
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            return checkFlag;
        } else {
            //票种校验 普票电子
            String invoiceType = originalBillObject.getString("invoicetype");
            // Only the all-electronic normal invoice type is allowed.
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("代收车船税特殊票种只允许开具数电票（普通发票）",
                        "BillValidaterHelper_131", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }
            //明细数量校验 限一行
            int count = vesselVehicheShipList.size();
            if (count > 1) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("代收车船税分录数据只限一行",
                        "BillValidaterHelper_130", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }
            //商品行 单位 必须是 辆
            DynamicObjectCollection dynamicObjectCollection = originalBillObject.getDynamicObjectCollection("sim_original_bill_item");
            // Every goods row ("2") must use the unit "辆".
            for (DynamicObject itemObject : dynamicObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    checkFlag = false;
                    String errorMsg = ResManager.loadKDString("导入的商品明细，单位栏必须为:辆",
                            "BillValidaterHelper_133", "imc-sim-service");
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
                }
            }
        }
        // seq is one-based and goes up once per vehicle or vessel row.
        int seq = 1;
        for (Map<String, Object> vesselShipMap : vesselVehicheShipList) {
            //保险单号
            if (checkMapValueNull(vesselShipMap, "policyno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), ResManager.loadKDString("保险单号不能为空"
                        , "OriginalBillImportPlugin_288", "imc-sim-formplugin"), errMap);
            } else {
                String policyNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，保险单号不能超过40个字符"
                        , "OriginalBillImportPlugin_289", "imc-sim-formplugin"),seq);
                String policyNo = vesselShipMap.get("policyno").toString();
                // The policy number may have at most 40 characters; 41 fails.
                if (policyNo.length() > 40){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), policyNoLenError, errMap);
                }
            }
            //税款所属期起
            if (checkMapValueNull(vesselShipMap, "periodstartdate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("税款所属期起不能为空"

                        , "OriginalBillImportPlugin_304", "imc-sim-formplugin"), errMap);
            } else{
                String periodStartDate = vesselShipMap.get("periodstartdate").toString();
                // Each period bound must have the yyyy-MM form on its own.
                boolean flag = InvoiceCheckService.isValidDateFormat(periodStartDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("税款所属期起，格式不正确，必须是：yyyy-MM"

                            , "OriginalBillImportPlugin_306", "imc-sim-formplugin"), errMap);
                }
            }
            //税款所属期止
            if (checkMapValueNull(vesselShipMap, "periodenddate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("税款所属期止不能为空"

                        , "OriginalBillImportPlugin_305", "imc-sim-formplugin"), errMap);
            } else{
                String periodEndDate = vesselShipMap.get("periodenddate").toString();
                boolean flag = InvoiceCheckService.isValidDateFormat(periodEndDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("税款所属期止，格式不正确，必须是：yyyy-MM"

                            , "OriginalBillImportPlugin_307", "imc-sim-formplugin"), errMap);
                }
            }
            //税款所属期
            String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
            if (StringUtils.isBlank(periodDate)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), ResManager.loadKDString("税款所属期不能为空"

                        , "OriginalBillImportPlugin_290", "imc-sim-formplugin"), errMap);
            } else {
                // The joined period is checked for format, then that the end is not before the
                // start. Both helpers report failure by throwing MsgException, which is turned
                // into a cell error here.
                String periodDateLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期格式不正确，必须是：yyyy-MM+空格+yyyy-MM"
                        , "OriginalBillImportPlugin_291", "imc-sim-formplugin"),seq);
                try {
                    InvoiceCheckService.checkFormat(periodDate, periodDateLenError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateLenError, errMap);
                }
                String periodDateComparedError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期结束日期不能够早于开始日期"
                        , "OriginalBillImportPlugin_302", "imc-sim-formplugin"),seq);
                try {
                    InvoiceCheckService.checkComparedDate(periodDate, periodDateComparedError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateComparedError, errMap);
                }
            }
            //车牌号/船舶登记号
            if (checkMapValueNull(vesselShipMap, "shipsno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), ResManager.loadKDString("车牌号、船舶登记号不能为空"
                        , "OriginalBillImportPlugin_292", "imc-sim-formplugin"), errMap);
            } else {
                String shipsNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车牌号/船舶登记号不能超过40个字符"
                        , "OriginalBillImportPlugin_293", "imc-sim-formplugin"),seq);
                String shipsNo = vesselShipMap.get("shipsno").toString();
                if (shipsNo.length() > 40){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), shipsNoLenError, errMap);
                }
            }
            //车辆识别代码/车架号码
            if (checkMapValueNull(vesselShipMap, "vehiclecode")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), ResManager.loadKDString("车辆识别代码、车架号码不能为空"
                        , "OriginalBillImportPlugin_294", "imc-sim-formplugin"), errMap);
            } else {
                String vehicelCodeLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车辆识别代码/车架号码不能超过17个字符"
                        , "OriginalBillImportPlugin_295", "imc-sim-formplugin"),seq);
                String vehicelCode = vesselShipMap.get("vehiclecode").toString();
                // The vehicle identification code may have at most 17 characters.
                if (vehicelCode.length() > 17){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), vehicelCodeLenError, errMap);
                }
            }
            //代收车船税金额
            if (checkMapValueNull(vesselShipMap, "vehiclevesselamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), ResManager.loadKDString("代收车船税金额不能为空"
                        , "OriginalBillImportPlugin_296", "imc-sim-formplugin"), errMap);
            } else {
                String vehiclevesselamount = vesselShipMap.get("vehiclevesselamount").toString();
                String amountError = String.format(ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额必须是数字"
                        , "InvoiceAllESpecialCheckService_115", "imc-sim-common"),seq);
                try {
                    // The amount must be a number and, by the next check, have at most 13 integer
                    // digits. Both helpers report by MsgException.
                    checkAmountRule(vehiclevesselamount, amountError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), amountError, errMap);
                }
                String vehicleVesselAmountLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，代收车船税金额整数位不能够超过13位"
                        , "OriginalBillImportPlugin_297", "imc-sim-formplugin"),seq);
                try {
                    checkAmountLength(new BigDecimal(vehiclevesselamount), vehicleVesselAmountLenError, 13);
                } catch (MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), vehicleVesselAmountLenError, errMap);
                }
            }
            //滞纳金额
            if (checkMapValueNull(vesselShipMap, "vehiclelateamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), ResManager.loadKDString("滞纳金额不能为空"
                        , "OriginalBillImportPlugin_298", "imc-sim-formplugin"), errMap);
            } else {
                String vehicleLateAmount = vesselShipMap.get("vehiclelateamount").toString();
                String amountError = String.format(ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额必须是数字"
                        , "InvoiceAllESpecialCheckService_116", "imc-sim-common"),seq);
                try {
                    checkAmountRule(vehicleLateAmount, amountError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), amountError, errMap);
                }
                String vehicleLateAmountLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，滞纳金金额整数位不能够超过13位"
                        , "OriginalBillImportPlugin_299", "imc-sim-formplugin"),seq);
                try {
                    checkAmountLength(new BigDecimal(vehicleLateAmount), vehicleLateAmountLenError, 13);
                } catch (MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), vehicleLateAmountLenError, errMap);
                }
            }
            //合计金额
            if (checkMapValueNull(vesselShipMap, "vehicletotalamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), ResManager.loadKDString("总金额不能为空"
                        , "OriginalBillImportPlugin_300", "imc-sim-formplugin"), errMap);
            } else {
                String toalAmount = vesselShipMap.get("vehicletotalamount").toString();
                String amountError = String.format(ResManager.loadKDString("代收车船税明细第%s行，合计金额必须是数字"
                        , "InvoiceAllESpecialCheckService_117", "imc-sim-common"),seq);
                try {
                    checkAmountRule(toalAmount, amountError);
                } catch (MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), amountError, errMap);
                }
                String totalAmountLenError  = String.format(ResManager.loadKDString("代收车船税明细第%s行，合计金额数位不能够超过13位"
                        , "OriginalBillImportPlugin_301", "imc-sim-formplugin"),seq);
                try {
                    checkAmountLength(new BigDecimal(toalAmount), totalAmountLenError, 13);
                } catch (MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), totalAmountLenError, errMap);
                }
            }
            seq++;
        }
        return checkFlag;
    }

    /**
     * Returns true only when the list is non-empty and every traveler row has all eight fields
     * blank. For example, two blank rows give true, one blank and one filled row give false, and
     * an empty list gives false.
     */
    private boolean checkTravelerIsAllNull(Map<String, Object> originalBillMap) {

        List<Map<String, Object>> travelerList = (List)originalBillMap.get("travelers");
        if (CollectionUtils.isNotEmpty(travelerList)) {
            int num = 0;
            for (Map<String, Object> travelerMap : travelerList) {
                // 出行人
                Object traveler = travelerMap.get("traveler");
                // 证件类型
                Object cardType = travelerMap.get("travelercardtype");
                // 证件号码
                Object cardNo = travelerMap.get("travelercardno");
                // 出行日期
                Object travelDate = travelerMap.get("traveldate");
                // 出发地
                Object startPlace = travelerMap.get("travelerstartplace");
                // 到达地
                Object endPlace = travelerMap.get("travelerendplace");
                // 交通工具
                Object transportType = travelerMap.get("travelertransporttype");
                // 舱位等级
                Object seatClass = travelerMap.get("travelerseatclass");
                //数组，记录同一行是否信息都为空
                Object[] objects = {traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType, seatClass};
                int count = 0;
                for (Object object : objects) {
                    if (StringUtils.isBlank(object)){
                        count ++;
                    }
                }
                if (objects.length == count){
                    num ++;
                }
            }
            return travelerList.size() == num && num > 0;
        } else {
            return false;
        }
    }

    /**
     * 全电旅客运输校验（必填信息校验、行数校验等）
     *
     * @param fieldMap 导入字段对应表字段
     */
    private boolean checkAllEleTraveler(Row row, Map<String, Object> originalBillMap, DynamicObject billObject, Map<String, FileField> extraFieldMap, Map<String, String> errMap,Map<String, FileField> fieldMap) {
        // Checks every traveler row and reports each missing or unmatched field; the bill may have
        // only one goods row.
        boolean checkFlag = true;
        // 出行人判断
        List<Map<String, Object>> travelerList = (List<Map<String, Object>>)originalBillMap.get("travelers");
        if (CollectionUtils.isEmpty(travelerList)) {
            checkFlag = false;
        } else {
            DynamicObjectCollection itemObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
            // The goods rows are counted on the built item entries.
            int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection, null);
            if (count > 1) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("旅客运输只支持一行商品明细","BillValidaterHelper_129", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }

        }
        // 其他必填信息及格式校验
        for (Map<String, Object> travelerMap : travelerList) {
            // 出行人
            if (checkMapValueNull(travelerMap, "traveler")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("traveler"), ResManager.loadKDString("出行人不能为空","OriginalBillImportPlugin_269", "imc-sim-formplugin"),errMap);
            }
            // 出行人证件类型
            if (checkMapValueNull(travelerMap, "travelercardtype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelercardtype"), ResManager.loadKDString("出行人证件类型不能为空","OriginalBillImportPlugin_270", "imc-sim-formplugin"),errMap);
            }
            // 出行人证件号码
            if (checkMapValueNull(travelerMap, "travelercardno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelercardno"), ResManager.loadKDString("出行人证件号码不能为空","OriginalBillImportPlugin_271", "imc-sim-formplugin"),errMap);
            }
            // 出行日期
            if (checkMapValueNull(travelerMap, "traveldate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("traveldate"), ResManager.loadKDString("出行日期不能为空","OriginalBillImportPlugin_272", "imc-sim-formplugin"),errMap);
             }
            // 出发地
            if (checkMapValueNull(travelerMap, "travelerstartplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerstartplace"), ResManager.loadKDString("出发地不能为空","OriginalBillImportPlugin_273", "imc-sim-formplugin"),errMap);
            }
            // 到达地
            if (checkMapValueNull(travelerMap,  "travelerendplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerendplace"), ResManager.loadKDString("到达地不能为空","OriginalBillImportPlugin_211", "imc-sim-formplugin"),errMap);
            }
            // 交通工具类型
            if (checkMapValueNull(travelerMap, "travelertransporttype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("交通工具类型不能为空","OriginalBillImportPlugin_274", "imc-sim-formplugin"),errMap);
            } else {
                // 交通工具类型校验取值
                String transportType = (String) travelerMap.get("travelertransporttype");
                // The transport type must be one of the enum's descriptions as entered in the
                // sheet; it is turned into a code only once all checks pass.
                List<String> list = TransportTypeEnum.getTransportDescList();
                if (!list.contains(transportType)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("交通工具类型应该是飞机、火车、长途汽车、公共交通、出租车、汽车、船舶、其他中的一种","OriginalBillImportPlugin_275", "imc-sim-formplugin"),errMap);
                }

                // 等级（仅交通工具类型为飞机、火车和船舶时）
                if (TransportTypeEnum.FLIGHT.getDesc().equals(transportType) || TransportTypeEnum.TRAIN.getDesc().equals(transportType) || TransportTypeEnum.SHIP.getDesc().equals(transportType)) {
                    // A seat class is required, and must fit the transport type, only for flights,
                    // trains and ships.
                    if (checkMapValueNull(travelerMap, "travelerseatclass")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("等级不能为空","OriginalBillImportPlugin_276", "imc-sim-formplugin"),errMap);

                    } else {
                        String seatClass = (String) travelerMap.get("travelerseatclass");
                        List<String> seatClassList = SeatClassTypeEnum.getSeatClassNameByDesc(transportType);
                        if (!seatClassList.contains(seatClass)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row,extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("交通工具类与座位等级两者不匹配","OriginalBillImportPlugin_277", "imc-sim-formplugin"),errMap);
                        }
                    }
                }
            }

        }

        // 全电导入处理证件类型和交通工具类型
        if (checkFlag) {
            // Card type and transport type are turned from descriptions into codes only after
            // every traveler passed, so a failed bill keeps the text as entered.
            dealFormatTravelerDataMethod(billObject);
        }

        return checkFlag;

    }

    /**
     * 处理交通工具类型和证件类型
     */
    private void dealFormatTravelerDataMethod(DynamicObject billObject) {
        // Replaces each traveler's card-type and transport-type description with its code on the
        // bill object.
        DynamicObjectCollection travelerCollection = billObject.getDynamicObjectCollection("travelers");
        for (DynamicObject travelerObject : travelerCollection) {
            String travelerCardType = travelerObject.getString("travelercardtype");
            travelerObject.set("travelercardtype", TravelerCardTypeEnum.getCodeByDesc(travelerCardType));
            String transportType = travelerObject.getString("travelertransporttype");
            travelerObject.set("travelertransporttype", TransportTypeEnum.getCodeByDesc(transportType));
        }
    }


    /**
     * 校验自产农产品销售发票的发票类型、优惠政策标识、优惠政策内容及税率
     */
    private boolean checkFarmProduceSale(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap, List<Map<String, Object>> itemList) {
        // A sale of the bill's own farm produce requires the all-electronic normal invoice type.
        // Every item row, discount rows included, must have the policy flag "1", exemption content
        // and a zero rate.
        String invoiceType = (String) originalBill.get("invoicetype");
        boolean isSuccess = true;
        if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            isSuccess = false;
            Row invoiceRow = (Row) originalBill.get("row");
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"),
                    ResManager.loadKDString("该发票类型不支持自产农产品收购发票", "OriginalBillImportPlugin_309", "imc-sim-formplugin"),errMap);
        }
        if (itemList == null || itemList.isEmpty()) {
            return isSuccess;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            Row row = (Row) originalItemMap.get("row");
            // Ten is a start value that cannot pass the zero-rate test.
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            // 税率无法解析时保留默认值，后续按税率不为0报错
            try {
                taxRateDecimalValue = new BigDecimal((String) originalItemMap.get("taxrate"));
            } catch (Exception e) {

            }
            String policyLogo = (String) originalItemMap.get("policylogo");
            String policyContant = (String) originalItemMap.get("policycontants");

            if (!"1".equals(policyLogo)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"),
                        ResManager.loadKDString("优惠政策标识必须为：享受", "OriginalBillImportPlugin_310", "imc-sim-formplugin"),errMap);
                isSuccess = false;
            }
            if (!"免税".equals(policyContant)) {
                ExcelHelper.setErrorMessage(row,
                        fieldMap.get("policycontants"),
                        ResManager.loadKDString("自产农产品销售发票优惠政策内容必须为免税", "OriginalBillImportPlugin_311", "imc-sim-formplugin"),errMap);
                isSuccess = false;
            }
            if (BigDecimal.ZERO.compareTo(taxRateDecimalValue) != 0) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"),
                        ResManager.loadKDString("自产农产品销售发票税率必须为0", "OriginalBillImportPlugin_312", "imc-sim-formplugin"),errMap);
                isSuccess = false;
            }
        }
        return isSuccess;

    }
    /**
     * 校验卷烟是否选择卷烟税收分类编码
     */
    private boolean checkAllEleTobacco(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap,
                                       List<Map<String, Object>> itemList) {
        // Rows of all-electronic types are skipped; other rows fail only when their goods code is
        // filled in and is not a tobacco code.
        boolean checkTobacco = true;
        if (itemList == null || itemList.isEmpty()) {
            return checkTobacco;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            String goodsCode = (String) originalItemMap.get("goodscode");
            Row row = (Row) originalItemMap.get("row");
            // 数电不校验此规则
            if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString())) {
                if (StringUtils.isNotEmpty(goodsCode) && !TaxUtils.isTobaccoGoods(goodsCode)) {
                    checkTobacco = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                            ResManager.loadKDString("卷烟发票不能选择非卷烟税收分类编码", "OriginalBillImportPlugin_202", "imc-sim-formplugin"),errMap);
                }
            }


        }
        return checkTobacco;

    }

    /**
     * 校验成品油全电逻辑校验
     */
    private boolean checkAllEleOil(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Reads only the header map, which is the bill's first row, so only that row's unit and
        // quantity are checked for refined oil.
        boolean checkOil = true;
        String xmdw = (String) originalBill.get("unit");
        String rowtype = (String) originalBill.get("rowtype");
        // 行性质为1时, 成品油信息不校验
        if (!"1".equals(rowtype)) {
            // The unit must be one of the oil units from GoodsInfoConstant.
            if (StringUtils.isEmpty(xmdw) || !Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(xmdw)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("unit"),
                        ResManager.loadKDString("请按要求填写单位。成品油只能使用“吨”或“升”为单位！", "OriginalBillImportPlugin_206", "imc-sim-formplugin"),errMap);
                checkOil = false;
            }
            String xmsl = (String) originalBill.get("num");
            // compareTo ignores scale, so "0" and "0.00" both count as zero.
            if (StringUtils.isEmpty(xmsl) || 0 == BigDecimal.valueOf(0L).compareTo(new BigDecimal(xmsl))) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("num"),
                        ResManager.loadKDString("请按要求填写数量。成品油明细的数量不能为空或者0", "OriginalBillImportPlugin_207", "imc-sim-formplugin"),errMap);
                checkOil = false;
            }
        }
        return checkOil;

    }

    /**
     * 校验货物运输全电逻辑（必填信息、格式等）
     *
     * @param fieldMap      导入字段对应表字段
     */
    private boolean checkAllEleFreight(Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap,Map<String, FileField> fieldMap) {
        // Freight bills need at least one freight row, and each row needs its start and end place,
        // transport type, plate number and goods name.
        boolean checkFreight = true;
        List<Map<String, Object>> freights = (List<Map<String, Object>>) originalBill.get("freights");
        if (CollectionUtils.isEmpty(freights)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                    ResManager.loadKDString("特定业务类型为货物运输（数电票）-特定业务信息页-货物运输服务必填", "OriginalBillImportPlugin_208", "imc-sim-formplugin"),errMap);
            checkFreight = false;
        }
        for (Map<String, Object> freightItem : freights) {
            // 起运地
            if (checkMapValueNull(freightItem, "startplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("startplace"), ResManager.loadKDString("起运地不能为空","OriginalBillImportPlugin_209", "imc-sim-formplugin"),errMap);

            }
            // 到达地
            if (checkMapValueNull(freightItem, "endplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("endplace"), ResManager.loadKDString("到达地不能为空","OriginalBillImportPlugin_211", "imc-sim-formplugin"),errMap);

            }
            // 运输工具类型
            if (checkMapValueNull(freightItem, "transporttype")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("transporttype"), ResManager.loadKDString("运输工具种类不能为空","OriginalBillImportPlugin_213", "imc-sim-formplugin"),errMap);

            } else {
                // 运输工具种类校验取值
                boolean isContains = InvoiceAllESpecialCheckService.transportTypeSet.contains(freightItem.get("transporttype"));
                if (!isContains) {
                    checkFreight = false;
                    ExcelHelper.setErrorMessage(row,extraFieldMap.get("transporttype"), ResManager.loadKDString("运输工具种类应该是铁路运输、公路运输、水路运输、航空运输、管道运输、其它运输工具中的一种","OriginalBillImportPlugin_214", "imc-sim-formplugin"),errMap);

                }

            }
            // 运输工具牌号
            if (checkMapValueNull(freightItem, "licenseplate")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("licenseplate"), ResManager.loadKDString("运输工具牌号不能为空","OriginalBillImportPlugin_215", "imc-sim-formplugin"),errMap);
            }
            // 运输货物名称
            if (checkMapValueNull(freightItem, "transportgoods")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row,extraFieldMap.get("transportgoods"), ResManager.loadKDString("运输货物名称不能为空","OriginalBillImportPlugin_217", "imc-sim-formplugin"),errMap);

            }
        }
        return checkFreight;

    }

    /**
     * Checks the real-estate fields copied onto the header map. Here it is called only for the
     * rental type E06, which also requires the property number and both lease dates.
     */
    private boolean checkAllEleEstateType(String specialType, Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap){
        boolean checkEstate = true;
        if (checkMapValueNull(originalBill,"simpleaddress")) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("不动产地址不能为空", "OriginalBillImportPlugin_219", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        if (checkMapValueNull(originalBill,"detailaddress")) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址不能为空", "OriginalBillImportPlugin_220", "imc-sim-formplugin", new Object[0]), errMap);
        } else if(!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址必须包含“街、路、村、乡、镇、道、巷、号”等关键词之一", "OriginalBillImportPlugin_227", "imc-sim-formplugin", new Object[0]), errMap);
        }
        if(checkEstate){
            // Short address and detail address together may have at most 120 characters; this is
            // checked only when both passed.
            String totalAddress = originalBill.get("simpleaddress") + detailAddress;
            if(totalAddress.length() > 120){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType),ResManager.loadKDString("不动产地址+不动产详细地址长度限制为120字符","OriginalBillImportPlugin_228", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        if (checkMapValueNull(originalBill,"crosscitysign")) {
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("crosscitysign_" + specialType), ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin", new Object[0]), errMap);
        }
        if(checkMapValueNull(originalBill,"areaunit")){
            checkEstate = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("areaunit_"+specialType),ResManager.loadKDString("面积单位不能为空", "OriginalBillImportPlugin_231", "imc-sim-formplugin", new Object[0]), errMap);
        }else{
            String areaUnit = (String) originalBill.get("areaunit");
            // The area unit must be one of the values in the shared set of allowed units.
            if(!InvoiceCheckService.areaUnitSet.contains(areaUnit)){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("areaunit_" + specialType),ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡关键词", "OriginalBillImportPlugin_232", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        if("E06".equals(specialType)){
            if (checkMapValueNull(originalBill,"estateid")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("estateid_" + specialType), ResManager.loadKDString("房屋产权证书/不动产权证号不能为空", "OriginalBillImportPlugin_233", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (checkMapValueNull(originalBill,"startleasedate")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("startleasedate_" + specialType), ResManager.loadKDString("租赁期起不能为空", "OriginalBillImportPlugin_234", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (checkMapValueNull(originalBill,"endleasedate")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("endleasedate_" + specialType), ResManager.loadKDString("租赁期止不能为空", "OriginalBillImportPlugin_235", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }else{
            String approvedPrice = (String)originalBill.get("approvedprice");
            if(StringUtils.isNotBlank(approvedPrice) && BigDecimalUtil.isNumber(approvedPrice) && (new BigDecimal(approvedPrice)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("approvedprice_" + specialType), ResManager.loadKDString("核定计税价格不能小于0", "OriginalBillImportPlugin_238", "imc-sim-formplugin", new Object[0]), errMap);
            }

            String actualTurnover = (String)originalBill.get("actualturnover");
            if(StringUtils.isNotBlank(actualTurnover) && BigDecimalUtil.isNumber(actualTurnover) && (new BigDecimal(actualTurnover)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("actualturnover_" + specialType), ResManager.loadKDString("实际成交含税金额不能小于0", "OriginalBillImportPlugin_239", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        return checkEstate;
    }

    private boolean checkAllEleEstateSaleType(DynamicObject billObject, String specialType, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap){
        // Checks estate-sale and co-buyer entries built by fillInAndCheckSpecialTypeData and
        // reports errors on their own extra rows.
        boolean checkEstate = true;
        List<Map<String, Object>> estatesales = (List<Map<String, Object>>)originalBill.get("estatesales");
        if(CollectionUtils.isEmpty(estatesales)){
            checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-不动产销售必填", "OriginalBillImportPlugin_282", "imc-sim-formplugin", new Object[0]), errMap);
        }

        // Counts goods rows on the built items, where saved "3" rows already read "2". For
        // example, 2 goods rows and 1 estate-sale entry fail.
        long itemSize = billObject.getDynamicObjectCollection("sim_original_bill_item").stream().filter(item->"2".equals(item.getString("rowtype"))).count();
        if(estatesales.size() != itemSize) {
            checkEstate = false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-不动产销售明细与商品行明细行不一致", "OriginalBillImportPlugin_287", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String cobuyerflag = originalBill.get("cobuyerflag") + "";
        List<Map<String, Object>> cobuyers = (List<Map<String, Object>>)originalBill.get("cobuyers");
        // A co-buyer flag of "1" with no filled co-buyer rows fails.
        if("1".equals(cobuyerflag) && CollectionUtils.isEmpty(cobuyers)){
            checkEstate = false;
            ExcelHelper.setErrorMessage((Row)originalBill.get("row"), fieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票）-特定业务信息页-多方共同购买标志为是时共同购买方信息必填", "OriginalBillImportPlugin_283", "imc-sim-formplugin", new Object[0]), errMap);
        }
        if("1".equals(cobuyerflag) && !CollectionUtils.isEmpty(cobuyers)){
            for(int i=0; i<cobuyers.size(); i++){
                Map<String, Object> cobuyerMap = cobuyers.get(i);
                Row extraRow = (Row)cobuyerMap.get("extra_row");
                if(checkMapValueNull(cobuyerMap, "cobuyer")){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyer"), ResManager.loadKDString("共同购买方不能为空", "OriginalBillImportPlugin_284", "imc-sim-formplugin", new Object[0]), errMap);
                }
                if(checkMapValueNull(cobuyerMap, "cobuyercardtype")){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardtype"), ResManager.loadKDString("证件类型不能为空", "OriginalBillImportPlugin_285", "imc-sim-formplugin", new Object[0]), errMap);
                }
                if(checkMapValueNull(cobuyerMap, "cobuyercardno")){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("cobuyercardno"), ResManager.loadKDString("证件号码不能为空", "OriginalBillImportPlugin_286", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        for(int i=0; i<estatesales.size(); i++){
            Map<String, Object> estatesaleMap = estatesales.get(i);
            Row extraRow = (Row)estatesaleMap.get("extra_row");
            // The province is blank when the address split found none, which is reported as a
            // missing address.
            if (checkMapValueNull(estatesaleMap,"saleprincename")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("不动产地址不能为空", "OriginalBillImportPlugin_219", "imc-sim-formplugin", new Object[0]), errMap);
            }
            String detailAddress = (String) estatesaleMap.get("saledetailaddress");
            if (checkMapValueNull(estatesaleMap,"saledetailaddress")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址不能为空", "OriginalBillImportPlugin_220", "imc-sim-formplugin", new Object[0]), errMap);
            } else if(!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("detailaddress_" + specialType), ResManager.loadKDString("不动产详细地址必须包含“街、路、村、乡、镇、道、巷、号”等关键词之一", "OriginalBillImportPlugin_227", "imc-sim-formplugin", new Object[0]), errMap);
            }
            // The detail address alone may have at most 80 characters.
            if(Handle.isNotEmpty(detailAddress) && detailAddress.length()> 80) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("不动产详细地址长度限制为80字符", "OriginalBillImportPlugin_303", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (checkMapValueNull(estatesaleMap,"salecrosscitysign")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("crosscitysign_" + specialType), ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if(checkMapValueNull(estatesaleMap,"saleunit")){
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_"+specialType),ResManager.loadKDString("面积单位不能为空", "OriginalBillImportPlugin_231", "imc-sim-formplugin", new Object[0]), errMap);
            }else{
                String areaUnit = (String) estatesaleMap.get("saleunit");
                if(!InvoiceCheckService.areaUnitSet.contains(areaUnit)){
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("areaunit_" + specialType),ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡关键词", "OriginalBillImportPlugin_232", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
            String approvedPrice = (String)estatesaleMap.get("assessmenttaxamount");
            if(StringUtils.isNotBlank(approvedPrice) && BigDecimalUtil.isNumber(approvedPrice) && (new BigDecimal(approvedPrice)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("approvedprice_" + specialType), ResManager.loadKDString("核定计税价格不能小于0", "OriginalBillImportPlugin_238", "imc-sim-formplugin", new Object[0]), errMap);
            }

            String actualTurnover = (String)estatesaleMap.get("actualtotalamount");
            if(StringUtils.isNotBlank(actualTurnover) && BigDecimalUtil.isNumber(actualTurnover) && (new BigDecimal(actualTurnover)).compareTo(BigDecimal.ZERO) < 0){
                checkEstate = false;
                ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("actualturnover_" + specialType), ResManager.loadKDString("实际成交含税金额不能小于0", "OriginalBillImportPlugin_239", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        return checkEstate;
    }

    /**
     * 全电-建筑服务：发生地、发生地详细地址、跨地市标志、建筑服务名称
     **/
    private boolean checkAllEleBuildType(String specialType, Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap) {
        // Checks the construction-service (E03) fields on the header map; a missing detail address
        // counts as "" in the length check.
        boolean checkBuild = true;
        if (checkMapValueNull(originalBill, "simpleaddress")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("建筑服务发生地不能为空", "OriginalBillImportPlugin_240", "imc-sim-formplugin"), errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        if (checkBuild) {
            // Place and detail address together may have at most 120 characters.
            String totalAddress = originalBill.get("simpleaddress") + (detailAddress == null ? "" : detailAddress);
            if (totalAddress.length() > 120) {
                checkBuild = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("simpleaddress_" + specialType), ResManager.loadKDString("建筑服务发生地+发生地详细地址长度限制为120字符", "OriginalBillImportPlugin_241", "imc-sim-formplugin"), errMap);
            }
        }
        if (checkMapValueNull(originalBill, "crosscitysign")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("crosscitysign_" + specialType), ResManager.loadKDString("跨地市标志不能为空", "OriginalBillImportPlugin_230", "imc-sim-formplugin"), errMap);
        }
        if (checkMapValueNull(originalBill, "buildingname")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("buildingname_" + specialType), ResManager.loadKDString("建筑服务名称不能为空", "OriginalBillImportPlugin_242", "imc-sim-formplugin"), errMap);
        }
        return checkBuild;
    }

    /**
     * 全电-差额征税：校验差额明细，校验通过后写入单据的差额明细分录
     **/
    private boolean checkAllEleDeduction(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
        // Runs only for the differential-deduction style. Checks each deduction row, looks up
        // referenced invoices of the org to fill in amounts and dates, and on success replaces the
        // bill's deduction entries with these rows.
        String taxationstyle = (String) originalBill.get("taxationstyle");
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(taxationstyle)) {
            return true;
        }
        List<Map<String, Object>> deductions = (List<Map<String, Object>>) originalBill.get("deductions");
        if (CollectionUtils.isEmpty(deductions)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("taxationstyle"), ResManager.loadKDString("征税方式为差额征税-差额开票，差额明细必填", "OriginalBillImportPlugin_244", "imc-sim-formplugin"), errMap);
            return false;
        } else {
            boolean checkFlag = true;
            // Sums the deductions per referenced invoice across the rows of this bill, so that
            // several rows against one invoice cannot exceed its amount together.
            HashMap<String, JSONObject> deducInvoiceMap=new HashMap<>();
            for (Map<String, Object> deduction : deductions) {
                Row row = (Row) deduction.get("row");
                if (!(Boolean) deduction.get("flag")) {
                    checkFlag = false;
                }
                boolean invoiceExists = false;
                String evidencetype = (String) deduction.get("evidencetype");
                if (StringUtils.isBlank(evidencetype)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("凭证类型不能为空", "OriginalBillImportPlugin_267", "imc-sim-formplugin"), errMap);
                    continue;
                }
                // 按凭证类型查询本组织已开发票，回填凭证合计金额与开票日期
                switch (evidencetype) {
                    case "01":
                        if (checkMapValueNull(deduction, "etaxinvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("数电票号码不能为空", "OriginalBillImportPlugin_245", "imc-sim-formplugin"), errMap);
                        } else {
                            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", (String) deduction.get("etaxinvoiceno"))
                                    .and("orgid", "=", RequestContext.get().getOrgId());
                            DynamicObject o = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                            if (o != null) {
                                invoiceExists = true;
                                deduction.put("orievidenceamount", o.getBigDecimal("totalamount"));
                                deduction.put("invoicedate", DateUtils.format(o.getDate("issuetime")));
                                fillInMapValue(deduction, "evidenceamount", o.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                            }
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        String deductioninvoicecode = (String) deduction.get("deductioninvoicecode");
                        String deductioninvoiceno = (String) deduction.get("deductioninvoiceno");
                        if (StringUtils.isNotBlank(deductioninvoicecode) && StringUtils.isNotBlank(deductioninvoiceno)) {
                            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(deductioninvoicecode, deductioninvoiceno)
                                    .and("orgid", "=", RequestContext.get().getOrgId());
                            DynamicObject o = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                            if (o != null) {
                                invoiceExists = true;
                                deduction.put("orievidenceamount", o.getBigDecimal("totalamount"));
                                deduction.put("invoicedate", DateUtils.format(o.getDate("issuetime")));
                                fillInMapValue(deduction, "evidenceamount", o.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The evidence total must be present and numeric after the lookup.
                BigDecimal evidenceamount = BigDecimal.ZERO;
                String evidenceamountTemp = (String) deduction.get("evidenceamount");
                if (!StringUtils.isBlank(evidenceamountTemp) && BigDecimalUtil.isNumber(evidenceamountTemp)) {
                    evidenceamount = new BigDecimal(evidenceamountTemp);
                } else {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceamount"), ResManager.loadKDString("凭证合计金额必填", "OriginalBillImportPlugin_246", "imc-sim-formplugin"), errMap);
                    checkFlag = false;
                }
                BigDecimal deductionamount = BigDecimal.ZERO;
                String deductionamountTemp = (String) deduction.get("deductionamount");
                if (!StringUtils.isBlank(deductionamountTemp) && BigDecimalUtil.isNumber(deductionamountTemp)) {
                    deductionamount = new BigDecimal(deductionamountTemp);
                } else {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额必填", "OriginalBillImportPlugin_247", "imc-sim-formplugin"), errMap);
                    checkFlag = false;
                }
                // A zero evidence total skips the comparison, so then any deduction amount passes
                // here.
                if (evidenceamount.compareTo(BigDecimal.ZERO) != 0 && deductionamount.compareTo(evidenceamount) > 0) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额不能大于凭证合计金额", "OriginalBillImportPlugin_248", "imc-sim-formplugin"), errMap);
                    checkFlag = false;
                }
                // 凭证类型合法性校验：须为"0"加一位数字
                if (StringUtils.isNotBlank(evidencetype)) {
                    // The type must be "0" plus one digit. removing every "0" leaves "1" for "01",
                    // "" for "00" and "a" for "0a", so only the first passes.
                    if (evidencetype.length() == 2 && evidencetype.startsWith("0")) {
                        String temp = evidencetype.replace("0", "");
                        if (temp.length() != 1 || !BigDecimalUtil.isNumber(temp)) {
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249", "imc-sim-formplugin"), errMap);
                            checkFlag = false;
                        }
                    } else {
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249", "imc-sim-formplugin"), errMap);
                        checkFlag = false;
                    }
                }
                // 按凭证类型校验必填项，并清空与该类型无关的字段
                switch (evidencetype) {
                    case "01":
                        if (checkMapValueNull(deduction, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin"), errMap);
                        }
                        deduction.put("deductioninvoicecode","");
                        deduction.put("deductioninvoiceno","");
                        // Invoice code and number are cleared for type "01". When the total
                        // deducted for the same invoice exceeds its amount, a MsgException is
                        // thrown. The caller's item catch reports it on the bill's first row.
                        JSONObject json=getJsonObject(deducInvoiceMap, deduction, (String) deduction.get("etaxinvoiceno"), invoiceExists);
                        if(null!=json&&invoiceExists) {
                            BigDecimal oriInvoiceAmount=json.getBigDecimal("orievidenceamount");
                            if(json.getBigDecimal("deductionamount").abs().compareTo(oriInvoiceAmount.abs())>0){
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额","OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin"));
                            }
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        if (checkMapValueNull(deduction, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("发票代码不能为空", "OriginalBillImportPlugin_252", "imc-sim-formplugin"), errMap);
                        }
                        if (checkMapValueNull(deduction, "deductioninvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoiceno"), ResManager.loadKDString("发票号码不能为空", "OriginalBillImportPlugin_253", "imc-sim-formplugin"), errMap);
                        }
                        if (checkMapValueNull(deduction, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin"), errMap);
                        }
                        deduction.put("etaxinvoiceno","");
                        // For types "02" to "04", the key is code followed by number, and the
                        // electronic invoice number is cleared.
                        json=getJsonObject(deducInvoiceMap, deduction, deduction.get("deductioninvoicecode")+""+deduction.get("deductioninvoiceno"), invoiceExists);
                        if(null!=json&&invoiceExists) {
                            BigDecimal oriInvoiceAmount=json.getBigDecimal("orievidenceamount");
                            if(json.getBigDecimal("deductionamount").abs().compareTo(oriInvoiceAmount.abs())>0){
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额","OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin"));
                            }
                        }
                        break;
                    case "08":
                    case "09":
                        // Types "08" and "09" carry no invoice reference; all invoice fields are
                        // cleared and a remark is required.
                        deduction.put("deductioninvoicecode","");
                        deduction.put("deductioninvoiceno","");
                        deduction.put("etaxinvoiceno","");
                        deduction.put("invoicedate","");
                        if (checkMapValueNull(deduction, "deductionremark")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionremark"), ResManager.loadKDString("备注不能为空", "OriginalBillImportPlugin_254", "imc-sim-formplugin"), errMap);
                        }
                        break;
                    default:
                        // Any other type keeps no invoice fields.
                        deduction.put("deductioninvoicecode","");
                        deduction.put("deductioninvoiceno","");
                        deduction.put("etaxinvoiceno","");
                        deduction.put("invoicedate","");
                        break;
                }
            }
            // The entries are rebuilt only when every deduction row passed.
            if (checkFlag) {
                DynamicObjectCollection deductionColl = bill.getDynamicObjectCollection("deductions");
                deductionColl.clear();
                for (Map<String, Object> deduction : deductions) {
                    DynamicObject deductionObj = deductionColl.addNew();
                    DynamicObjectUtil.map2DynamicObject(deduction, deductionObj);
                }
            }
            return checkFlag;
        }

    }

    /**
     * Adds a row's deduction to the running total for its invoice and returns that total. Rows
     * whose invoice was not found add nothing and return the current entry, or null. For example,
     * 60 and then 50 against one invoice of 100 give 110 on the second call.
     */
    private JSONObject getJsonObject(HashMap<String, JSONObject> deducInvoiceMap, Map<String, Object> deduction,
                                     String key, boolean invoiceExists) {
        JSONObject json = deducInvoiceMap.get(key);
        BigDecimal deductionamount = BigDecimal.ZERO;
        String deductionamountTemp = (String) deduction.get("deductionamount");
        if (StringUtils.isNotBlank(deductionamountTemp) && BigDecimalUtil.isNumber(deductionamountTemp)) {
            deductionamount = new BigDecimal(deductionamountTemp);
        }
        if (null == json && invoiceExists) {
            json = new JSONObject();
            json.put("orievidenceamount", deduction.get("orievidenceamount"));
            json.put("deductionamount", deductionamount);
            deducInvoiceMap.put(key, json);
        } else if (null != json && invoiceExists) {
            json = deducInvoiceMap.get(key);
            json.put("deductionamount", json.getBigDecimal("deductionamount").add(deductionamount));
        }
        return json;
    }

    /**
     * 电子票且按默认方式校验时，交付手机和交付邮箱不能同时为空
     **/
    private boolean checkOrigianlBillCustPhoneAndEmail(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap, String checkPhone) {
        // Phone and email may not both be blank only for electronic invoices, and only when the
        // org's phone setting is the default.
        String invoicetype = (String) originalBill.get("invoicetype");
        if (InvoiceUtils.isEtcInvoice(invoicetype) && CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
            String buyerphone = (String) originalBill.get("buyerphone");
            String buyeremail = (String) originalBill.get("buyeremail");
            if (StringUtils.isBlank(buyerphone) && StringUtils.isBlank(buyeremail)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"), ResManager.loadKDString("开电子票时交付手机与交付邮箱不能同时为空", "OriginalBillImportPlugin_255", "imc-sim-formplugin"), errMap);
                return false;
            }
        }
        return true;
    }

    /**
     * Offers the import template built from the same field mapping as the first sheet.
     */
    protected void downloadTemplate() {
        downloadTemplate("excel_templates", "开票申请单导入模板.xlsx","originalBill.json");
    }

    /**
     * Turns each parsed row into database form in place, in list order. The list grows while this
     * loop runs: a row carrying a discount amount gets its discount row inserted right after it,
     * and i is advanced past that new row.
     */
    private void fillInData(List<Map<String, Object>> list) {
        for (int i = 0; i < list.size(); i++) {
            Map<String,Object> map = list.get(i);
            String billNo = (String) map.get("billno");
            // Rows without a number get "billno" plus the current index, so each such row becomes
            // a bill of its own. Indexes count rows inserted earlier in the loop.
            if (StringUtils.isBlank(billNo)) {
                map.put("billno", "billno" + i);
            }

            // Conversion must come first, because the row-type codes and the discount amount
            // derived from a discount rate are used just below.
            convertExcelDataToDbData(map);

            writeDefaultData(map);

            String rowType = (String) map.get("rowtype");
            String discountAmountStr;
            // Discount rows from the sheet are made negative and rounded, so "10" becomes
            // "-10.00". A non-numeric amount is left as it was.
            if ("1".equals(rowType)) {
                discountAmountStr = (String) map.get("amount");
                if (StringUtils.isNotBlank(discountAmountStr) && BigDecimalUtil.isNumber(discountAmountStr)) {
                    BigDecimal discountAmount = new BigDecimal(discountAmountStr).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if (!MathUtils.bigDecimalIsNegativeValue(discountAmount)) {
                        discountAmount = discountAmount.negate();
                    }

                    map.put("amount", discountAmount.toPlainString());
                }

                if (i > 0 && "2".equals(list.get(i - 1).get("rowtype"))) {
                    // The goods row just before a discount row is marked "3", which tells the
                    // whole-bill discount to skip it.
                    list.get(i - 1).put("rowtype", "3");
                }

                clearDiscountRowData(map);
            } else if ("0".equals(rowType)) {
                discountAmountStr = (String) map.get("discountamount");
                if (StringUtils.isNotBlank(discountAmountStr) && BigDecimalUtil.isNumber(discountAmountStr)) {
                    // For a whole-bill discount row, the discount amount becomes the row amount,
                    // or "" when it is not numeric.
                    map.put("amount", BigDecimalUtil.transToPoint(discountAmountStr));
                } else {
                    map.put("amount", "");
                }

                clearDiscountRowData(map);
            }

            // clearDiscountRowData always sets "1", so the row type computed above is put back
            // here; this keeps "0" on whole-bill discount rows.
            map.put("rowtype", rowType);

            // a row with a discount amount gets a separate discount row inserted right after it
            discountAmountStr = (String) map.get("discountamount");
            // Discount rows had their discount amount cleared above, so only goods rows can reach
            // this branch.
            if (StringUtils.isNotBlank(discountAmountStr)) {
                map.put("discountamount", "");
                map.put("rowtype", "3");
                Map<String, Object> discountMap = new HashMap(map.size());
                map.forEach((k, v) -> {
                    discountMap.put(k, v);
                });
                clearDiscountRowData(discountMap);
                discountMap.put("tax", "");
                // Positive amounts are negated, so "10" and "-10" both become -10.00 on the
                // inserted row, whose tax is left for the price checks to compute.
                BigDecimal discountAmount = new BigDecimal(discountAmountStr).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!MathUtils.bigDecimalIsNegativeValue(discountAmount)) {
                    discountAmount = discountAmount.negate();
                }

                discountMap.put("amount", discountAmount.toPlainString());
                ++i;
                list.add(i, discountMap);
            }
        }

    }

    /**
     * Blanks the per-unit, discount and deduction fields of a row and marks it as a discount row
     * ("1"). Callers that need another type set it again afterwards.
     */
    private void clearDiscountRowData(Map<String, Object> discountMap) {
        discountMap.put("unitprice", "");
        discountMap.put("taxunitprice", "");
        discountMap.put("num", "");
        discountMap.put("rowtype", "1");
        discountMap.put("discountamount", "");
        discountMap.put("discountrate", "");
        discountMap.put("specification", "");
        discountMap.put("unit", "");
        discountMap.put("deduction", "");
    }

    /**
     * Keeps the buyer name, address and bank as entered in the "ori" fields, then offers title
     * values and seller values through fillInMapValue. A buyer found among the titles supplies tax
     * number, bank and address only when it is not an individual; phone and email come from the
     * title in both cases.
     */
    private void fillInSaleAndBuyerData(Map<String, Object> map, SaleAddrAndPayeeDTO info, Map<String, DynamicObject> bueryAddrMap) {
        String buyertaxno = "";
        String buyerbank = "";
        String buyeraddr = "";
        String buyerphone = "";
        String buyeremail = "";
        boolean isPerson = "1".equals(map.get("buyerproperty"));
        String buyername = (String) map.get("buyername");
        fillInMapValue(map, "oribuyername", buyername);
        fillInMapValue(map, "oribuyeraddr", map.get("buyeraddr"));
        fillInMapValue(map, "oribuyerbank", map.get("buyerbank"));

        DynamicObject obj = bueryAddrMap.get(buyername);
        if (obj != null) {
            if (!isPerson) {
                buyertaxno = obj.getString("taxno");
                buyerbank = obj.getString("openingbank");
                buyeraddr = obj.getString("addr");
            }

            buyerphone = obj.getString("mobilephone");
            buyeremail = obj.getString("email");
        }

        // Without a title match, these values are all "".
        fillInMapValue(map, "buyertaxno", buyertaxno);
        fillInMapValue(map, "buyeraddr", buyeraddr);
        fillInMapValue(map, "buyerbank", buyerbank);
        fillInMapValue(map, "buyerphone", buyerphone);
        fillInMapValue(map, "buyeremail", buyeremail);

        fillInMapValue(map, "salername", info.getSaleName());
        fillInMapValue(map, "salertaxno", info.getSaleTaxNo());
        fillInMapValue(map, "saleraddr", info.getInvoiceAddr());
        fillInMapValue(map, "salerbank", info.getOpenUserBank());


    }

    /**
     * Turns sheet display text into codes, falling back to a default when the text is not in the
     * map. An unmapped invoice type becomes paper special, hsbz becomes "1", buyer type "0" and
     * row type "2". Tax and discount rates are normalised, and non-numeric discount amounts and
     * deductions are blanked.
     */
    private void convertExcelDataToDbData(Map<String, Object> map) {
        String invoiceType = (String) map.get("invoicetype");
        invoiceType = InvoiceType.getCodeByDesc(invoiceType);
        map.put("invoicetype", StringUtils.isNotBlank(invoiceType) ? invoiceType : InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());

        String hsbz = (String) map.get("hsbz");
        hsbz = (String) InvoiceConstant.HSBZ_MAP.get(hsbz);
        map.put("hsbz", StringUtils.isNotBlank(hsbz) ? hsbz : "1");

        String buyerProperty = (String) map.get("buyerproperty");
        buyerProperty = (String) InvoiceConstant.BUYER_PROPERTY_MAP.get(buyerProperty);
        map.put("buyerproperty", StringUtils.isNotBlank(buyerProperty) ? buyerProperty : "0");

        // A missing row type is read as the plain-goods description, which maps to a code like any
        // entered value.
        String rowType = (String) map.getOrDefault("rowtype", "普通商品行");
        rowType = (String) InvoiceConstant.ROWTYPE_MAP.get(rowType);
        map.put("rowtype", StringUtils.isNotBlank(rowType) ? rowType : "2");

        String taxpremark = (String) map.get("policylogo");
        taxpremark = (String) InvoiceConstant.TAXPREMARK_MAP.get(taxpremark);
        map.put("policylogo", StringUtils.isNotBlank(taxpremark) ? taxpremark : "");

        String taxRate = (String) map.get("taxrate");
        if (StringUtils.isNotBlank(taxRate)) {
            taxRate = TaxRateUtil.convertTaxRate(taxRate);
            map.put("taxrate", taxRate);
        }

        String discountAmount = (String) map.get("discountamount");
        if (!BigDecimalUtil.isNumber(discountAmount)) {
            map.put("discountamount", "");
        }

        String discountRate = (String) map.get("discountrate");
        if (StringUtils.isNotBlank(discountRate)) {
            if (!BigDecimalUtil.isNumber(discountRate)) {
                discountRate = "";
            }else{
                discountRate = TaxRateUtil.convertTaxRate(discountRate);
            }

            map.put("discountrate", discountRate);
        }

        String amount = (String) map.get("amount");
        if (StringUtils.isBlank(discountAmount) && StringUtils.isNotBlank(discountRate) && StringUtils.isNotBlank(amount)) {
            // A discount amount is derived from the rate when only the rate is given. For example,
            // 200 × 0.05 = 10.00, negated to -10.00 because the amount is positive.
            discountAmount = new BigDecimal(amount).multiply(new BigDecimal(discountRate)).toString();
            if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) > 0) {
                discountAmount = new BigDecimal(discountAmount).negate().toString();
            }
            map.put("discountamount", discountAmount);
        }

        String deduction = (String) map.get("deduction");
        if (StringUtils.isNotBlank(deduction)) {
            if (BigDecimalUtil.isNumber(deduction)) {
                deduction = BigDecimalUtil.transToPoint(deduction);
                map.put("deduction", deduction);
            } else {
                map.put("deduction", "");
            }
        }

        // The special type is turned from its sheet description into a code.
        map.put("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String) map.get("specialtype")));

        // This test uses the mapped invoice code from above, before the default was applied, so an
        // unmapped invoice type also gets taxation style "0".
        if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
            map.put("taxationstyle", "0");
        } else {
            String taxedType = (String) map.getOrDefault("taxationstyle", "0");
            // An unmapped taxation style on an all-electronic bill falls back to "0".
            taxedType = (String) InvoiceConstant.TAXEDTYPE_MAP.get(taxedType);
            map.put("taxationstyle", StringUtils.isNotBlank(taxedType) ? taxedType : "0");
        }
    }
}
