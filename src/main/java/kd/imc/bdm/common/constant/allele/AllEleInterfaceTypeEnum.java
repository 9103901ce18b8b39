/*
 * Request paths of the fully digital invoice platform interfaces, covering invoice queries and
 * status updates, red-flush pre-checks, credit quota, red confirmation bills and vehicle
 * information. Each path starts with /alle/, and getRequestPath returns it unchanged.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 数电（全电）平台接口：各接口的请求路径(request_path)
 */
public enum AllEleInterfaceTypeEnum {

    /** 分页查询发票主体信息 */
    PAGE_QUERY_INVOICE_BODY("/alle/invoice/pageQueryInvoiceBody"),

    /** 分页查询发票全量信息（含明细） */
    PAGE_QUERY_FULL_INVOICE_BODY("/alle/invoice/pageQueryFullInvoiceBody"),

    /** 更新发票状态 */
    UPDATE_INVOICE_STATUS("/alle/invoice/updateInvoiceStatus"),

    /** 红冲前查询蓝票的可红冲信息 */
    QUERY_INVOICE_RED_PRE("/alle/red/queryInvoiceRedPre"),

    /** 查询授信额度 */
    QUERY_CREDIT_QUOTA("/alle/quota/queryCreditQuota"),

    /** 红字确认单申请 */
    RED_CONFIRM_BILL_APPLY("/alle/redconfirm/apply"),

    /** 红字确认单查询 */
    RED_CONFIRM_BILL_QUERY("/alle/redconfirm/query"),

    /** 红字确认单明细查询 */
    RED_CONFIRM_BILL_DETAIL_QUERY("/alle/redconfirm/queryDetail"),

    /** 红字确认单确认（同意或拒绝） */
    RED_CONFIRM_BILL_CONFIRM("/alle/redconfirm/confirm"),

    /** 红字确认单撤销 */
    RED_CONFIRM_BILL_REVOKE("/alle/redconfirm/revoke"),

    /** 数电纸票机动车信息查询 */
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("/alle/vehicle/queryMotorVehicleInfo");

    /**
     * A relative path with a leading slash and no host.
     */
    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
