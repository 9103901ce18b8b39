/*
 * Imports red-letter information applications from the first sheet of an uploaded Excel workbook
 * and saves them as sim_red_info records with their item lines. uploadFile checks the permission
 * and row count, then parses the sheet against a JSON template into one map per row. fillInData
 * turns descriptive cells into stored codes and fills in the device number, seller and buyer
 * details, and catalogue goods defaults. checkRedInfo groups rows by billno into one header with
 * its items and runs the header, original-invoice, tax-rate and price checks. Every check writes
 * into one shared errMap keyed through each map's "row" entry. Only groups with no errors are
 * saved; if any row failed, an error workbook is shown instead of closing the form.
 */
package kd.imc.sim.formplugin.redinfo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.plugin.AbstractImportPlugin;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 红字信息申请表导入插件
 */
public class RedInfoImportPlugin extends AbstractImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(RedInfoImportPlugin.class);


    /** 导入模版的路径 */
    private static final String TEMPLATE_DIR = "excel_templates";
    /**
     * JSON template that maps the header cells of the sheet to field codes; it is read from
     * TEMPLATE_DIR on every upload.
     */
    private static final String TEMPLATE_JSON_NAME = "redInfo.json";

    /**
     * Length limits in GBK bytes, measured with GBKUtils.getGBKLength; what happens to longer
     * values depends on the organisation's fieldtolong setting, read in checkRedInfo.
     */
    public static final int GOODSNAME_LENGTH = 92;
    public static final int UNIT_LENGTH = 22;
    public static final int SPECIFICATION_LENGTH = 40;

    @Override
    public void afterCreateNewData(EventObject evt) {
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        // Stamps the form with its creation time, for example 20240105093000 for 09:30:00;
        // checkRedInfo copies this value into every record saved from this form, so one import
        // batch shares one batchbelong.
        this.getModel().setValue("batchbelong", DateUtils.format(new Date(), "yyyyMMddHHmmss"));
        ViewUtil.setLabelViewData(this.getView(), "helplabel", ResManager.loadKDString("注意：本模板适用于，在系统中不存在蓝票信息的情况下，通过模板填写发票详细信息来生成红字信息申请表。",
                "RedInfoImportPlugin_43","imc-sim-formplugin", new Object[0]));
    }

    @Override
    protected void downloadTemplate() {
        // Sends the fixed template workbook from TEMPLATE_DIR to the user.
        ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "红字信息表导入模板.xlsx");
    }

    @Override
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        // The permission check runs before the file is touched and lies outside the try block
        // below, so it is not turned into a notification by the catch there.
        PermissionHelper.checkPermission("sim", "sim_red_info", ImcPermItemEnum.IMC_IMPORT);
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        // A file whose suffix is not an Excel suffix is ignored without any message.
        if (ExcelHelper.isExcelFile(suffix)) {
            try {
                // 数据从下标为2的行开始读取，上一行为表头
                int startRow = 2;
                // getLastRowNum is the zero-based index of the last row, so a last index of 6 with
                // startRow 2 gives 6 - 2 + 1 = 5 data rows; index 1 holds the header and index 0
                // is skipped.
                int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;
                if (dataNum < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "RedInfoImportPlugin_44", "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                } else if(dataNum > 5000){
                    this.getView().showTipNotification(ResManager.loadKDString("一次最多引入5000行明细信息", "RedInfoImportPlugin_45", "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
                // The header row (index startRow - 1) is matched against the template to learn
                // which column holds each field.
                List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME));
                // Field code to column lookup used to place each error on the right cell; on a
                // duplicate code the first column wins.
                Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, field -> field, (key1, key2) -> key1));
                // Shared error sink filled by the parser and by every check below; checkRedInfo
                // detects new header errors by watching its size grow.
                Map<String, String> errMap = Maps.newHashMapWithExpectedSize(dataNum>>1);
                // One map per data row; later code reads the "row" entry (the POI Row, used for
                // error placement) and the "flag" entry (false when parsing the row failed).
                List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
                if (!CollectionUtils.isEmpty(list)) {
                    // fillInData must run before checkRedInfo, because the checks compare stored
                    // codes such as applicant and hsbz, not the descriptions typed into the sheet.
                    fillInData(list);
                    Map<String, Object> returnMap = checkRedInfo(list, fieldMap, errMap);
                    List<DynamicObject> objs = (List<DynamicObject>) returnMap.get("objs");
                    // Passing bills are saved even when others failed; objs only holds bills whose
                    // every row passed.
                    ImcSaveServiceHelper.save(objs);
                    int successSize = Integer.parseInt(returnMap.get("successSize").toString());
                    // successSize counts rows, not bills, so it can be compared directly with the
                    // number of parsed rows.
                    if (successSize != list.size()) {
                        // Some rows failed: the error workbook with the collected messages is
                        // offered and the form stays open.
                        ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName, this, "sim_red_info_import", "sim_inv_import_result");
                    } else {
                        // Every row passed: the upload is cleared, the parent is told to refresh
                        // and the form closes.
                        super.resetFile();
                        this.getView().returnDataToParent("refresh");
                        this.getView().close();
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "RedInfoImportPlugin_44", "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                }
            } catch (Exception e) {
                // Any exception, including the missing-organisation error from fillInData, ends
                // the import with its message; when the message is blank the exception's toString
                // is shown instead.
                this.getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
                LOGGER.error("红字信息表导入出错", e);
            }
        }
    }

    private void fillInData(List<Map<String, Object>> list) {
        // Loads the current organisation's bdm_org record, fetching only defaultdev; without that
        // record the import stops.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "defaultdev", new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先引入组织;", "RedInfoImportPlugin_47", "imc-sim-formplugin", new Object[0]));
        }
        String jqbh = org.getString("defaultdev");
        // With no default device, the first equipment of the organisation supplies the device
        // number; if it has none, jqbh stays blank for every row.
        if(StringUtils.isBlank(jqbh)){
            DynamicObject[] devs = EquipmentUtil.getEquipmentByOrgId(RequestContext.get().getOrgId());
            if (devs.length != 0) {
                jqbh = devs[0].getString("equipmentno");
            }
        }
        // Invoice titles keyed by name, used to fill in the counterpart's tax number, bank and
        // address.
        Map<String, DynamicObject> bueryAddrMap = InvoiceTitleCacheHelper.getInvoiceTitleNMap();
        // Distinct goods names are gathered so the catalogue is read in one lookup keyed by name
        // instead of once per row.
        Set<String> goodsNameSet = new HashSet<>(list.size());
        for (Map<String, Object> redInfo : list) {
            goodsNameSet.add((String) redInfo.get("goodsname"));
        }
        Map<String, DynamicObject> goodsMap = GoodsInfoCacheHelper.getGoodsInfo("name", RequestContext.get().getOrgId(), goodsNameSet);

        // Default seller details of the current organisation, shared by every row.
        SaleAddrAndPayeeDTO info = TaxUtils.getDefaultAddrAndPayee(null);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            String billNo = (String) map.get("billno");
            // A blank bill number becomes "billno" plus the row index, for example "billno3" for
            // index 3, so every unnumbered row forms its own bill when checkRedInfo groups by
            // billno.
            if (StringUtils.isBlank(billNo)) {
                map.put("billno", "billno" + i);
            }
            // Conversion comes first: fillInSaleAndBuyerData compares applicant with the SALER
            // code, and fillInGoodsInfo compares hsbz with the catalogue's isinclusive code.
            convertExcelDataToDbData(map);
            fillInSaleAndBuyerData(map, info, bueryAddrMap);

            map.put("jqbh", jqbh);
            fillInGoodsInfo(map, goodsMap);
        }
    }

    private void fillInGoodsInfo(Map<String, Object> map, Map<String, DynamicObject> goodsMap) {
        String goodsName = (String) map.get("goodsname");
        // Rows whose goods name is not in the catalogue keep exactly what the sheet gave.
        DynamicObject obj = goodsMap.get(goodsName);
        if (obj == null) {
            return;
        }
        String hsbz = (String) map.get("hsbz");
        // If the row's tax-inclusive flag equals the catalogue's isinclusive value, the price
        // field is used; otherwise the prices field is.
        BigDecimal price = hsbz.equals(obj.getString("isinclusive")) ? obj.getBigDecimal("price") : obj.getBigDecimal("prices");
        // The catalogue price is negated and scaled to 8 places, so 12.5 becomes -12.50000000; a
        // null or zero price gives an empty string.
        String defaultPrice = MathUtils.isNullOrZero(price) ? "" : price.negate().setScale(8, RoundingMode.HALF_UP).toPlainString();
        // Catalogue values for specification, unit, tax code, preferential flag, preferential type
        // and tax rate are handed to fillInMapValue for this row.
        fillInMapValue(map, "specification", obj.getString("specifications"));
        fillInMapValue(map, "unit", obj.getString("unit"));
        fillInMapValue(map, "goodscode", obj.getString("taxcode.mergecode"));
        fillInMapValue(map, "taxpremark", obj.getString("privilegeflag"));
        fillInMapValue(map, "zzstsgl", obj.getString("privilegetype"));
        fillInMapValue(map, "taxrate", obj.getString("taxrate"));
        // The default unit price is offered when amount is empty, or when both amount and num are
        // present; with an amount but no num it is not, so checkPriceNum does not derive a
        // quantity from a catalogue price.
        if (checkMapValueNull(map, "amount")) {
            fillInMapValue(map, "unitprice", defaultPrice);
        } else if (!checkMapValueNull(map, "num")) {
            fillInMapValue(map, "unitprice", defaultPrice);
        }

    }

    private void fillInSaleAndBuyerData(Map<String, Object> map, SaleAddrAndPayeeDTO info, Map<String, DynamicObject> bueryAddrMap) {
        String salername;
        String salertaxno = "";
        String salerbank = "";
        String saleraddr = "";
        String buyername;
        String buyertaxno = "";
        String buyerbank = "";
        String buyeraddr = "";
        // When the seller applies, the current organisation is the seller and the buyer is looked
        // up by name; otherwise the roles swap and the seller is looked up.
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(map.get("applicant"))) {
            salername = info.getSaleName();
            salertaxno = info.getSaleTaxNo();
            salerbank = info.getOpenUserBank();
            saleraddr = info.getInvoiceAddr();
            buyername = (String) map.get("buyername");
            DynamicObject obj = bueryAddrMap.get(buyername);
            // A counterpart name missing from the title cache leaves its tax number, bank and
            // address as empty strings, which the header checks later report.
            if (obj != null) {
                buyertaxno = obj.getString("taxno");
                buyerbank = obj.getString("openingbank");
                buyeraddr = obj.getString("addr");
            }
        } else {
            buyername = info.getSaleName();
            buyertaxno = info.getSaleTaxNo();
            buyerbank = info.getOpenUserBank();
            buyeraddr = info.getInvoiceAddr();
            salername = (String) map.get("salername");
            DynamicObject obj = bueryAddrMap.get(salername);
            if (obj != null) {
                salertaxno = obj.getString("taxno");
                salerbank = obj.getString("openingbank");
                saleraddr = obj.getString("addr");
            }
        }
        // All eight party values go through fillInMapValue, whether they came from the
        // organisation or from the title cache.
        fillInMapValue(map, "buyername", buyername);
        fillInMapValue(map, "buyertaxno", buyertaxno);
        fillInMapValue(map, "buyeraddr", buyeraddr);
        fillInMapValue(map, "buyerbank", buyerbank);
        fillInMapValue(map, "salername", salername);
        fillInMapValue(map, "salertaxno", salertaxno);
        fillInMapValue(map, "saleraddr", saleraddr);
        fillInMapValue(map, "salerbank", salerbank);
    }

    /**
     * 将Excel中填写的描述值转换为数据库存储的编码
     */
    private void convertExcelDataToDbData(Map<String, Object> map) {
        String applicant = (String) map.get("applicant");
        // An applicant description that maps to no code, or a blank one, falls back to the SALER
        // code.
        applicant = RedInfoConstant.ApplicantEnum.getCodeByDescribe(applicant);
        map.put("applicant", StringUtils.isNotBlank(applicant) ? applicant : RedInfoConstant.ApplicantEnum.SALER.getCode());

        String hsbz = (String) map.get("hsbz");
        // Unknown or blank tax-inclusive descriptions fall back to "0", which calcTax and
        // fillInPrice treat as amounts that exclude tax.
        hsbz= InvoiceConstant.HSBZ_MAP.get(hsbz);
        map.put("hsbz", StringUtils.isNotBlank(hsbz) ? hsbz : "0");

        String taxpremark = (String) map.get("taxpremark");
        // Unknown or blank preferential-policy descriptions fall back to "0"; only "1" triggers
        // the preferential checks in checkTaxpremarkAndTaxRate.
        taxpremark = InvoiceConstant.TAXPREMARK_MAP.get(taxpremark);
        map.put("taxpremark", StringUtils.isNotBlank(taxpremark) ? taxpremark : "0");

        String invoiceType = (String) map.get("invoicetype");
        // Unknown or blank invoice types fall back to the electronic special invoice code, which
        // checkInvoiceCode later matches against the length of the original invoice code.
        invoiceType = InvoiceType.getCodeByDesc(invoiceType);
        map.put("invoicetype", StringUtils.isNotBlank(invoiceType) ? invoiceType : InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());

        String taxRate = (String) map.get("taxrate");
        // A blank tax rate is left blank so checkTaxpremarkAndTaxRate can report it.
        if(StringUtils.isNotBlank(taxRate)) {
            map.put("taxrate", TaxRateUtil.convertTaxRate(taxRate));
        }
    }

    /**
     * 检查红字信息，并生成sim_red_info对象
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> checkRedInfo(List<Map<String, Object>> list, Map<String, FileField> fieldMap, Map<String,String> errMap) {
        SaleAddrAndPayeeDTO info = TaxUtils.getDefaultAddrAndPayee(null);
        String batchbelong = (String)getModel().getValue("batchbelong");
        int successSize = 0;
        Date today = new Date();
        // Bill numbers already stored for the current organisation; an imported bill with one of
        // these numbers is rejected.
        DynamicObjectCollection dc = QueryServiceHelper.query("sim_red_info", "billno", new QFilter("org", "=",
                RequestContext.get().getOrgId()).toArray());
        Set<String> billNumberSets = dc.stream().map(billObj -> billObj.getString("billno")).collect(Collectors.toSet());

        // One group per bill number; groups come out in hash order, not sheet order, and each
        // group's first row supplies the header fields.
        Map<String, List<Map<String, Object>>> invoiceListMap = list.stream().collect(Collectors.groupingBy(map -> map.get("billno").toString(), Collectors.toList()));
        boolean tobaccoEnterprise = TaxUtils.isTobaccoEnterprise(RequestContext.get().getOrgId());
        List<DynamicObject> objList = Lists.newArrayListWithCapacity(invoiceListMap.size());
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(RequestContext.get().getOrgId());
        // Split mode cuts over-long unit, specification and goods name values; hint mode rejects
        // them; with any other setting long values pass unchanged.
        boolean isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals( issueInvSetting.getString("fieldtolong"));
        boolean isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals( issueInvSetting.getString("fieldtolong"));
        // The tax organisation and bill status are the same for every bill, so they are computed
        // once before the loop.
        Long taxOrgId  = RedInfoHelper.getTaxOrgId(info.getSaleTaxNo());
        String billStatus = BillHelper.getBillStatusByTableName("sim_red_info", "3");
        for (Map.Entry<String, List<Map<String, Object>>> entry : invoiceListMap.entrySet()) {
            Map<String, Object> redInfo = entry.getValue().get(0);
            Row invoiceRow = (Row) redInfo.get("row");
            //发票头信息校验
            boolean checkFlag = true;
            //校验 单据编号是否唯一，
            if (billNumberSets.contains(entry.getKey())) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("单据编号在系统中已存在",
                        "RedInfoImportPlugin_48", "imc-sim-formplugin", new Object[0]), errMap);
            }
            // checkRedInfoMain returns nothing, so header errors are detected by errMap growing
            // during the call.
            int errMsgSize = errMap.size();
            checkRedInfoMain(errMap, redInfo, fieldMap, today, info);
            if(errMsgSize!=errMap.size()) {
                checkFlag = false;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
            BigDecimal decimal = BigDecimal.ZERO;
            BigDecimal totalTax = decimal;
            BigDecimal invoiceAmount = decimal;
            BigDecimal totalAmount = decimal;
            // The header tax rate starts as the first row's rate and is cleared below if any item
            // differs.
            String mainTaxRate = (String) redInfo.get("taxrate");
            // Header fields are copied from the first row's map; the other rows of the group only
            // contribute items.
            DynamicObjectUtil.map2DynamicObject(redInfo, obj);
            obj.set("taxorg", taxOrgId);
            DynamicObjectCollection items = obj.getDynamicObjectCollection("items");
            try {
                BigDecimal sumSewc = BigDecimal.ZERO;
                List<Map<String, Object>> itemList = entry.getValue();
                int tobaccoDetailSize = 0;
                for (int i = 0; i < itemList.size(); i++) {
                    Map<String, Object> redInfoDetail = itemList.get(i);
                    // A false parser flag means an error was already recorded for this row, so the
                    // bill fails even if every check below passes.
                    if (!((Boolean) redInfoDetail.get("flag"))) {
                        checkFlag = false;
                    }
                    Row row = (Row) redInfoDetail.get("row");
                    String goodsName = (String) redInfoDetail.get("goodsname");
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(goodsName)) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ResManager.loadKDString("商品名称不能为空",
                                "RedInfoImportPlugin_50", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    String unit = (String) redInfoDetail.get("unit");
                    if (!kd.bos.dataentity.utils.StringUtils.isBlank(unit)) {
                        // The unit is cut to 22 GBK bytes in split mode or reported in hint mode.
                        if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isSplit)
                            redInfoDetail.put("unit", GBKUtils.cutGBKString(unit, UNIT_LENGTH));
                        else if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isHint) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
                        }
                    }
                    String specification = (String) redInfoDetail.get("specification");
                    if (!kd.bos.dataentity.utils.StringUtils.isBlank(specification)) {
                        if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isSplit)
                            redInfoDetail.put("specification", GBKUtils.cutGBKString(specification, SPECIFICATION_LENGTH));
                        else if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH && isHint) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
                        }
                    }
                    String goodsCode = (String) redInfoDetail.get("goodscode");
                    // A null result means the tax classification code is a summary entry or does
                    // not exist, per the message below.
                    DynamicObject taxRateCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
                    if (taxRateCode == null) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("税收分类编码为汇总项或不存在",
                                "RedInfoImportPlugin_51", "imc-sim-formplugin", new Object[0]), errMap);
                    } else {
                        // Codes with this prefix count as cigarette lines; a seller-side
                        // application from a non-cigarette enterprise is rejected, while
                        // buyer-side applications are counted without the enterprise test.
                        if (goodsCode.startsWith("1030402")) {
                            String applicant = (String) redInfoDetail.get("applicant");
                            if(!tobaccoEnterprise && applicant.equals(RedInfoConstant.ApplicantEnum.SALER.getCode())){
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("非卷烟企业，不允许导入卷烟明细发票",
                                        "RedInfoImportPlugin_52", "imc-sim-formplugin", new Object[0]), errMap);
                            }else{
                                tobaccoDetailSize++;
                            }
                        }
                        String simpleName = TaxClassCodeCheckHelper.geTaxCode(goodsCode).getString("simplename");
                        redInfoDetail.put("simplegoodsname", simpleName);
                        // The goods name is prefixed as *simplename*name, so the 92-byte limit
                        // below is measured on the combined text; only split mode writes the cut,
                        // prefixed name back into the row.
                        goodsName = '*' + simpleName + '*' + goodsName;
                    }
                    if (GBKUtils.getGBKLength(goodsName) > GOODSNAME_LENGTH && isSplit)
                        redInfoDetail.put("goodsname", GBKUtils.cutGBKString(goodsName, GOODSNAME_LENGTH));
                    else if (GBKUtils.getGBKLength(goodsName) > GOODSNAME_LENGTH && isHint) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg(), errMap);
                    }
                    // Both line checks always run, so one pass collects every error of the row
                    // instead of stopping at the first.
                    if(!checkTaxpremarkAndTaxRate(redInfoDetail, fieldMap, errMap)){
                        checkFlag = false;
                    }
                    if(!checkPriceNum(redInfoDetail, fieldMap, errMap)){
                        checkFlag = false;
                    }
                    // checkPriceNum always stores sewc, the absolute gap between the typed and
                    // computed tax, or "0"; the bill-level limit below applies to their sum.
                    sumSewc = sumSewc.add(new BigDecimal(redInfoDetail.get("sewc").toString()));
                    DynamicObject item = items.addNew();
                    DynamicObjectUtil.map2DynamicObject(redInfoDetail, item);
                    // Amounts are rounded to 2 places before being added to the totals, so header
                    // totals always equal the sum of the stored item values.
                    item.set("taxamount", item.getBigDecimal("taxamount").setScale(2, BigDecimal.ROUND_HALF_UP));
                    item.set("amount", item.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP));
                    item.set("tax", item.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP));
                    // Item sequence is the zero-based position of the row within its bill.
                    item.set("seq", i);

                    totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
                    invoiceAmount = invoiceAmount.add(item.getBigDecimal("amount"));
                    totalTax = totalTax.add(item.getBigDecimal("tax"));
                    String taxRate = (String) itemList.get(i).get("taxrate");
                    // The header rate survives only if every line has the first line's rate: 0.13
                    // and 0.13 keep 0.13, while 0.13 and 0.06 leave null.
                    if (mainTaxRate != null && !mainTaxRate.equals(taxRate)) {
                        mainTaxRate = null;
                    }
                }
                obj.set("specialtype", "00");
                // A bill whose lines are all cigarette lines gets specialtype "11"; a mix of
                // cigarette and other lines is an error reported on the first row; a bill with no
                // cigarette lines keeps "00".
                if (tobaccoDetailSize != itemList.size()) {
                    if(tobaccoDetailSize!=0) {
                        checkFlag = false;
                        Row row = (Row) itemList.get(0).get("row");
                        ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("卷烟发票不能包含非卷烟明细",
                                "RedInfoImportPlugin_53", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                }else {
                    obj.set("specialtype","11");
                }
                // A cigarette bill is limited to 8 lines; the error is placed on the group's first
                // row.
                if(tobaccoDetailSize>8) {
                    checkFlag = false;
                    Row row = (Row) itemList.get(0).get("row");
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("卷烟发票不能超过8行明细",
                            "RedInfoImportPlugin_54", "imc-sim-formplugin", new Object[0]), errMap);
                }
                // The summed per-line tax deviation may not exceed the limit named in the message,
                // 1.27.
                if (sumSewc.compareTo(InvoiceConstant.DIFF_127) > 0) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("tax"), ResManager.loadKDString("商品明细行税额误差之和超过1.27，请调整税额数值",
                            "RedInfoImportPlugin_55", "imc-sim-formplugin", new Object[0]), errMap);
                }
                if(!checkOriginalInvoice(invoiceRow, redInfo, invoiceAmount, totalTax, errMap, fieldMap)){
                    checkFlag = false;
                }
            } catch (Exception e) {
                LOGGER.error("明细校验出错" + e.getMessage(), e);
                checkFlag = false;
            }

            // A failed bill is dropped entirely, and none of its rows count as successes.
            if (!checkFlag) {
                continue;
            }
            // Success is counted in rows, to match the list size compared in uploadFile.
            successSize += entry.getValue().size();
            obj.set("totalamount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            obj.set("invoiceamount", invoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            obj.set("totaltax", totalTax.setScale(2, BigDecimal.ROUND_HALF_UP));
            obj.set("createtime", today);
            obj.set("infodate", today);
            obj.set("maintaxrate", mainTaxRate);
            obj.set("originaldeduction", BigDecimal.ZERO);
            // Tax numbers are stored in upper case.
            obj.set("salertaxno", obj.getString("salertaxno").toUpperCase());
            obj.set("buyertaxno", obj.getString("buyertaxno").toUpperCase());
            obj.set("status", "1");
            // The serial number is generated from the device number chosen in fillInData.
            obj.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(obj.getString("jqbh")));
            obj.set("orderno", UUID.next());
            obj.set("creater", RequestContext.get().getUserId());
            obj.set("infosource", "3");
            obj.set("org", RequestContext.get().getOrgId());
            obj.set("batchbelong", batchbelong);
            obj.set("billstatus", billStatus);
            // The applying tax number is the seller's when the seller applies and the buyer's for
            // any other applicant.
            if(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(obj.getString("applicant"))){
                obj.set("applytaxno", obj.getString("salertaxno"));
            } else {
                obj.set("applytaxno", obj.getString("buyertaxno"));
            }

            objList.add(obj);
        }
        // successSize is the number of rows in passing bills; objs holds one unsaved record per
        // passing bill.
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize);
        returnMap.put("objs", objList);
        return returnMap;
    }

    private boolean checkOriginalInvoice(Row invoiceRow, Map<String, Object> redInfo, BigDecimal invoiceAmount, BigDecimal totalTax, Map<String, String> errMap, Map<String, FileField> fieldMap) {
        // Without both an original code and number there is nothing to compare against, so the
        // bill passes this check.
        if (StringUtils.isBlank(redInfo.get("originalinvoicecode").toString()) || StringUtils.isBlank(redInfo.get("originalinvoiceno").toString())) {
            return true;
        }
        // Only special invoices of the current organisation with this code and number are
        // considered.
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(redInfo.get("originalinvoicecode").toString(), redInfo.get("originalinvoiceno").toString()).
                and("invoicetype", "in", new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()})
                .and("orgid", "=", RequestContext.get().getOrgId());
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicestatus,remainredamount,canredtaxamount,invoicetype,issuetime", qFilter.toArray());
        if (invoice == null) {
            // An original invoice not found in the system is accepted without comparison.
            return true;
        }
        boolean checkFlag = true;

        String invoiceType = (String)redInfo.get("invoicetype");
        // The converted invoice type from the sheet must equal the stored type of the original
        // invoice.
        if (!invoiceType.equals(invoice.getString("invoicetype"))) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"), ResManager.loadKDString("原发票类型与系统中不一致",
                    "RedInfoImportPlugin_57", "imc-sim-formplugin", new Object[0]), errMap);
        }


        if (!InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus"))) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("originalinvoicecode"), ResManager.loadKDString("原发票状态不正常",
                    "RedInfoImportPlugin_58", "imc-sim-formplugin", new Object[0]), errMap);
        }
        String issueTime = (String)redInfo.get("originalissuetime");
        // The issue date in the sheet is compared as text with the stored date formatted by
        // DateUtils.format; a missing date in the sheet skips this test.
        if (issueTime != null && !issueTime.equals(DateUtils.format(invoice.getDate("issuetime")))) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("originalissuetime"), ResManager.loadKDString("原发票开票日期不正常",
                    "RedInfoImportPlugin_59", "imc-sim-formplugin", new Object[0]), errMap);
        }
        // Absolute values are compared, so a red amount of -100 against 80 remaining fails because
        // 100 > 80; the message shows the remaining amount rounded to 2 places.
        if (invoiceAmount.abs().compareTo(invoice.getBigDecimal("remainredamount")) > 0) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"),
                    String.format(ResManager.loadKDString("已达到最大可红冲金额,剩余可红冲金额为%s",
                            "RedInfoImportPlugin_85", "imc-sim-formplugin", new Object[0]), invoice.getBigDecimal("remainredamount").setScale(2, RoundingMode.HALF_UP)), errMap);
        }
        // The same limit applies to tax, using canredtaxamount; this error is also placed on the
        // amount column.
        if (totalTax.abs().compareTo(invoice.getBigDecimal("canredtaxamount")) > 0) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"),
                    String.format(ResManager.loadKDString("已达到最大可红冲税额,剩余可红冲税额为%s",
                            "RedInfoImportPlugin_86", "imc-sim-formplugin", new Object[0]), invoice.getBigDecimal("canredtaxamount").setScale(2, RoundingMode.HALF_UP)), errMap);
        }
        return checkFlag;
    }

    /**
     * Records header errors only; the caller learns of them from errMap's size, so each problem
     * must add an entry there.
     */
    private void checkRedInfoMain(Map<String, String> errMap, Map<String, Object> redInfo, Map<String, FileField> fieldMap, Date today, SaleAddrAndPayeeDTO info) {
        checkNull(errMap, redInfo, fieldMap.get("buyername"));
        checkTaxNo(errMap, redInfo, fieldMap.get("buyertaxno"), true);
        checkNull(errMap, redInfo, fieldMap.get("buyeraddr"));
        checkNull(errMap, redInfo, fieldMap.get("buyerbank"));

        checkNull(errMap, redInfo, fieldMap.get("salername"));
        checkTaxNo(errMap, redInfo, fieldMap.get("salertaxno"));
        checkNull(errMap, redInfo, fieldMap.get("saleraddr"));
        checkNull(errMap, redInfo, fieldMap.get("salerbank"));
        String applicant = redInfo.get("applicant").toString();
        // Original invoice code, number and date are required for every applicant except
        // BUYERDEDUCTED.
        if (!RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant)) {
            checkInvoiceCode(errMap, fieldMap.get("originalinvoicecode"), redInfo);
            checkInvoiceNo(errMap, fieldMap.get("originalinvoiceno"), redInfo);
            checkIssueTime(errMap, fieldMap.get("originalissuetime"), redInfo, today);
        }
        String buyerTaxNo = (String)redInfo.get("buyertaxno");
        String buyerName = (String)redInfo.get("buyername");

        String salerTaxNo = (String)redInfo.get("salertaxno");
        String salerName = (String)redInfo.get("salername");
        // The applying side must be the current organisation: for a seller application the
        // seller's tax number and name must match the organisation, otherwise the buyer's must.
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            if (StringUtils.isNotBlank(salerTaxNo) && !salerTaxNo.equals(info.getSaleTaxNo())) {
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), fieldMap.get("salertaxno"), ResManager.loadKDString("销方税号与当前登录组织税号不一致",
                        "RedInfoImportPlugin_62", "imc-sim-formplugin", new Object[0]), errMap);

            }
            if (StringUtils.isNotBlank(salerName) && !salerName.equals(info.getSaleName())) {
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), fieldMap.get("salername"), ResManager.loadKDString("销方名称与当前登录组织企业名称不一致",
                        "RedInfoImportPlugin_63", "imc-sim-formplugin", new Object[0]), errMap);
            }
        } else {
            if (StringUtils.isNotBlank(buyerTaxNo) && !buyerTaxNo.equals(info.getSaleTaxNo())) {
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方税号与当前登录组织税号不一致",
                        "RedInfoImportPlugin_64", "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (StringUtils.isNotBlank(buyerName) && !buyerName.equals(info.getSaleName())) {
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), fieldMap.get("buyername"), ResManager.loadKDString("购方名称与当前登录组织企业名称不一致",
                        "RedInfoImportPlugin_65", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        // Seller and buyer may not share a tax number or a name; blank values are not compared.
        if (StringUtils.isNotBlank(salerTaxNo) && salerTaxNo.equals(buyerTaxNo)) {
            ExcelHelper.setErrorMessage((Row) redInfo.get("row"), fieldMap.get("salertaxno"), ResManager.loadKDString("销方税号与购方税号不能一样",
                    "RedInfoImportPlugin_66", "imc-sim-formplugin", new Object[0]), errMap);
        }
        if (StringUtils.isNotBlank(salerName) && salerName.equals(buyerName)) {
            ExcelHelper.setErrorMessage((Row) redInfo.get("row"), fieldMap.get("salername"), ResManager.loadKDString("销方名称与购方名称不能一样",
                    "RedInfoImportPlugin_67", "imc-sim-formplugin", new Object[0]), errMap);
        }
    }

    /**
     * Derives missing amount fields of one line and checks the typed ones; the result feeds
     * checkRedInfo, which copies the updated map into an item.
     */
    private boolean checkPriceNum(Map<String, Object> redInfoDetail, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        Row row = (Row) redInfoDetail.get("row");
        String hsbz = (String) redInfoDetail.get("hsbz");
        String unitPrice = (String) redInfoDetail.get("unitprice");
        String num = (String) redInfoDetail.get("num");
        String amount = (String) redInfoDetail.get("amount");
        String taxRate = (String) redInfoDetail.get("taxrate");
        String tax = (String) redInfoDetail.get("tax");
        String sewc = "0";
        // A blank tax rate fails without a message here, because checkTaxpremarkAndTaxRate already
        // reports it.
        if (StringUtils.isBlank(taxRate)) {
            flag = false;
        } else if(StringUtils.isNotBlank(amount)) {
            // A missing tax is computed from the amount; a typed tax is kept if it is within the
            // limit named in the message, 0.06, of the computed one, and the gap becomes sewc.
            if(StringUtils.isBlank(tax)){
                tax = calcTax(taxRate, hsbz, amount).toPlainString();
                redInfoDetail.put("tax", tax);
            } else {
                BigDecimal calcTax = calcTax(taxRate, hsbz, amount);
                BigDecimal wc = calcTax.subtract(new BigDecimal(tax)).abs();
                if(wc.compareTo(InvoiceConstant.DIFFF_06)>0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString(
                            "金额乘以税率与税额的误差超过限制0.06", "RedInfoImportPlugin_68", "imc-sim-formplugin", new Object[0]), errMap);
                } else {
                    sewc = wc.toPlainString();
                }
            }
        }
        if(flag && StringUtils.isNotBlank(amount)) {
            // With price and quantity both given, price times quantity must be within 0.01 of the
            // amount: 10 × 3 = 30 against 30.005 passes.
            if (StringUtils.isNotBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                BigDecimal calcAmount = new BigDecimal(unitPrice).multiply(new BigDecimal(num));
                if (calcAmount.subtract(new BigDecimal(amount)).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString(
                            "单价数量金额误差大于0.01", "RedInfoImportPlugin_69", "imc-sim-formplugin", new Object[0]), errMap);
                } else {
                    fillInPrice(amount, tax, hsbz, num, unitPrice, redInfoDetail);
                }
            } else if (StringUtils.isNotBlank(unitPrice) && StringUtils.isBlank(num)) {
                try {
                    num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitPrice)).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
                }
                redInfoDetail.put("num", num);
                fillInPrice(amount, tax, hsbz, num, unitPrice, redInfoDetail);
            } else if (StringUtils.isBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                try {
                    unitPrice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), false).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
                fillInPrice(amount, tax, hsbz, num, unitPrice, redInfoDetail);
            }  else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                String taxAmount = "0".equals(hsbz)?new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, RoundingMode.HALF_UP).toPlainString():amount;
                amount = "1".equals(hsbz)?new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2,RoundingMode.HALF_UP).toPlainString():amount;
                redInfoDetail.put("taxamount", taxAmount);
                redInfoDetail.put("amount", amount);
            }
        }
        // sewc is always written, so checkRedInfo can sum it for every line.
        redInfoDetail.put("sewc", sewc);
        return flag;
    }

    //根据含税标志补全含税金额、不含税金额及单价
    private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitPrice, Map<String, Object> redInfoDetail) {
        // For hsbz "0" the typed amount excludes tax: amount 100, tax 13 and quantity 4 give
        // taxamount 113, and the tax-inclusive unit price is computed by
        // PriceHelper.calcPriceOrNum from 113 and 4.
        if("0".equals(hsbz)) {
            BigDecimal taxAmount = (new BigDecimal(amountStr)).add(new BigDecimal(tax));
            redInfoDetail.put("taxamount", taxAmount);
            redInfoDetail.put("amount", amountStr);
            redInfoDetail.put("unitprice", unitPrice);
            redInfoDetail.put("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, new BigDecimal(num), false));
        } else {
            // Otherwise the typed amount includes tax: 113 with tax 13 gives a net amount of 100,
            // and the net unit price comes from 100 and the quantity.
            BigDecimal amount = new BigDecimal(amountStr).subtract(new BigDecimal(tax));
            redInfoDetail.put("taxamount", amountStr);
            redInfoDetail.put("amount", amount);
            redInfoDetail.put("taxunitprice", unitPrice);
            redInfoDetail.put("unitprice", PriceHelper.calcPriceOrNum(amount, new BigDecimal(num), false));
        }
    }

    /**
     * Tax is rounded half-up to 2 places; the rate string is compared exactly, so "0.015" takes
     * the special divisor but "0.0150" does not.
     */
    private BigDecimal calcTax(String taxRateStr, String hsbz, String amountStr) {
        BigDecimal taxRate = new BigDecimal(taxRateStr);
        BigDecimal amount = new BigDecimal(amountStr);
        BigDecimal tax;
        if ("0".equals(hsbz)) {
            // For hsbz "0", tax = amount × rate: 100 × 0.13 = 13.00; for the rate "0.015" the
            // product is divided by 1.035 instead of 1.
            tax = amount.multiply(taxRate).divide("0.015".equals(taxRateStr) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, BigDecimal.ROUND_HALF_UP);
        } else {
            // For amounts that include tax, tax = amount × rate / (1 + rate): 113 × 0.13 / 1.13 =
            // 13.00; the rate "0.015" divides by 1.05 instead.
            tax = amount.multiply(taxRate).divide(BigDecimal.ONE.add("0.015".equals(taxRateStr) ? new BigDecimal("0.05") : taxRate), 2, BigDecimal.ROUND_HALF_UP);
        }
        return tax;
    }

    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> redInfoDetail, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        Row row = (Row) redInfoDetail.get("row");
        String taxRate = (String) redInfoDetail.get("taxrate");
        if(StringUtils.isBlank(taxRate)){
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString(
                    "税率不能为空", "RedInfoImportPlugin_70", "imc-sim-formplugin", new Object[0]), errMap);
        }else{
            // A zero rate is rejected, per its message, because a special invoice cannot carry it;
            // the error is placed on the zzstsgl column.
            if(BigDecimal.ZERO.compareTo(new BigDecimal(taxRate))==0){
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("zzstsgl"), ResManager.loadKDString(
                        "0税率不允许开专票", "RedInfoImportPlugin_71", "imc-sim-formplugin", new Object[0]), errMap);
            }
            String goodsCode = (String)redInfoDetail.get("goodscode");
            // Cigarette lines, identified by the same code prefix as in checkRedInfo, may not use
            // the 1.5% rate.
            if(StringUtils.isNotBlank(goodsCode) && goodsCode.startsWith("1030402")
                    && TaxRate.ONE_POINT_FIVE_PERCENT.getNumValue().compareTo(new BigDecimal(taxRate))==0){
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("zzstsgl"), ResManager.loadKDString(
                        "卷烟发票不能开1.5%税率的发票", "RedInfoImportPlugin_72", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
        String taxpremark = (String)redInfoDetail.get("taxpremark");
        // Only a preferential flag of "1" requires a policy type, and only then is the policy
        // checked against the rate.
        if("1".equals(taxpremark)){
            String zzstsgl = (String)redInfoDetail.get("zzstsgl");
            if(StringUtils.isBlank(zzstsgl)){
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("zzstsgl"), ResManager.loadKDString(
                        "享受优惠政策时优惠政策内容不能为空", "RedInfoImportPlugin_73", "imc-sim-formplugin", new Object[0]), errMap);
            }else{
                if(!checkTaxRate(redInfoDetail, fieldMap, zzstsgl, errMap)){
                    flag = false;
                }
            }
        }
        return flag;
    }

    private boolean checkTaxRate(Map<String, Object> redInfoDetail, Map<String, FileField> fieldMap, String zzstsgl, Map<String, String> errMap) {
        Row row = (Row) redInfoDetail.get("row");
        boolean flag = true;
        String taxRate = (String) redInfoDetail.get("taxrate");
        if (StringUtils.isNotBlank(taxRate)) {
            String goodsCode = redInfoDetail.get("goodscode").toString();
            // A code unknown to TaxClassCodeCheckHelper passes here, since checkRedInfo has
            // already reported it.
            DynamicObject taxCodeObj = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            if (taxCodeObj != null) {
                // checkPrivilegeType returns null when the rate, policy type and the code's
                // special management value agree, otherwise an error message.
                String msg = TaxRateUtil.checkPrivilegeType(taxCodeObj.getString("vatspecialmanagement"), zzstsgl, taxRate);
                if (msg != null) {
                    FileField field = fieldMap.get("zzstsgl");
                    // A message that mentions the tax rate is placed on the taxrate column; any
                    // other goes on the zzstsgl column.
                    if(msg.contains("税率")) field = fieldMap.get("taxrate");
                    flag = false;
                    ExcelHelper.setErrorMessage(row, field, msg, errMap);
                }

            }
        }
        return flag;
    }

    private void checkIssueTime(Map<String, String> errMap, FileField field, Map<String, Object> redInfo, Date today) {
        String originalIssueTime = (String) redInfo.get("originalissuetime");
        if (StringUtils.isBlank(originalIssueTime)) {
            ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("原发票开票日期不能为空",
                    "RedInfoImportPlugin_75", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            // The date is compared with the moment the import began, so any time earlier that day
            // passes.
            if (DateUtils.stringToDate(originalIssueTime).compareTo(today) > 0) {
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("原发票开票日期不能超过当前日期",
                        "RedInfoImportPlugin_76", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
    }

    private void checkInvoiceNo(Map<String, String> errMap, FileField field, Map<String, Object> redInfo) {
        String invoiceNo = (String)redInfo.get("originalinvoiceno");
        if(StringUtils.isBlank(invoiceNo)) {
            ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("原发票号码不能为空",
                    "RedInfoImportPlugin_77", "imc-sim-formplugin", new Object[0]), errMap);
        }
        // The format check runs even after the blank message, so a blank number can produce both
        // messages.
        if (!RegexUtil.isInvoiceNo(invoiceNo)) {
            ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("原发票号码格式错误",
                    "RedInfoImportPlugin_78", "imc-sim-formplugin", new Object[0]), errMap);
        }
    }

    private void checkInvoiceCode(Map<String, String> errMap, FileField field, Map<String, Object> redInfo) {
        String invoiceCode = (String)redInfo.get("originalinvoicecode");
        if(StringUtils.isBlank(invoiceCode)) {
            ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("原发票代码不能为空",
                    "RedInfoImportPlugin_79", "imc-sim-formplugin", new Object[0]), errMap);
            // A blank code reports once and stops, so the format and type checks never see an
            // empty string.
            return;
        }
        if (!RegexUtil.isInvoiceCode(invoiceCode)) {
            ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("原发票代码格式错误",
                    "RedInfoImportPlugin_80", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            // For a 10-character code the eighth character must be '1' or '5'.
            char eight = invoiceCode.charAt(7);
            if (invoiceCode.length() == 10 && eight != '1' && eight != '5') {
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("请输入正确的增值税专用发票代码",
                        "RedInfoImportPlugin_81", "imc-sim-formplugin", new Object[0]), errMap);
            }
            // A 12-character code must end in "13".
            if (invoiceCode.length() == 12 && !"13".equals(invoiceCode.substring(10))) {
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("请输入正确的增值税电子专用发票代码",
                        "RedInfoImportPlugin_82", "imc-sim-formplugin", new Object[0]), errMap);
            }
            String invoiceType;
            // A 12-character code must belong to an electronic special invoice and any other valid
            // code to a paper special invoice; the expected type is compared with the converted
            // invoicetype of the row.
            if(invoiceCode.length() == 12) {
                invoiceType = InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            } else {
                invoiceType = InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            }
            if(!invoiceType.equals(redInfo.get("invoicetype"))){
                ExcelHelper.setErrorMessage((Row) redInfo.get("row"), field, ResManager.loadKDString("发票代码对应发票种类错误",
                        "RedInfoImportPlugin_83", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }
    }
}
