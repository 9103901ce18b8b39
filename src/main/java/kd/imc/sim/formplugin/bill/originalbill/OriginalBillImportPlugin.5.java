package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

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
            originalTaxtionStyle = TaxedTypeEnum.normal.getValue();
        }
        if (TaxedTypeEnum.normal.getValue().equals(originalTaxtionStyle)) {
            return;
        }
        long count = itemList.stream().filter(o -> "2".equals(o.get("rowtype")) || "3".equals(o.get("rowtype"))).count();
        if (count > 1) {
            ExcelHelper.setErrorMessage((Row) list.getValue().get(0).get("row"), fieldMap.get("deduction"), ResManager.loadKDString("差额征税最多只允许一行商品行",
                    "OriginalBillImportPlugin_166", "imc-sim-formplugin"), errMap);
            return;
        }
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
        if (amt.compareTo(BigDecimal.ZERO) > 0 && deduction.compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage((Row) itemMap.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("正数单据，扣除额需要大于0", "OriginalBillImportPlugin_169", "imc-sim-formplugin"), errMap);
        } else if (amt.compareTo(BigDecimal.ZERO) < 0 && deduction.compareTo(BigDecimal.ZERO) != 0) {
            ExcelHelper.setErrorMessage((Row) itemMap.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("负数单据，不允许有扣除额", "OriginalBillImportPlugin_170", "imc-sim-formplugin"), errMap);
        }
        if (amt.abs().compareTo(deduction.abs()) < 0) {
            ExcelHelper.setErrorMessage((Row) itemMap.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("扣除额不能大于明细金额", "OriginalBillImportPlugin_171", "imc-sim-formplugin"), errMap);
        }
    }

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
            if (unitprice.replace("-", "").length() > maxPriceAllLen) {
                success = false;
                ExcelHelper.setErrorMessage(row, colIndexMap.get("unitprice"), String.format(ResManager.loadKDString("单价最多%s位数(包含小数点)",
                        "OriginalBillImportPlugin_172", "imc-sim-formplugin"), maxPriceAllLen), errorInfo);
            } else {
                try {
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
        if (StringUtils.isBlank(taxrate)) {
            success = false;
        } else {
            if (StringUtils.isNotBlank(amount)) {
                if (StringUtils.isBlank(tax)) {
                    tax = calcTax(taxrate, hsbz, amount, deduction).toPlainString();
                    itemInfo.put("tax", tax);
                } else {
                    // 税率*金额=税额，取误差0.06
                    BigDecimal calcTax = calcTax(taxrate, "0", "0".equals(hsbz) ? amount : new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(), deduction);
                    BigDecimal wc = calcTax.subtract(new BigDecimal(tax)).abs();
                    if (wc.compareTo(InvoiceConstant.DIFFF_06) > 0) {
                        success = false;
                        ExcelHelper.setErrorMessage(row, colIndexMap.get("amount"), ResManager.loadKDString("金额乘以税率与税额的误差超过限制0.06",
                                "OriginalBillImportPlugin_176", "imc-sim-formplugin"), errorInfo);
                    }
                }
            }
        }
        itemInfo.put("oriunitprice", unitprice);
        if (success && StringUtils.isNotBlank(amount)) {
            if (StringUtils.isNotBlank(unitprice) && StringUtils.isNotBlank(num)) {
                // 价格×数量 = 金额  判断误差0.01
                BigDecimal calcAmount = new BigDecimal(unitprice).multiply(new BigDecimal(num)).setScale(2, BigDecimal.ROUND_HALF_UP);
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
                    unitprice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), allElectronic).toPlainString();
                } catch (KDBizException kd) {
                    success = false;
                    ExcelHelper.setErrorMessage(row, colIndexMap.get("unitprice"), kd.getMessage(), errorInfo);
                }
                // 根据合计金额、税率与合计税额的计算公式填充价格字段
                fillInPrice(amount, tax, hsbz, num, unitprice, itemInfo, allElectronic);
                itemInfo.put("oriunitprice", "0".equals(hsbz) ? itemInfo.get("unitprice") : itemInfo.get("taxunitprice"));
            } else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                // 既没有单价，也没有数量，则直接根据金额和税额填充价税合计与金额
                String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                itemInfo.put("taxamount", taxAmount);
                itemInfo.put("amount", amount);
            }
        }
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
                if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                    succes = false;
                    ExcelHelper.setErrorMessage(row, coIndexMapType.get("taxrate"), ResManager.loadKDString("0税率不允许开专票",
                            "OriginalBillImportPlugin_180", "imc-sim-formplugin"), errorInfo);
                }
                // 税率为0时
                if ("0".equals(taxpremark)) {
                    // 税率为0且不享受优惠时，优惠内容设为普通零税率
                    zzstsgl = "普通零税率";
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
                itemMap.put("policycontants", "");
            }
        }
        return succes;
    }

}
