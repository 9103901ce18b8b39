/*
 * Mutable request shared by invoice issuing and red-confirmation-bill application. It carries the
 * account, seller and buyer, the red reason, header totals, a reference to the original invoice,
 * and detail lines. The nested Item is also the parent of AllEleFullInvoiceResponseDTO.Item, so
 * any field added, renamed or removed here changes that class's lines too.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 数电开票（及红字确认单申请）请求：销方税号、账号、原蓝票、明细
 */
public class AllEleIssueRequestDTO {

    /**
     * The underscore gives accessors getRequest_path and setRequest_path, so renaming the field
     * renames its property.
     */
    private String request_path;
    private String account;
    private String salerTaxNo;
    private String salerName;
    private String buyerTaxNo;
    private String buyerName;
    /** 录入方身份：0 销方，1 购方 */
    private String enterIdentity;
    /**
     * Stored as an opaque string; nothing here checks it against a list of allowed reasons.
     */
    private String redReason;
    /**
     * The header totals are set separately from the lines; nothing here sums the items, so with
     * lines of amount 60 and 40, invoiceAmount stays whatever the caller set rather than becoming
     * 100.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;
    /**
     * The original code and number are plain strings, null until set, and nothing here requires
     * them to be filled together.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    /**
     * Starts as an empty list, so getItems is non-null on a fresh object; setItems stores the
     * given list by reference and may set it to null.
     */
    private List<Item> items = new ArrayList<>();

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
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

    /**
     * Returns the internal list, so lines can be appended without calling setItems.
     */
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * 开票明细（originalSeq 为对应蓝票明细的序号）
     */
    public static class Item {

        /**
         * Name, code, specification and unit are free strings with no length or format check here.
         */
        private String goodsName;
        private String goodsCode;
        private String specification;
        private String unit;
        /**
         * Quantity, unit price and amount are independent values; setting num 2 and unitPrice 50
         * does not make amount 100, so the caller keeps them consistent.
         */
        private BigDecimal num;
        private BigDecimal unitPrice;
        private BigDecimal amount;
        /**
         * The rate is stored as given; nothing here checks that tax equals amount times rate, or
         * whether the rate is a fraction or a percentage.
         */
        private BigDecimal taxRate;
        private BigDecimal tax;
        /**
         * Boxed Integer, so a line with no link to an original line keeps null rather than 0.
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
