/*
 * One detail line of the invoice layout data. Every value, including amount, quantity, price and
 * rate, is a String, so any formatting must be done before setting.
 */
package kd.ismc.dim.common.model;

/**
 * 发票版式文件明细
 */
public class InvoicePdfItem {

    /** 金额 */
    private String detailAmount;
    /** 商品编码 */
    private String goodsCode;
    /** 商品名称 */
    private String goodsName;
    /** 行性质 */
    private String isDiscount;
    /** 数量 */
    private String num;
    /** 规格型号 */
    private String specModel;
    /** 税额 */
    private String taxAmount;
    /** 税率 */
    private String taxRate;
    /** 单位 */
    private String unit;
    /** 单价 */
    private String unitPrice;
    /** 零税率标识 */
    private String zeroRateTag;
    /** 优惠政策标识 */
    private String taxpremark;
    /** 增值税特殊管理 */
    private String zzstsgl;

    /**
     * detailAmount and taxAmount are separate strings; nothing here checks that taxAmount matches
     * detailAmount and taxRate.
     */
    public void setDetailAmount(String detailAmount) {
        this.detailAmount = detailAmount;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * isDiscount is a free string; no allowed values are enforced here.
     */
    public void setIsDiscount(String isDiscount) {
        this.isDiscount = isDiscount;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Returned exactly as stored, with no parsing or formatting applied.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setZeroRateTag(String zeroRateTag) {
        this.zeroRateTag = zeroRateTag;
    }

    public void setTaxpremark(String taxpremark) {
        this.taxpremark = taxpremark;
    }

    public void setZzstsgl(String zzstsgl) {
        this.zzstsgl = zzstsgl;
    }
}
