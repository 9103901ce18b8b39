/*
 * Holds one red confirmation bill from a download. The header gives the uuid, number, status,
 * entry identity, seller and buyer, the original invoice with its date, the red reason, amount,
 * tax and entry date. Detail lines use the nested Item type. That Item is its own class with the
 * same fields as AllEleIssueRequestDTO.Item; it does not inherit from it, so a change to one line
 * type does not carry over to the other.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 数电红字确认单查询结果（一张确认单，明细在 items）
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    /**
     * The uuid and the bill number are separate identifiers; neither is derived from the other
     * here.
     */
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    /**
     * Status is stored as received with no allowed values enforced; it is a string, like the
     * status in the upload response.
     */
    private String redConfirmBillStatus;
    /**
     * A string with no allowed values enforced here, matching the type of the same field in the
     * issue request.
     */
    private String enterIdentity;
    /**
     * The seller and buyer names and tax numbers are independent strings; nothing checks a name
     * against its tax number.
     */
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    private String buyerName;
    /**
     * The original invoice code, number and date are plain strings; the date is not parsed or
     * format-checked.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String originalInvoiceDate;
    /**
     * Stored as an opaque string with no check against allowed reasons.
     */
    private String redReason;
    /**
     * The header amount and tax are independent of the lines; nothing sums items here, so lines of
     * 30 and 20 do not set amount to 50.
     */
    private BigDecimal amount;
    private BigDecimal tax;
    /**
     * The entry date stays a string; no parsing is done here.
     */
    private String enterDate;
    /**
     * Starts as an empty list, so getItems is non-null on a fresh object, though setItems can
     * replace it with null.
     */
    private List<Item> items = new ArrayList<>();

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public String getEnterDate() {
        return enterDate;
    }

    public void setEnterDate(String enterDate) {
        this.enterDate = enterDate;
    }

    /**
     * Returns the internal list itself, so lines can be appended without calling setItems.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Stores the given list by reference rather than copying it.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * 确认单明细（originalSeq 为蓝票明细序号）
     */
    public static class Item {

        /**
         * Name, code, specification and unit are free strings with no format or length check here.
         */
        private String goodsName;
        private String goodsCode;
        private String specification;
        private String unit;
        /**
         * Quantity, unit price and amount are independent; num 3 with unitPrice 10 does not set
         * amount to 30, so the caller keeps them consistent.
         */
        private BigDecimal num;
        private BigDecimal unitPrice;
        private BigDecimal amount;
        /**
         * The rate is stored as given; no check ties tax to amount times rate, and no scale or
         * rounding is applied.
         */
        private BigDecimal taxRate;
        private BigDecimal tax;
        /**
         * Boxed Integer, so a line with no original-line link keeps null rather than 0.
         */
        private Integer originalSeq;

        public String getGoodsName() {
            return goodsName;
        }

        public void setGoodsName(String goodsName) {
            this.goodsName = goodsName;
        }

        public String getGoodsCode() {
            return goodsCode;
        }

        public void setGoodsCode(String goodsCode) {
            this.goodsCode = goodsCode;
        }

        public String getSpecification() {
            return specification;
        }

        public void setSpecification(String specification) {
            this.specification = specification;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public BigDecimal getNum() {
            return num;
        }

        public void setNum(BigDecimal num) {
            this.num = num;
        }

        public BigDecimal getUnitPrice() {
            return unitPrice;
        }

        public void setUnitPrice(BigDecimal unitPrice) {
            this.unitPrice = unitPrice;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getTaxRate() {
            return taxRate;
        }

        public void setTaxRate(BigDecimal taxRate) {
            this.taxRate = taxRate;
        }

        public BigDecimal getTax() {
            return tax;
        }

        public void setTax(BigDecimal tax) {
            this.tax = tax;
        }

        public Integer getOriginalSeq() {
            return originalSeq;
        }

        public void setOriginalSeq(Integer originalSeq) {
            this.originalSeq = originalSeq;
        }
    }
}
