/*
 * Permission items. Each constant ties a permission id string to a Chinese name that is localized
 * by resource key, and toString returns that localized name.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票云的权限项：权限项id与名称
 */
public enum ImcPermItemEnum {

    /** 引入 */
    BDM_TITLE_IMPORT("bdm_title_import", "引入", "ImcPermItemEnum_0"),

    /** 下载 */
    BTN_DOWNLOAD("btn_download", "下载", "ImcPermItemEnum_1"),

    /** 重新交付 */
    BTN_RE_SEND("btn_re_send", "重新交付", "ImcPermItemEnum_2"),

    /** 报关单采集 */
    IMC_BGD_COLLECT("imc_bgd_collect", "报关单采集", "ImcPermItemEnum_3"),

    /** 撤回 */
    IMC_BILL_WITHDRAW("imc_bill_withdraw", "撤回", "ImcPermItemEnum_4"),

    /** 关闭单据 */
    IMC_CLOSEBILLS("imc_closebills", "关闭单据", "ImcPermItemEnum_5"),

    /** 复制开票 */
    IMC_COPY_ISSUE("imc_copy_issue", "复制开票", "ImcPermItemEnum_6"),

    /** 空白作废 */
    IMC_EMPTY_INVALID("imc_empty_invalid", "空白作废", "ImcPermItemEnum_7"),

    /** 导入 */
    IMC_IMPORT("imc_import", "导入", "ImcPermItemEnum_8"),

    /** 下推查询 */
    IMC_NEXT_QUERY("imc_next_query", "下推查询", "ImcPermItemEnum_9"),

    /** 重开 */
    IMC_REOPEN("imc_reopen", "重开", "ImcPermItemEnum_10"),

    /** 作废重开 */
    IMC_RE_ISSUE("imc_re_issue", "作废重开", "ImcPermItemEnum_11"),

    /** 关联发票 */
    IMC_SIM_ADDRELATEINVOICE("imc_sim_addrelateinvoice", "关联发票", "ImcPermItemEnum_12"),

    /** 部分开票 */
    IMC_SIM_BILL_PRATIQUES_PART("imc_sim_bill_pratiques_part", "部分开票", "ImcPermItemEnum_13"),

    /** 单据处理 */
    IMC_SIM_BILL_PROCESS("imc_sim_bill_process", "单据处理", "ImcPermItemEnum_14"),

    /** 取消关联发票 */
    IMC_SIM_CANCELRELATEINVOICE("imc_sim_cancelrelateinvoice", "取消关联发票", "ImcPermItemEnum_15"),

    /** 发票作废 */
    IMC_SIM_CANCEL_INVOICE("imc_sim_cancel_invoice", "发票作废", "ImcPermItemEnum_16"),

    /** 开票 */
    IMC_SIM_INVOICE("imc_sim_invoice", "开票", "ImcPermItemEnum_17"),

    /** 发起开票 */
    IMC_SIM_OPEN_INVOICE("imc_sim_open_invoice", "发起开票", "ImcPermItemEnum_18"),

    /** 查询发票 */
    IMC_SIM_QUERYINVOICES("imc_sim_queryinvoices", "查询发票", "ImcPermItemEnum_19"),

    /** 修改组织 */
    IMC_SIM_RED_INFO_EDIT_ORG("imc_sim_red_info_edit_org", "修改组织", "ImcPermItemEnum_20"),

    /** 回退 */
    IMC_SIM_ROLLBACK_1("imc_sim_rollback_1", "回退", "ImcPermItemEnum_21"),

    /** 预览开票 */
    IMC_SIM_SHOW_INVOICE("imc_sim_show_invoice", "预览开票", "ImcPermItemEnum_22"),

    /** 发票打印 */
    INVOICE_PRINT("invoice_print", "发票打印", "ImcPermItemEnum_23"),

    /** 发票同步 */
    INVOICE_SYNC("invoice_sync", "发票同步", "ImcPermItemEnum_24"),

    /** 作废 */
    INV_ABOLISH("inv_abolish", "作废", "ImcPermItemEnum_25"),

    /** 明细引入 */
    ITEMS_IMPORT("items_import", "明细引入", "ImcPermItemEnum_26"),

    /** 删除 */
    ITEM_DELETE("item_delete", "删除", "ImcPermItemEnum_27"),

    /** 下载 */
    ITEM_DOWNLOAD("item_download", "下载", "ImcPermItemEnum_28"),

    /** 修改 */
    ITEM_EDIT("item_edit", "修改", "ImcPermItemEnum_29"),

    /** 新增 */
    ITEM_NEW("item_new", "新增", "ImcPermItemEnum_30"),

    /** 保存 */
    ITEM_SAVE("item_save", "保存", "ImcPermItemEnum_31"),

    /** 提交 */
    ITEM_SUBMIT("item_submit", "提交", "ImcPermItemEnum_32"),

    /** 查看 */
    ITEM_VIEW("item_view", "查看", "ImcPermItemEnum_33"),

    /** 批量导入 */
    SIM_BATCH_IMPORT("sim_batch_import", "批量导入", "ImcPermItemEnum_34"),

    /** 引出 */
    SIM_BDM_DERIVE("sim_bdm_derive", "引出", "ImcPermItemEnum_35"),

    /** 红冲 */
    SIM_RED("sim_red", "红冲", "ImcPermItemEnum_36"),

    /** 红冲重开 */
    SIM_RED_REOPEN("sim_red_reopen", "红冲重开", "ImcPermItemEnum_37"),

    /** 取消确认 */
    SUMMARY_CANCEL("summary_cancel", "取消确认", "ImcPermItemEnum_38"),

    /** 汇总确认 */
    SUMMARY_CONFIRM("summary_confirm", "汇总确认", "ImcPermItemEnum_39"),

    /** 汇总查询 */
    SUMMARY_QUERY("summary_query", "汇总查询", "ImcPermItemEnum_40");

    /**
     * Unique per constant. Names can repeat, though: "下载" is the name for both btn_download and
     * item_download, so only permId tells them apart.
     */
    private final String permId;
    private final String description;
    /**
     * Keys run from ImcPermItemEnum_0 to ImcPermItemEnum_40 in declaration order, one per
     * constant.
     */
    private final String resKey;

    ImcPermItemEnum(String permId, String description, String resKey) {
        this.permId = permId;
        this.description = description;
        this.resKey = resKey;
    }

    /**
     * Returns the raw id, which is never localized.
     */
    public String getPermId() {
        return permId;
    }

    public String getDescription() {
        // Reads the text from the imc-bdm-common bundle under resKey on every call, with
        // description as the default; the result is not cached.
        return ResManager.loadKDString(description, resKey, "imc-bdm-common", new Object[0]);
    }

    /**
     * 提示信息中显示权限项名称
     */
    @Override
    public String toString() {
        // String concatenation and String.valueOf on a constant therefore give the localized name,
        // not a constant name such as IMC_SIM_INVOICE. Use name() for the constant name and
        // getPermId for the id.
        return getDescription();
    }
}
