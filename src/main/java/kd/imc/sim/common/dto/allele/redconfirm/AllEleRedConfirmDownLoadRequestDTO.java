/*
 * Mutable filter request for downloading red confirmation bills. It has the account, identity,
 * organization, date range, the other side's name and tax number, the original invoice, the bill
 * number, an update flag and paging. Every field is either a string or a boxed type, so any of
 * them can be left null when a criterion is not wanted.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单下载（查询）请求
 */
public class AllEleRedConfirmDownLoadRequestDTO {

    /**
     * The underscore gives accessors getRequest_path and setRequest_path, which fixes the bean
     * property name.
     */
    private String request_path;
    private String account;
    /**
     * Identity is a free string; no set of allowed values is enforced here.
     */
    private String identity;
    /**
     * Boxed Long, so an absent organization stays null instead of 0.
     */
    private Long orgId;
    /**
     * Start and end dates are plain strings; their format and order are not checked here.
     */
    private String startDate;
    private String endDate;
    /**
     * Name and tax number of the other side are independent filters, and either may be set without
     * the other.
     */
    private String otherSideName;
    private String otherSideTaxNo;
    /**
     * The original invoice code and number are separate strings, with no rule that both must be
     * set.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String redConfirmBillNo;
    /**
     * Boxed Boolean, so it holds three states, null, true or false, and a caller reading it must
     * handle null before unboxing.
     */
    private Boolean updateHead;
    /**
     * Page and page size are not range-checked here; zero, negative or null values pass through
     * unchanged.
     */
    private Integer page;
    private Integer pageSize;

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

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getOtherSideName() {
        return otherSideName;
    }

    public void setOtherSideName(String otherSideName) {
        this.otherSideName = otherSideName;
    }

    public String getOtherSideTaxNo() {
        return otherSideTaxNo;
    }

    public void setOtherSideTaxNo(String otherSideTaxNo) {
        this.otherSideTaxNo = otherSideTaxNo;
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

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public Boolean getUpdateHead() {
        return updateHead;
    }

    public void setUpdateHead(Boolean updateHead) {
        this.updateHead = updateHead;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
