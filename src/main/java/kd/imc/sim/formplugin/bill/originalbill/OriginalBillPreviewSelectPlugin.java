/*
 * Picks a device for previewing invoices from original bills and returns the choice to the parent
 * form when btnok is clicked. It follows the same flow as OperationSelectDevicePlugin with a
 * single button. There is no permission check and no login check, and a blank device shows a tip
 * instead of throwing. The returned map uses "isMergeDetail" and carries no push flag. beforeClick
 * guards btnok with the same anti-replay risk check over the parent's "pks", and confirmCallBack
 * unlocks it and replays the click on Yes. The page-cache keys orgid, invoicetype and iselepaper
 * are expected to be set beforehand.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * @Description 选择发票预览设备界面
 */
public class OriginalBillPreviewSelectPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject evt) {
        SelectDeviceUtil.initSelectDeviceView(this);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // Capacity 4 is only a sizing hint; five entries are put into the map.
            Map<String, Object> returnMap = new HashMap<>(4);
            String invoiceType = getPageCache().get("invoicetype");
            String isElePaper = getPageCache().get("iselepaper");

            // Device and terminal checks apply only when the invoice is neither all-electronic nor
            // electronic paper; otherwise the values are returned unchecked.
            if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
                String jqbh = (String) getModel().getValue("jqbh");
                if (StringUtils.isBlank(jqbh)) {
                    // A blank device shows a notification and returns, leaving the dialog open for
                    // another choice.
                    getView().showTipNotification(ResManager.loadKDString("请先选择设备", "OriginalBillPreviewSelectPlugin_0",
                            "imc-sim-formplugin", new Object[0]));
                    return;
                }
                String terminalNo = (String) getModel().getValue("terminalno");
                // 验证是否绑定设备号
                String orgIdCache = getPageCache().get("orgid");
                SaleInfo saleInfo = TaxUtils
                    .getSaleInfoByOrg(StringUtils.isNotEmpty(orgIdCache) ? Long.parseLong(orgIdCache)
                        : RequestContext.get().getOrgId());
                // Verifies that the terminal number is bound to the chosen device for the org's
                // seller tax number.
                EquipmentHelper.checkTerminalNo(jqbh, saleInfo.getSaleTaxNo(), terminalNo);
            }
            returnMap.put("jqbh", getModel().getValue("jqbh"));
            returnMap.put("terminalNo", getModel().getValue("terminalno"));
            returnMap.put("account", getModel().getValue("account"));
            returnMap.put("isMergeBill", getModel().getValue("ismergebill"));
            // The key is "isMergeDetail", which differs from the "isMergeBillDetail" key that
            // setReturnParams writes, so a parent reading this map must use this name.
            returnMap.put("isMergeDetail", getModel().getValue("ismergebilldetail"));
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }

    /**
     * 监听属性值改变
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("jqbh".equals(e.getProperty().getName())) {
            // Only the first row of the change set is read, and a blank value leaves terminalno
            // untouched.
            String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(equipmentNo)) {
                return;
            }
            String orgIdCache = getPageCache().get("orgid");
            SaleInfo saleInfo = TaxUtils
                .getSaleInfoByOrg(StringUtils.isNotEmpty(orgIdCache) ? Long.parseLong(orgIdCache)
                    : RequestContext.get().getOrgId());
            EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfo.getSaleTaxNo(), "terminalno", false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 数电账号登录的回调
        if ("bdm_tax_login".equals(event.getActionId())) {
            // A fresh OperationSelectDevicePlugin is only a host for the method; passing this
            // makes it read this form's model, cache and view, and its return map includes is2MQ
            // true.
            new OperationSelectDevicePlugin().autoAllLoginCallback(this, event);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button)source).getKey();
            if ("btnok".equals(key)) {
                //防重复提交
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // 获取ids
                JSONArray idArr = (JSONArray)parameter.getCustomParam("pks");
                // A true result cancels the click; the "pks" custom parameter must be present or
                // idArr.toArray() throws.
                boolean antiReplayControlFlag =
                        BillRiskControlService.riskControl(idArr.toArray(), "sim_original_bill",
                                RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE,
                                this, key);
                evt.setCancel(antiReplayControlFlag);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (!"btnok".equals(callBackId)) {
            return;
        }
        //防重复callback
        if (event.getResult() == MessageBoxResult.Yes) {
            // 解锁防重复id
            BillRiskControlService.unlockRiskRecord(this);
            // click is called directly, so beforeClick and its risk check are not run again after
            // the unlock.
            Button button = new Button();
            button.setKey(callBackId);
            ClickEvent clickEvent = new ClickEvent(button);
            this.click(clickEvent);
        }
    }

}
