/*
 * Carries the request that looks up a blue invoice before a digital red-letter confirmation. It
 * holds path and account, seller and buyer tax numbers, the entering party, the original invoice's
 * code, number, type and date, and a history-sync flag. Every value is a string except the flag,
 * which is false until set.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电红字确认前的蓝票查询请求（同时查得蓝票的用途状态）：录入方 keyLabel（1销方、2购方）
 */
public class AllEleRedApplyQueryRequestDTO {

    /**
     * As with the other requests in this package, the underscore getter gives the bean property
     * name request_path.
     */
    private String request_path;
    private String account;
    private String salerTaxNo;
    private String buyerTaxNo;
    /**
     * keyLabel is a string, so the party codes are passed as the text "1" or "2", not as numbers.
     */
    private String keyLabel;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String originalInvoiceType;
    /**
     * The original invoice date is plain text. No format is enforced here, so the caller must
     * supply the form the service expects.
     */
    private String originalInvoiceDate;
    private boolean historySync;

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

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getKeyLabel() {
        return keyLabel;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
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

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public boolean isHistorySync() {
        return historySync;
    }

    public void setHistorySync(boolean historySync) {
        this.historySync = historySync;
    }
}
