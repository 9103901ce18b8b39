/*
 * Shows a confirmation dialog before a batch operation on red confirmation bills. It fills the
 * account dropdown for the tax number passed in, sets a hint text that depends on the operation
 * key, and shows the count and the summed totals of the selected bills. On OK it adds the chosen
 * account, and a drawer when an account is set, to the custom parameters and returns that map to
 * the parent.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 提交红字确认单选择对话框插件
 */
public class RedConfirmBillChooseAccountPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        // Preselect rule: the passed-in account if it is one of the dropdown keys, otherwise the
        // pair's key when it is not blank, otherwise nothing.
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(taxNo);
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
        String account = (String) formShowParameter.getCustomParam("account");
        if (StringUtils.isNotBlank(account) && accountList.getValue().containsKey(account)) {
            getView().getModel().setValue("account", account);
        } else if (StringUtils.isNotBlank(accountList.getKey())) {
            getView().getModel().setValue("account", accountList.getKey());
        }
        String operateKey = (String) formShowParameter.getCustomParam("operateKey");
        getModel().setValue("operatekey", operateKey);
        Label labelAp = (Label) getControl("labelap");
        // Only batch_confirm and batch_red set the hint; any other operation key leaves the label
        // as it is.
        if ("batch_confirm".equals(operateKey)) {
            labelAp.setText(ResManager.loadKDString("当本企业为销方，红字确认单确认后，电子税局将自动开票，红票开票人展示为确认人。",
                    "RedConfirmBillChooseAccountPlugin_0", "imc-sim-formplugin"));
        } else if ("batch_red".equals(operateKey)) {
            labelAp.setText(ResManager.loadKDString("当红字确认单电子税局已自动开票，点击红冲操作可获取税局已开具的红票。",
                    "RedConfirmBillChooseAccountPlugin_1", "imc-sim-formplugin"));
        }

        JSONArray pkIds = (JSONArray) formShowParameter.getCustomParam("pkIds");
        // Totals come from the bills whose ids are in pkIds and are summed row by row.
        DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill", String.join(",", "totaltax", "totalamount"),
                new QFilter("id", "in", pkIds).toArray());
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (DynamicObject redConfirm : redConfirms) {
            totalAmount = totalAmount.add(redConfirm.getBigDecimal("totalamount"));
            totalTax = totalTax.add(redConfirm.getBigDecimal("totaltax"));
        }
        Label summaryLabel = (Label) getControl("summarylabel");
        // The count is the number of rows found, not the number of ids passed; a total of 150.005
        // is shown as 150.01 after scale 2 with HALF_UP rounding.
        summaryLabel.setText(String.format(ResManager.loadKDString("总计提交红字确认单%1$s条，价税合计%2$s元，税额%3$s元",
                "RedConfirmBillChooseAccountPlugin_2", "imc-sim-formplugin"),
                redConfirms.size(), totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP), totalTax.setScale(2, BigDecimal.ROUND_HALF_UP)));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // The returned map holds the custom parameters this dialog was opened with, plus the
            // chosen account.
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("account", getModel().getValue("account"));
            // The drawer is looked up only for a non-blank account, using the taxNo custom
            // parameter together with that account.
            if (StringUtils.isNotBlank((Object) getModel().getValue("account"))) {
                customParams.put("drawer", AllEleAuthHelper.getDrawerByAccount(customParams.get("taxNo").toString(), getModel().getValue("account").toString()));
            }
            getView().returnDataToParent(customParams);
            getView().close();
        }
    }
}
