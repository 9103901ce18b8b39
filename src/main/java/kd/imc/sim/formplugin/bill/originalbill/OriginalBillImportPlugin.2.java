package kd.imc.sim.formplugin.bill.originalbill;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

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
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(RequestContext.get().getOrgId());
        if (null != invTitleSetting && invTitleSetting.getBoolean("iscomplete")) {
            bueryAddrMap = InvoiceTitleCacheHelper.getInvoiceTitleNMap();
        }
        //用于获取销售方地址、开户行、开票人、收款人等基础数据
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(list.get(0), bill);
        //设置创建人
        bill.set("creator", RequestContext.get().getUserId());
        SaleAddrAndPayeeDTO saleAddrAndPaye = OriginalBillPluginAddControl.getAddrAndPayee(null, bill);

        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(RequestContext.get().getOrgId());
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
        Map<String, List<Map<String, Object>>> extraMap = extraList.stream().collect(Collectors.groupingBy(k -> (String) k.get("billno"), LinkedHashMap::new, Collectors.toList()));
        String error = "";
        try {
            //匹配原始单据
            matchingOriginalBill(invoiceListMap, saleAddrAndPaye);
        } catch (MsgException e) {
            error = e.getErrorMsg();
        }
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
        CountDownLatch countdownlatch = new CountDownLatch(entries.size());
        AtomicLong successSize = new AtomicLong(0);
        int serialNo = 9999;
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        List<DynamicObject> originBillDynamicObjectList = Collections.synchronizedList(new ArrayList<>(invoiceListMap.size()));
        //确认主线程上下文
        RequestContext context = RequestContext.get();
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            entry.getValue().get(0).put("originbillseq", batchNumber + serialNo);
            serialNo--;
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
                    boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(originalBill.get("iselepaper"));
                    Row invoiceRow = (Row) originalBill.get("row");
                    boolean checkFlag = true;
                    QFilter qFilter = new QFilter("orgid", "=", RequestContext.get().getOrgId())
                            .and("billno", "=", entry.getKey());
                    //匹配出错，直接返回
                    if (StringUtils.isNotEmpty(finalError)) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), finalError, errMap);
                        return;
                    } else if (QueryServiceHelper.exists("sim_original_bill", qFilter.toArray())) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("当前组织下开票申请单编号在系统中已存在", "OriginalBillImportPlugin_134", "imc-sim-formplugin", new Object[]{}), errMap);
                        return;
                    }
                    //机动车导入相关业务校验
                    List<Map<String, Object>> extraBillList = extraMap.get(entry.getKey());
                    fillInAndCheckSpecialTypeData(originalBill, extraBillList);
                    if (!checkMotorVehicle(entry.getValue(), fieldMap, errMap)) {
                        checkFlag = false;
                    }
                    //填充表头公共信息
                    //填充并校验经办人
                    fillInOperator(operatorNumberPkMap, originalBill);
                    //填充销售方和购买方数据
                    fillInSaleAndBuyerData(originalBill, saleAddrAndPaye, finalBueryAddrMap);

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
                        errMap.putAll(billErrMap);
                        checkFlag = false;
                    }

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
                    DynamicObjectCollection originBillDynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
                    Set<String> taxRateSet = new HashSet<>(originBillDynamicObjectCollection.size());

                    try {
                        HashSet<Integer> tobaccoHashSet = new HashSet<>();
                        //检验并填充单据明细项数据
                        int allDiscountSize = 0;
                        BigDecimal allDiscountAmount = null;
                        HashSet<Integer> allDiscountSet = new HashSet<>();
                        String deduction = null;
                        List<Map<String, Object>> newItemList = new ArrayList<>();
                        for (int i = 0; i < itemList.size(); i++) {
                            Map<String, Object> originalItemMap = itemList.get(i);
                            String policylogo=(String)originalItemMap.get("policylogo");
                            if (StringUtils.isBlank(policylogo)){
                                originalItemMap.put("policylogo","0");
                            }
                            Row row = (Row) originalItemMap.get("row");
                            if (!(Boolean) originalItemMap.get("flag")) {
                                checkFlag = false;
                            }
                            String deductionItem = (String) originalItemMap.get("deduction");
                            if (!StringUtils.isEmpty(deductionItem)) {
                                deduction = deductionItem;
                            }
                            String rowType = (String) originalItemMap.get("rowtype");
                            if ("0".equals(rowType)) {
                                if (i != 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣需位于单据首行", "OriginalBillImportPlugin_135", "imc-sim-formplugin", new Object[]{}), errMap);
                                }
                                String allDiscountAmountStr = (String) originalItemMap.get("amount");
                                if (StringUtils.isEmpty(allDiscountAmountStr)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为空", "OriginalBillImportPlugin_136", "imc-sim-formplugin", new Object[]{}), errMap);
                                } else {
                                    allDiscountAmount = new BigDecimal(allDiscountAmountStr);
                                }
                                if (StringUtils.isNotEmpty(allDiscountAmountStr) && MathUtils.isZero(new BigDecimal(allDiscountAmountStr))) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，折扣金额不能为0", "OriginalBillImportPlugin_137", "imc-sim-formplugin", new Object[]{}), errMap);
                                }
                                allDiscountSize++;
                                allDiscountSet.add(1);
                            } else {
                                boolean normalRowTypeCheckFlag = normalRowType(fieldMap, errMap, isSplit, isHint, isTobaccoEnterprise, tobaccoHashSet, originalItemMap, row, isAllEle);
                                if (!normalRowTypeCheckFlag) {
                                    checkFlag = false;
                                }

                                newItemList.add(originalItemMap);
                                if (allDiscountAmount != null && "2".equals(rowType)) {
                                    totalAmountAllDiscount = totalAmountAllDiscount.add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTaxAmountAllDiscount = totalTaxAmountAllDiscount.add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                }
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
                            if (!StringUtils.isEmpty(deduction)) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"), ResManager.loadKDString("整单折扣，不允许有扣除额", "OriginalBillImportPlugin_140", "imc-sim-formplugin", new Object[]{}), errMap);
                            }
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
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("不能全部为整单折扣行", "OriginalBillImportPlugin_142", "imc-sim-formplugin", new Object[]{}), errMap);
                        }
                        //整单折扣只能有一行
                        if (allDiscountSize > 1) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), ResManager.loadKDString("整单折扣行只能有一行", "OriginalBillImportPlugin_143", "imc-sim-formplugin", new Object[]{}), errMap);
                        }

                        //如果是整单折扣的话，检查折扣金额的正负
                        if (allDiscountAmount != null) {
                            //折扣金额不为负数的话，将它转为负数
                            if (!MathUtils.bigDecimalIsNegativeValue(allDiscountAmount)) {
                                allDiscountAmount = allDiscountAmount.negate();
                            }
                        }

                        // 剩余待分摊的整单折扣金额
                        BigDecimal surplusAllDiscountAmount = allDiscountAmount;

                        // 单据明细的总额、税率、税额都检查过了，现在保存单据明细
                        for (int i = 0; i < newItemList.size(); i++) {
                            Map<String, Object> originalItemMap = newItemList.get(i);
                            saveOriginBillItem(originalBill, originBillDynamicObjectCollection, originalItemMap, i);
                            // 从item中取出税率
                            String itemTaxRate = (String) originalItemMap.get("taxrate");
                            if (StringUtils.isNotBlank(itemTaxRate)){
                                taxRateSet.add(itemTaxRate);
                            }
                            if (allDiscountAmount != null && !"1".equals(originalItemMap.get("rowtype"))
                                    && !"3".equals(newItemList.get(i).get("rowtype"))) {
                                if (surplusAllDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(surplusAllDiscountAmount)) {
                                    surplusAllDiscountAmount = surplusAllDiscountAmount.negate();
                                }
                                // 按整单折扣为当前行分摊生成折扣行，插在当前行之后
                                Map<String, Object> newDiscountMap = addZKLineByAllDiscount(allDiscountAmount, totalAmountAllDiscount,
                                        totalTaxAmountAllDiscount, originalItemMap, itemTaxRate,
                                        i == newItemList.size() - 1, surplusAllDiscountAmount);
                                surplusAllDiscountAmount = (BigDecimal) newDiscountMap.get("surplusAllDiscountAmount");
                                newItemList.add(++i, newDiscountMap);
                                saveOriginBillItem(originalBill, originBillDynamicObjectCollection, newDiscountMap, i);
                                totalTaxAmount = totalTaxAmount.add(new BigDecimal(newDiscountMap.get("taxamount").toString()));
                                totalAmount = totalAmount.add(new BigDecimal(newDiscountMap.get("amount").toString()));
                                totalTax = totalTax.add(new BigDecimal(newDiscountMap.get("tax").toString()));
                            }
                        }
                        if (!InvoiceUtils.isAllEInvoice(originalBill.get("invoicetype").toString())) {
                            if (tobaccoHashSet.size() == 2) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("goodscode"), ResManager.loadKDString("开具卷烟发票：明细只能有卷烟明细。", "OriginalBillImportPlugin_144", "imc-sim-formplugin", new Object[]{}), errMap);
                            }
                        }
                        String specialType = originBillDynamicObject.getString("specialtype");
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
                            checkFlag = false;
                        }

                        if (totalAmount.compareTo(BigDecimal.ZERO) > 0 && !checkOrigianlBillCustPhoneAndEmail(errMap, originalBill, fieldMap, checkPhone)) {
                            checkFlag = false;
                        }
                    } catch (Exception e) {
                        LOGGER.error("明细校验出错" + e.getMessage(), e);
                        checkFlag = false;
                    }
                    if (checkFlag) {
                        // 多线程下累加成功条数
                        successSize.getAndAdd(entry.getValue().size());
                        // 明细只有一个税率时设置单据税率
                        originBillDynamicObject.set("billtaxrate", taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
                        //设置业务流程和单据状态
                        originBillDynamicObject.set("billstatus", originalBillStatus);
                        originBillDynamicObject.set("comprehensivestatus", comprehensiveStatus);
                        // 设置税局组织
                        originBillDynamicObject.set("taxorg", taxOrgId);
                        // 设置合计信息
                        writeBillMainData(originBillDynamicObject, totalAmount, totalTax, totalTaxAmount);
                        //明细行数
                        originBillDynamicObject.set("itemcount", originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item").size());
                        originBillDynamicObjectList.add(originBillDynamicObject);
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("单据编号%s校验出错", entry.getKey()), e);
                    Row invoiceRow = (Row) entry.getValue().get(0).get("row");
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), e.getMessage(), errMap);
                } finally {
                    countdownlatch.countDown();
                }
            });
        }
        try {
            countdownlatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            throw new KDBizException(e.toString());
        }
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize.intValue());
        returnMap.put("objs", originBillDynamicObjectList);
        return returnMap;
    }
}
