package kd.imc.sim.formplugin.bill.originalbill;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 机动车校验
     *
     * @param entry
     * @param fieldMap
     * @param errMap
     * @return
     */
    private boolean checkMotorVehicle(List<Map<String, Object>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        for (Map<String, Object> originalBill : entry) {
            Row invoiceRow = (Row) originalBill.get("row");
            if ("E14".equals(originalBill.get("specialtype")) && !("1".equals(originalBill.get("rowtype")))) {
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
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedType)) {
            fillInAlleDeduction(originalBill, extraBillList);
        } else {
            originalBill.put("deduction", "0");
        }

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
            originalBill.put("freights", extraBillList);

            //E09 旅客运输
        } else if (StringUtils.equals(specialType, "E09")) {
            originalBill.put("travelers", extraBillList);

            // E05不动产销售
        } else if (StringUtils.equals(specialType, "E05")) {
            boolean flag = (boolean) originalBill.get("flag");
            List<Map<String, Object>> coBuyerList = new ArrayList<>(extraBillList.size());
            List<Map<String, Object>> estateSaleList = new ArrayList<>(extraBillList.size());
            String cobuyerFlag = "0";
            for (int i = 0; i < extraBillList.size(); i++) {
                if (!(boolean) extraBillList.get(i).get("flag")) {
                    flag = false;
                }
                if ("是".equals(extraBillList.get(i).get("cobuyerflag") + "")) {
                    cobuyerFlag = "1";
                    Map<String, Object> coBuyerMap = new HashMap<>();
                    //购方信息全部为空时，该行不计入共同购买方
                    if (Handle.isEmpty(extraBillList.get(i).get("cobuyer")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardtype")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardno"))) {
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
                if (!Handle.isEmpty(extraBillList.get(i).get("estateid_E05")) || !Handle.isEmpty(extraBillList.get(i).get("simpleaddress_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("detailaddress_E05")) || !Handle.isEmpty(extraBillList.get(i).get("estatecode_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("onlinecontracteno")) || !Handle.isEmpty(extraBillList.get(i).get("landtaxno_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("approvedprice_E05")) || !Handle.isEmpty(extraBillList.get(i).get("actualturnover_E05"))
                        || !Handle.isEmpty(extraBillList.get(i).get("areaunit_E05"))) {
                    estateSaleMap.put("saleestatecode", extraBillList.get(i).get("estatecode_E05"));
                    estateSaleMap.put("onlinecontracteno", extraBillList.get(i).get("onlinecontracteno"));
                    String simpleAddress = extraBillList.get(i).get("simpleaddress_E05") + "";
                    Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                    estateSaleMap.put("saleprincename", adrressMap.get("province"));
                    estateSaleMap.put("salecityname", adrressMap.get("city"));
                    estateSaleMap.put("saledetailaddress", extraBillList.get(i).get("detailaddress_E05"));
                    estateSaleMap.put("salelandtaxno", extraBillList.get(i).get("landtaxno_E05"));
                    String crosscitysign = extraBillList.get(i).get("crosscitysign_E05") + "";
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

        Set<Map.Entry<String, Object>> entries = extraBill.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getKey().endsWith(specialType)) {
                originalBill.put(entry.getKey().replace('_' + specialType, ""), entry.getValue());
            }
        }
        originalBill.put("extra_row", extraBill.get("row"));
        String crossCitySign = (String) originalBill.get("crosscitysign");
        if (StringUtils.isNotBlank(crossCitySign)) {
            originalBill.put("crosscitysign", "是".equals(crossCitySign) ? "1" : "0");
        }

    }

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
                originalBill.put("operator", operatorNumberPkMap.get(operatorNumber));
            }
        }
    }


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

        if ("1".equals(originalItemMap.get("hsbz"))) {
            BigDecimal itemTaxAmount = new BigDecimal(originalItemMap.get("taxamount").toString());
            if (isLastLine) {
                discountTaxAmount = surplusAllDiscountAmount;
            } else {
                discountTaxAmount = itemTaxAmount.divide(totalTaxAmount, 20, BigDecimal.ROUND_HALF_UP).multiply(allDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            //最后一行承担剩余的折扣金额
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);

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
            discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
            discountTaxAmount = discountAmount.add(discountTax);
        }

        originalItemMap.forEach(newDiscountMap::put);
        clearDiscountRowData(newDiscountMap);
        newDiscountMap.put("tax", discountTax);
        newDiscountMap.put("amount", discountAmount);
        newDiscountMap.put("taxamount", discountTaxAmount);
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
        DynamicObject billItem = originBillItem.addNew();
        DynamicObjectUtil.map2DynamicObject(originalItemMap, billItem);
        if ("3".equals(originalItemMap.get("rowtype"))) {
            //折扣在excel中的枚举仍然使用3，入库前转换为2
            billItem.set("rowtype", "2");
        }
        billItem.set("seq", index + 1);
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
        boolean checkFlag = true;
        //校验该明细行，返回是否通过
        if (!checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit)) {
            checkFlag = false;
        }
        String goodsCode = (String) originalItemMap.get("goodscode");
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
        if (checkFlag) {

            //电子纸质发票不动产销售单价、数量必填
            String specialType = (String) originalItemMap.get("specialtype");
            Object isElePaper = originalItemMap.get("iselepaper");
            //全电发票或者专票/普票并且是电子纸质发票的需要获取全电专有字段
            boolean elePaper = InvoiceUtils.isAllEInvoice((String) originalItemMap.get("invoicetype")) || AllEleAuthHelper.isElePaper(isElePaper);
            if (elePaper && ("E06".equals(specialType) || "E05".equals(specialType))) {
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

    private void fillInDrawerInfo(DrawerStrategyDTO strategy, DynamicObject devDynamicObject, Map<String, Object> originalBill) {
        originalBill.put("drawer", getDrawer(strategy, devDynamicObject, originalBill, "drawer"));
        originalBill.put("payee", getDrawer(strategy, devDynamicObject, originalBill, "payee"));
        originalBill.put("reviewer", getDrawer(strategy, devDynamicObject, originalBill, "reviewer"));
    }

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
}
