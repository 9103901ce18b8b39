/*
 * Holds one negative-bill line during blue-invoice matching: goods, specification, unit, tax rate,
 * quantity, prices, amount and tax mapped from the record through BeanFieldAnnotation, plus
 * working state. Amount, tax, goods name, match status and extension values have setters so they
 * can change during matching, while the other mapped values are read-only here. Matched
 * blue-invoice lines gather in invoiceList, which callers fill through its getter.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ismc.dim.common.constant.BeanFieldAnnotation;

/**
 * 负数单据明细（金额、税额为负）及其匹配到的蓝票明细
 */
public class MinusBillItemDTO {

    /**
     * The line id is mapped from id and has no setter, so it stays as loaded and can be used to
     * key this line.
     */
    @BeanFieldAnnotation(dynamicFiled = "id")
    private Long matchOrMergeItemId;
    @BeanFieldAnnotation(dynamicFiled = "goodsname")
    private String goodsname;
    @BeanFieldAnnotation(dynamicFiled = "goodscode")
    private String goodscode;
    @BeanFieldAnnotation(dynamicFiled = "spbm")
    private String spbm;
    @BeanFieldAnnotation(dynamicFiled = "specification")
    private String specification;
    @BeanFieldAnnotation(dynamicFiled = "unit")
    private String unit;
    /**
     * The tax rate is a String, so two rates compare as text unless they are parsed first.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;
    /**
     * Quantity and both unit prices are mapped with scale 8; amount and tax give no scale.
     */
    @BeanFieldAnnotation(dynamicFiled = "num", scale = 8)
    private BigDecimal num;
    @BeanFieldAnnotation(dynamicFiled = "unitprice", scale = 8)
    private BigDecimal unitprice;
    @BeanFieldAnnotation(dynamicFiled = "taxunitprice", scale = 8)
    private BigDecimal taxUnitPrice;
    @BeanFieldAnnotation(dynamicFiled = "amount")
    private BigDecimal amount;
    @BeanFieldAnnotation(dynamicFiled = "tax")
    private BigDecimal tax;
    /**
     * Starts null and is not limited to any set of values by this class.
     */
    private String matchStatus;
    /** 匹配配置的明细字段在明细上的值 */
    private JSONObject itemExtJson;
    /**
     * Final and created empty, so it is never null and each matched blue line is added through
     * getInvoiceList.
     */
    private final List<MatchInvoiceDTO> invoiceList = new ArrayList<>();

    public Long getMatchOrMergeItemId() {
        return matchOrMergeItemId;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public String getSpbm() {
        return spbm;
    }

    public String getSpecification() {
        return specification;
    }

    public String getUnit() {
        return unit;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public BigDecimal getNum() {
        return num;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public BigDecimal getTaxUnitPrice() {
        return taxUnitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * The amount and tax setters accept any value and sign; nothing here keeps amount, tax,
     * quantity and prices consistent with each other.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    public JSONObject getItemExtJson() {
        return itemExtJson;
    }

    public void setItemExtJson(JSONObject itemExtJson) {
        this.itemExtJson = itemExtJson;
    }

    public List<MatchInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }
}
