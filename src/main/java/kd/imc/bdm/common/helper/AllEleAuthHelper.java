package kd.imc.bdm.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 数电账号：销方企业信息(bdm_enterprise_baseinfo，number为税号)的分录entryentity记录数电账号(account)及默认账号(isdefault)
 */
public final class AllEleAuthHelper {

    /** 增值税专用发票（纸质） */
    private static final String PAPER_SPECIAL_INVOICE = "004";
    /** 增值税普通发票（纸质） */
    private static final String PAPER_NORMAL_INVOICE = "007";

    private AllEleAuthHelper() {
    }

    /**
     * 是否开具数电纸票：纸质专票、普票，且销方已配置数电账号（通过数电平台开具）
     */
    public static boolean elePaperSetValue(Object salerTaxNo, Object invoiceType) {
        if (!PAPER_SPECIAL_INVOICE.equals(invoiceType) && !PAPER_NORMAL_INVOICE.equals(invoiceType)) {
            return false;
        }
        return salerTaxNo != null && getAccountByTaxNo(salerTaxNo.toString()) != null;
    }

    /**
     * 销方的数电账号配置，未配置账号时为null
     */
    public static DynamicObject getAccountByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                "number,entryentity.account,entryentity.isdefault", new QFilter("number", "=", taxNo).toArray());
        if (enterprise == null || enterprise.getDynamicObjectCollection("entryentity").isEmpty()) {
            return null;
        }
        return enterprise;
    }

    /**
     * 数电账号下拉选项
     *
     * @param accountObj 销方的数电账号配置，可为null
     * @param withDefault 是否带出默认账号
     * @return 默认账号（无则为空串）, 账号选项（显示名称 -> 值，均为账号）
     */
    public static Pair<String, Map<String, String>> getAccountList(DynamicObject accountObj, boolean withDefault) {
        Map<String, String> accounts = new LinkedHashMap<>();
        String defaultAccount = "";
        if (accountObj != null) {
            DynamicObjectCollection rows = accountObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                String account = row.getString("account");
                if (StringUtils.isBlank(account)) {
                    continue;
                }
                accounts.put(account, account);
                if (withDefault && row.getBoolean("isdefault") && defaultAccount.isEmpty()) {
                    defaultAccount = account;
                }
            }
        }
        return Pair.of(defaultAccount, accounts);
    }
}
