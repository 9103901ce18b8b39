/*
 * Holds one paged full-query request: the request path, the account, a history-sync flag that
 * defaults to false, and the search options carrying dates, type and paging.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电发票全量查询（分页）请求
 */
public class AllEleQueryFullInvoicesDTO {

    /**
     * The getter keeps the underscore, so the JavaBeans property name is request_path rather than
     * requestPath.
     */
    private String request_path;
    private String account;
    private boolean historySync;
    private AllEleSearchOptDTO searchOpt;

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

    public boolean isHistorySync() {
        return historySync;
    }

    public void setHistorySync(boolean historySync) {
        this.historySync = historySync;
    }

    public AllEleSearchOptDTO getSearchOpt() {
        return searchOpt;
    }

    public void setSearchOpt(AllEleSearchOptDTO searchOpt) {
        this.searchOpt = searchOpt;
    }
}
