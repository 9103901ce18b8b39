/*
 * Describes one invoice push task: a task type with its parameter, the invoice id, a batch number,
 * a target email address and, for sending compressed batches, invoice ids grouped by batch number.
 * The no-argument constructor leaves every field null, to be filled through setters.
 */
package kd.imc.bdm.common.dto;

import java.util.List;
import java.util.Map;

/**
 * 发票推送任务：1 查询文件地址，2 下载文件，3 压缩后发送邮件，4 单张直接发送
 */
public class InvoicePushTaskDTO {

    private String taskType;
    /** 任务参数，如要查询的文件类型（逗号分隔） */
    private String taskParam;
    private Object invoicePk;
    private String orderNo;
    private String email;
    /** 批次号 -> 发票id */
    private Map<String, List<Object>> orderNoInovicePkListMap;

    public InvoicePushTaskDTO() {
    }

    public InvoicePushTaskDTO(String taskType, String taskParam, Object invoicePk, String orderNo) {
        this.taskType = taskType;
        this.taskParam = taskParam;
        this.invoicePk = invoicePk;
        this.orderNo = orderNo;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(String taskParam) {
        this.taskParam = taskParam;
    }

    public Object getInvoicePk() {
        return invoicePk;
    }

    /**
     * Only this setter widens an Integer id, for example 42 becomes 42L, so that it equals Long
     * keys in maps. Other types pass through unchanged, and the four-argument constructor stores
     * invoicePk exactly as given.
     */
    public void setInvoicePk(Object invoicePk) {
        // 发票主键为长整型，报文解析出的较小主键为Integer
        this.invoicePk = invoicePk instanceof Integer ? Long.valueOf((Integer) invoicePk) : invoicePk;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Map<String, List<Object>> getOrderNoInovicePkListMap() {
        return orderNoInovicePkListMap;
    }

    public void setOrderNoInovicePkListMap(Map<String, List<Object>> orderNoInovicePkListMap) {
        this.orderNoInovicePkListMap = orderNoInovicePkListMap;
    }
}
