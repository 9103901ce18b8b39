/*
 * Lists the parameter-config items the invoicing code reads, each binding a config type, a config
 * key inside that type and a string default. Several items share the type sim_original_bill and
 * differ only by key. The enum only carries these constants and their getters; reading the stored
 * value is done elsewhere.
 */
package kd.imc.bdm.common.enums;

/**
 * 开票参数配置(bdm_param_config)的配置项：配置类型、配置项及未配置时的默认值
 */
public enum CacheKeyEnum {

    /** 异步开票每次查询的发票数 */
    ASYNC_ISSUE_INVOICE_QUERY_COUNT("async_issue_invoice", "query_count", "500"),

    /** 引出Excel时直接下载的最大行数，超过则走下载中心 */
    BDM_DOWNLOAD_LIMIT_EXCEL_NUM("bdm_download", "limit_excel_num", "5000"),

    /** 自动处理任务的扩展实现类（该配置类型下的每个配置值为一个类名） */
    BDM_AUTO_TASK_CLASS("bdm_auto_task_class", "bdm_auto_task_class", null),

    /** 开票申请单导入时需替换掉的特殊字符 */
    SIM_REPLACE_SPCIAL_CHARACTERS("sim_original_bill", "replace_special_characters", null),

    /** 关联发票时使用简单过滤（1是） */
    SIM_RELATE_INV_SIMPLE_FILTER("sim_original_bill", "relate_inv_simple_filter", "0"),

    /** 关联发票时强制校验明细金额（1否） */
    FORCE_CHECK_ITEM_AMOUNT("sim_original_bill", "force_check_item_amount", "0"),

    /** 红票的来源系统取购方下载的红字信息表的来源系统（1是） */
    INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO("sim_vatinvoice", "systemsource_from_buyer_red_info", "0"),

    /** 星空同步发票（1是） */
    SIM_STARRY_SKY("sim_aws_sync", "starry_sky", "0"),

    /** 数电附列资料仅按购方名称匹配抬头（配置值为该配置项时启用） */
    ELE_SCHEDULE_USE_UNLY_NAME("bdm_ele_schedule", "use_only_name", null);

    private final String configType;
    private final String configKey;
    /**
     * Fallback text for when the item is not set. Three constants leave it null, so those items
     * have no fallback at all.
     */
    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
