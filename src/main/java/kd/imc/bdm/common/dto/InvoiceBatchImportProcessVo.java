/*
 * Collects state while a batch invoicing file is imported: template name, issue type, operators by
 * key, bill numbers that failed to parse, the tax organisation, and a cache from invoice type to
 * base invoice type id. The operator map and the error set start empty and can be replaced through
 * setters. The base-type map is final, so it is filled through its getter and only ever read back
 * by getBaseInvoiceTypePk.
 */
package kd.imc.bdm.common.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量开票文件导入的过程数据：模板、开票类型、经办人、解析出错的单据编号，已查出的税务组织与基础发票类型
 */
public class InvoiceBatchImportProcessVo {

    private String templateName;
    private String issueType;
    private Map<String, DynamicObject> operatorMap = new HashMap<>();
    private HashSet<String> errorBillNoMap = new HashSet<>();
    private Long taxOrg;
    private final Map<String, Long> baseInvoiceTypeMap = new HashMap<>();

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public Map<String, DynamicObject> getOperatorMap() {
        return operatorMap;
    }

    public void setOperatorMap(Map<String, DynamicObject> operatorMap) {
        this.operatorMap = operatorMap;
    }

    public HashSet<String> getErrorBillNoMap() {
        return errorBillNoMap;
    }

    public void setErrorBillNoMap(HashSet<String> errorBillNoMap) {
        this.errorBillNoMap = errorBillNoMap;
    }

    public Long getTaxOrg() {
        return taxOrg;
    }

    public void setTaxOrg(Long taxOrg) {
        this.taxOrg = taxOrg;
    }

    public Map<String, Long> getBaseInvoiceTypeMap() {
        return baseInvoiceTypeMap;
    }

    /**
     * Looks the type up in the cache filled through getBaseInvoiceTypeMap. It returns null for a
     * type that was never put there, so callers must check before using the id.
     */
    public Long getBaseInvoiceTypePk(String invoiceType) {
        return baseInvoiceTypeMap.get(invoiceType);
    }
}
