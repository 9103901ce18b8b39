package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * Import plugin for original bills: converts the imported rows, splits off discount rows,
 * fills in buyer and seller fields and offers the template download.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    protected void downloadTemplate() {
        downloadTemplate("excel_templates", "开票申请单导入模板.xlsx","originalBill.json");
    }

    private void fillInData(List<Map<String, Object>> list) {
        for (int i = 0; i < list.size(); i++) {
            Map<String,Object> map = list.get(i);
            String billNo = (String) map.get("billno");
            if (StringUtils.isBlank(billNo)) {
                map.put("billno", "billno" + i);
            }

            convertExcelDataToDbData(map);

            writeDefaultData(map);

            String rowType = (String) map.get("rowtype");
            String discountAmountStr;
            if ("1".equals(rowType)) {
                discountAmountStr = (String) map.get("amount");
                if (StringUtils.isNotBlank(discountAmountStr) && BigDecimalUtil.isNumber(discountAmountStr)) {
                    BigDecimal discountAmount = new BigDecimal(discountAmountStr).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if (!MathUtils.bigDecimalIsNegativeValue(discountAmount)) {
                        discountAmount = discountAmount.negate();
                    }

                    map.put("amount", discountAmount.toPlainString());
                }

                if ("2".equals(list.get(i - 1).get("rowtype"))) {
                    list.get(i - 1).put("rowtype", "3");
                }

                clearDiscountRowData(map);
            } else if ("0".equals(rowType)) {
                discountAmountStr = (String) map.get("discountamount");
                if (StringUtils.isNotBlank(discountAmountStr) && BigDecimalUtil.isNumber(discountAmountStr)) {
                    map.put("amount", BigDecimalUtil.transToPoint(discountAmountStr));
                } else {
                    map.put("amount", "");
                }

                clearDiscountRowData(map);
            }

            map.put("rowtype", rowType);

            // a row with a discount amount gets a separate discount row inserted right after it
            discountAmountStr = (String) map.get("discountamount");
            if (StringUtils.isNotBlank(discountAmountStr)) {
                map.put("discountamount", "");
                map.put("rowtype", "3");
                Map<String, Object> discountMap = new HashMap(map.size());
                map.forEach((k, v) -> {
                    discountMap.put(k, v);
                });
                clearDiscountRowData(discountMap);
                discountMap.put("tax", "");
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

        map.put("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String) map.get("specialtype")));

        if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
            map.put("taxationstyle", "0");
        } else {
            String taxedType = (String) map.getOrDefault("taxationstyle", "0");
            taxedType = (String) InvoiceConstant.TAXEDTYPE_MAP.get(taxedType);
            map.put("taxationstyle", StringUtils.isNotBlank(taxedType) ? taxedType : "0");
        }
    }
}
