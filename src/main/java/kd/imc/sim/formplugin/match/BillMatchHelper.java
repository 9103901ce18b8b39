/*
 * Fills fields on invoice-application bills from master data. For a batch, matchAll first fills
 * buyer title details looked up by buyer name. It then sets drawer, payee and reviewer from the
 * organisation's drawer strategy, and finally the split and merge rules. Except in
 * matchBuyerAddrAndBank, and in the drawer step when a strategy flag says so, values are only
 * written into blank fields.
 */
package kd.imc.sim.formplugin.match;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 开票申请单的自动匹配：购方抬头信息、开票人、拆分与合并规则（只补空值）
 */
public class BillMatchHelper {

    /** 默认拆分规则：按限额拆分 */
    private static final String DEFAULT_SPLIT_RULE = "imc_split_by_amount";

    /**
     * 导入等场景的整套匹配
     *
     * @param source 单据来源
     */
    public void matchAll(List<DynamicObject> bills, String source) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        // Only the first bill's orgid is read, so every bill in the batch gets the first bill's
        // drawer strategy and rules.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid"));
        for (DynamicObject bill : bills) {
            matchBuyerTitle(bill);
        }
        DynamicObject[] strategies = DrawerStrategyHelper.queryDrawerStrategyByOrg(orgId);
        // Fallback strategy for an organisation without one; only its flags are set here.
        DynamicObject defaultStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
        defaultStrategy.set("drawerstrategy", "1,1,1");
        for (DynamicObject bill : bills) {
            matchDrawer(bill, strategies, defaultStrategy);
        }
        matchSplitOrMergeRule(orgId, new ArrayList<>(bills), source);
    }

    /**
     * 按购方名称匹配发票抬头（bdm_invice_title_strate），补全税号、地址电话、开户行、手机、邮箱
     */
    private void matchBuyerTitle(DynamicObject bill) {
        String buyerName = bill.getString("buyername");
        if (StringUtils.isBlank(buyerName)) {
            return;
        }
        DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                "name,taxno,openingbank,addr,mobilephone,email,buyertype",
                ImcBaseDataHelper.getInvTitleFilter(bill.get("orgid")).and("name", "=", buyerName).toArray());
        if (title == null) {
            return;
        }
        // For buyerproperty "1" the tax number, address and bank are left alone; phone and email
        // are filled for every buyer type.
        if (!"1".equals(bill.getString("buyerproperty"))) {
            fillBlank(bill, "buyertaxno", title.getString("taxno"));
            fillBlank(bill, "buyeraddr", title.getString("addr"));
            fillBlank(bill, "buyerbank", title.getString("openingbank"));
        }
        fillBlank(bill, "buyerphone", title.getString("mobilephone"));
        fillBlank(bill, "buyeremail", title.getString("email"));
    }

    /**
     * 由发票抬头的地址明细（默认的一条，没有默认时取第一条）带出购方地址电话、开户行、手机、邮箱
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection titleItems) {
        DynamicObject chosen = null;
        for (DynamicObject item : titleItems) {
            // Takes the first row and replaces it only with the first default row found after it;
            // a later default never replaces an earlier one. Rows [A, B(default), C(default)] give
            // B; with no default the result is A.
            if (chosen == null || item.getBoolean("isdefault") && !chosen.getBoolean("isdefault")) {
                chosen = item;
            }
        }
        if (chosen == null) {
            return;
        }
        // Unlike the other matching steps, these fields are overwritten even when the bill already
        // has values.
        bill.set("buyeraddr", chosen.getString("addr"));
        bill.set("buyerbank", chosen.getString("openingbank"));
        bill.set("buyerphone", chosen.getString("mobilephone"));
        bill.set("buyeremail", chosen.getString("email"));
    }

    /**
     * 开票人、收款人、复核人：开票人策略 drawerstrategy 依次对应三者，1 表示单据已填的优先、否则取策略上的，0 表示一律取策略上的
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] strategies, DynamicObject defaultStrategy) {
        // Only the first strategy returned for the organisation is used.
        DynamicObject strategy = strategies != null && strategies.length > 0 ? strategies[0] : defaultStrategy;
        String[] flags = StringUtils.defaultIfBlank(strategy.getString("drawerstrategy"), "1,1,1").split(",");
        String[] fields = {"drawer", "payee", "reviewer"};
        for (int i = 0; i < fields.length; i++) {
            String value = strategy.getString(fields[i]);
            // A missing flag counts as "1". Example with flags "0,1": drawer always takes the
            // strategy's value, while payee and reviewer keep what the bill has and are filled
            // only when blank.
            boolean keepBill = i >= flags.length || "1".equals(flags[i].trim());
            // Whatever the flag, a blank strategy value never clears or replaces a bill value.
            if (StringUtils.isBlank(value)) {
                continue;
            }
            if (!keepBill || StringUtils.isBlank(bill.getString(fields[i]))) {
                bill.set(fields[i], value);
            }
        }
    }

    /**
     * 拆分规则为空时取组织配置（sim_split_rule.default_组织）或按限额拆分；合并规则为空时取组织的默认合并规则
     */
    public void matchSplitOrMergeRule(Long orgId, ArrayList<DynamicObject> bills, String source) {
        // The config value and the default merge rule are looked up once and shared by every bill.
        String splitRule = ImcConfigUtil.getValue("sim_split_rule", "default_" + orgId);
        DynamicObject mergeRule = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy", "id,isdefault",
                new QFilter("org", "=", orgId).and("isdefault", "=", Boolean.TRUE).toArray());
        for (DynamicObject bill : bills) {
            // A blank config value falls back to split by amount; a split rule already on the bill
            // wins.
            fillBlank(bill, "splitrule", StringUtils.defaultIfBlank(splitRule, DEFAULT_SPLIT_RULE));
            if (bill.get("mergerule") == null && mergeRule != null) {
                bill.set("mergerule", mergeRule);
            }
        }
    }

    private static void fillBlank(DynamicObject bill, String field, String value) {
        // Writes only when the target is blank and the value is not, so a blank source never
        // erases data.
        if (StringUtils.isBlank(bill.getString(field)) && StringUtils.isNotBlank(value)) {
            bill.set(field, value);
        }
    }
}
