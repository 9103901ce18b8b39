/*
 * Mutable request that names an account, an invoice number, the request path and a list of file
 * types to fetch.
 */
package kd.imc.sim.common.dto.allele;

import java.util.List;

/**
 * 数电发票查询（版式文件下载）请求
 */
public class AllEleQueryInvoiceRequestDTO {

    /**
     * The underscore gives accessors getRequest_path and setRequest_path, which fixes the bean
     * property name.
     */
    private String request_path;
    private String account;
    private String invoiceNo;
    /** 要下载的文件类型：pdf、ofd、xml */
    private List<String> fileTypes;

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

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public List<String> getFileTypes() {
        return fileTypes;
    }

    /**
     * Stores the given list by reference; with no call it stays null, and no entry is checked
     * against the listed types.
     */
    public void setFileTypes(List<String> fileTypes) {
        this.fileTypes = fileTypes;
    }
}
