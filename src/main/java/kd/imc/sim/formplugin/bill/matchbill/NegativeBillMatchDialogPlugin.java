/*
 * Drives a confirmation dialog for matching negative (red-offset) bills. When the form is created,
 * it loads the bills whose ids arrive in the "pks" parameter and totals their amount-with-tax and
 * tax. It shows those totals in a tip label and presets the organization and the default matching
 * setting from the first loaded bill. On OK, it checks that a match rule is chosen, adds the
 * user's choices to the incoming show-parameter map, returns that map to the parent and closes.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class NegativeBillMatchDialogPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    /**
     * 新建后事件 带入默认值
     */
    public void afterCreateNewData(EventObject e) {

        // Without "pks" the dialog stays blank: no totals, no default rule and no organization.
        JSONArray jsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("pks");
        if (Objects.isNull(jsonArray)) {
            return;
        }
        // Loads only the organization and the two amount fields, which are all the totals and
        // defaults below need.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",",
                        "orgid",
                        "invoiceamount",
                        "totaltax"),
                new QFilter("id", "in", jsonArray.toArray()).toArray());

        //原始单价税合计
        BigDecimal amountSum = BigDecimal.ZERO;
        //原始单税额
        BigDecimal taxSum = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            amountSum = amountSum.add(bill.getBigDecimal("invoiceamount"));
            taxSum = taxSum.add(bill.getBigDecimal("totaltax"));
        }

        //默认带入红冲原蓝发票匹配配置
        QFilter filter = ImcBaseDataHelper.getBillMatchSettingFilter(bills[0].get("orgid"));
        // The setting is looked up by the first bill's organization. If none is found, matchrule
        // stays empty and the user must pick one, because OK rejects an empty rule.
        DynamicObject matchSetting = BusinessDataServiceHelper.loadSingle("bdm_match_ori_inv_setting", "", filter.toArray());
        if (matchSetting != null) {
            this.getModel().setValue("matchrule", matchSetting);
        }

        Label tipLabel = this.getControl("tiplabel");
        // Both sums are rounded half-up to two places for display only. For example, 100.004 plus
        // 50.003 gives 150.007, which shows as 150.01.
        tipLabel.setText(String.format(ResManager.loadKDString("本次待处理单据%1$s条，价税合计%2$s元，税额%3$s元。是否继续匹配？",
                "NegativeBillMatchDialogPlugin_0", "imc-sim-formplugin"
        ), bills.length, amountSum.setScale(2, BigDecimal.ROUND_HALF_UP), taxSum.setScale(2, BigDecimal.ROUND_HALF_UP)));

        this.getModel().setValue("orgid", bills[0].get("orgid"));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            DynamicObject matchrule = (DynamicObject) this.getModel().getValue("matchrule");
            DynamicObject matchRedConfirmRule = (DynamicObject) this.getModel().getValue("matchconfirmrule");
            if (matchrule == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("匹配配置不能为空", "NegativeBillMatchDialogPlugin_1", "imc-sim-formplugin"));
                return;
            }
            // This reuses the map the dialog was opened with, so the parent gets back the original
            // parameters, including "pks", together with the choices.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            customParams.put("ismergebill", this.getModel().getValue("ismergebill"));
            // The confirm rule is optional, so "matchconfig" is added only when one is selected.
            if (null != this.getModel().getValue("matchconfirmrule")) {
                customParams.put("matchconfig", matchRedConfirmRule.getPkValue());
            }
            customParams.put("ismergebilldetail", this.getModel().getValue("ismergebilldetail"));
            customParams.put("redreason", this.getModel().getValue("redreason"));
            customParams.put("matchrule", matchrule.getPkValue());
            // The organization is passed as its long id, not the whole object.
            customParams.put("orgid", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")));
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

}
