/*
 * Reads a seller's digital-invoice accounts from the account rows of the enterprise record found
 * by tax number. From these rows it derives the account list, the default account and an account's
 * drawer. getAccountByTaxNo is the single loading point; the other lookups either call it or take
 * its result, so a null from it means no accounts for all of them. Account order follows row
 * order, and that order decides the fallback when no row is marked default.
 */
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
 * 数电账号：销方企业信息(bdm_enterprise_baseinfo，number为税号)的分录entryentity记录数电账号(account)、
 * 默认账号(isdefault)及账号的开票人(drawer)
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
        // invoiceType is compared with String.equals, so only a String equal to one of the two
        // paper codes passes. Any other type returns false without a query.
        if (!PAPER_SPECIAL_INVOICE.equals(invoiceType) && !PAPER_NORMAL_INVOICE.equals(invoiceType)) {
            return false;
        }
        return salerTaxNo != null && getAccountByTaxNo(salerTaxNo.toString()) != null;
    }

    /**
     * 是否数电纸票（iselepaper为1）
     */
    public static boolean isElePaper(Object isElePaper) {
        return isElePaper != null && "1".equals(isElePaper.toString());
    }

    /**
     * 数电账号对应的开票人，账号未配置开票人时为账号本身
     */
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject accountObj = getAccountByTaxNo(taxNo);
        if (accountObj != null) {
            // The first row with this account and a non-blank drawer wins. A matching row with a
            // blank drawer is skipped, and when nothing matches the account itself is returned.
            for (DynamicObject row : accountObj.getDynamicObjectCollection("entryentity")) {
                if (account.equals(row.getString("account")) && StringUtils.isNotBlank(row.getString("drawer"))) {
                    return row.getString("drawer");
                }
            }
        }
        return account;
    }

    /**
     * 销方的数电账号：默认账号，无默认账号时取第一个；未配置时为空串
     *
     * @param withDefault 是否优先取默认账号
     */
    public static String getEleAccount(String taxNo, boolean withDefault) {
        return getEpDefaultAccount(getAccountByTaxNo(taxNo), withDefault, true);
    }

    /**
     * 账号配置中的默认账号
     *
     * @param withDefault 是否取默认账号
     * @param firstIfNoDefault 没有默认账号时是否取第一个账号
     * @return 账号，没有时为空串
     */
    public static String getEpDefaultAccount(DynamicObject accountObj, boolean withDefault, boolean firstIfNoDefault) {
        Pair<String, Map<String, String>> accounts = getAccountList(accountObj, withDefault);
        // Returns the default found, or the empty key when the fallback is off or there are no
        // accounts. For example, rows A then B with B marked default give B; with withDefault
        // false the same rows give A through the fallback.
        if (StringUtils.isNotBlank(accounts.getKey()) || !firstIfNoDefault || accounts.getValue().isEmpty()) {
            return accounts.getKey();
        }
        // LinkedHashMap keeps insertion order, so this is the first non-blank account in row
        // order.
        return accounts.getValue().keySet().iterator().next();
    }

    /**
     * 销方的数电账号配置，未配置账号时为null
     */
    public static DynamicObject getAccountByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                "number,entryentity.account,entryentity.isdefault,entryentity.drawer", new QFilter("number", "=", taxNo).toArray());
        // An enterprise with no account rows counts as unconfigured. Callers therefore only
        // receive records with at least one row, although those rows may still hold blank
        // accounts.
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
                // Key and value are both the account, so a duplicate account keeps its first
                // position as a single entry.
                accounts.put(account, account);
                // Only the first row flagged default is taken; later flagged rows are ignored.
                if (withDefault && row.getBoolean("isdefault") && defaultAccount.isEmpty()) {
                    defaultAccount = account;
                }
            }
        }
        return Pair.of(defaultAccount, accounts);
    }
}
