/*
 * Issues a red invoice from a red confirmation bill and handles the follow-up steps.
 * afterCreateNewData loads the bill named by the "id" custom parameter and fills the form from it.
 * It also caches the creating org and shows the total in Chinese upper-case words and in digits.
 * When the open-invoice button is pressed, beforeItemClick checks permission and asks whether
 * linked receivable bills should be written off, cancelling the click while it waits for an
 * answer. Issuing then runs through itemClick, the confirm callback or the return from tax login.
 * The write-off payload travels between these steps in the page cache key
 * "cancelOrRedArInvoiceBillPks", and writeOffArBill uses it up once the bill is issued.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 红字确认单-节点：开具红字发票
 */
public class RedConfirmBillIssuePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no "id" parameter the method returns at once and the form stays empty.
        Object redConfirmBillId = this.getView().getFormShowParameter().getCustomParam("id");
        if (redConfirmBillId == null) {
            return;
        }

        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBillId, "sim_red_confirm_bill");
        // Caches the creating org id as text because both button handlers read it later for the
        // permission check; if the cache is blank, those handlers skip the button entirely.
        this.getPageCache().put("createorg", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg"))));
        ModelUtil.setModelAndEntryValueFromDynamicObject(redConfirmBill, this);

        Label invoiceTypeLabel = this.getControl("label_head");
        invoiceTypeLabel.setText(InvoiceType.getInvoiceDescription(redConfirmBill.getString("invoicetype")));

        // Rounds to two places with mode 4 (half up), so 12.345 becomes 12.35, before the value is
        // shown both as Chinese words and as digits.
        BigDecimal totalAmount = redConfirmBill.getBigDecimal("totalamount").setScale(2, 4);
        this.getModel().setValue("text_total_amount",
                String.format(ResManager.loadKDString("（大写） %1$s （小写） %2$s", "RedConfirmBillIssuePlugin_2",
                        "imc-sim-formplugin", new Object[0]),
                        ConvertUpMoneyUtils.toChinese(totalAmount.toString()),
                        totalAmount));

        String remark = redConfirmBill.getString("remark");
        String autoRemark = RemarkTemplateHelper.generateRedAllEleRemark(
                redConfirmBill.getString("number"), redConfirmBill.getString("originalinvoiceno"));
        // The generated red-invoice remark is built from the bill number and the original invoice
        // number, then appended to the bill's stored remark.
        this.getModel().setValue("remark", remark + autoRemark);

        SelectDeviceUtil.setAccount(this, redConfirmBill.getString("salertaxno"));
        this.getModel().setValue("account", this.getView().getFormShowParameter().getCustomParam("account"));
    }

    @Override
    public void registerListener(EventObject e) {
        // Only items on toolbar_opt reach beforeItemClick and itemClick.
        this.addItemClickListeners("toolbar_opt");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("btn_openinvoice".equals(evt.getItemKey())) {
            String orgStr = this.getPageCache().get("createorg");
            if (StringUtils.isBlank(orgStr)) {
                return;
            }
            // The SIM_RED permission is checked against the bill's creating org before any
            // receivable lookup.
            PermissionHelper.checkPermission("sim", "sim_red_confirm_bill",
                Long.parseLong(orgStr), ImcPermItemEnum.SIM_RED);
            Object redConfirmBillId = this.getView().getFormShowParameter().getCustomParam("id");
            if (redConfirmBillId == null) {
                return;
            }
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBillId, "sim_red_confirm_bill");
            // Clears any earlier payload so a stale one is not written off when this click finds
            // no linked receivable bills.
            this.getPageCache().remove("cancelOrRedArInvoiceBillPks");

            JSONObject param = BotpHelper.cancelOrRedArInvoice(new DynamicObject[]{redConfirmBill}, CancelRedEum.ISSUE_RED_CONFIRM);
            Integer billPksSize = param.getInteger("billPksSize");
            // When linked receivable bills exist, the payload is cached, the user is asked to
            // confirm, and the click is cancelled; a Yes answer resumes issuing in
            // confirmCallBack. When the count is zero, the click goes on to itemClick without a
            // prompt.
            if (billPksSize > 0) {
                this.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
                ViewUtil.openNormalConfirm(this, ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "RedConfirmBillIssuePlugin_0", "imc-sim-formplugin", new Object[0]),
                        "cancelOrRedArInvoice");
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btn_openinvoice".equals(evt.getItemKey())) {
            String orgStr = this.getPageCache().get("createorg");
            if (StringUtils.isBlank(orgStr)) {
                return;
            }
            Map<String, Object> params = new HashMap<>(4);
            params.put("salertaxno", this.getModel().getValue("salertaxno"));
            params.put("account", this.getModel().getValue("account"));
            // When a tax login is needed, issuing stops here; closedCallBack resumes it after
            // "bdm_tax_login" returns data.
            if (AllEleServiceHelper.isNeedLogin(this, params)) {
                return;
            }

            doissueRedConfirmBill();
        }
    }

    /**
     * Runs the "issue" operation on the single bill, passing the seller org and account as
     * operation variables; a missing sellerOrgPk is passed as the text "null".
     */
    private void doissueRedConfirmBill() {
        Object pk = this.getView().getFormShowParameter().getCustomParam("id");
        OperateOption operateOption = OperateOption.create();
        Object sellerOrgPk = this.getView().getFormShowParameter().getCustomParam("sellerOrgPk");
        operateOption.setVariableValue("sellerOrgPk", String.valueOf(sellerOrgPk));
        operateOption.setVariableValue("account", (String)this.getModel().getValue("account"));
        OperationResult operationResult = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", new Object[]{pk}, operateOption);
        if (!operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // A failed result still counts as issued for this bill when its pk is among the
            // success ids; otherwise only the error is shown and no write-off happens.
            if (CollectionUtils.isEmpty(successPkIds) || !successPkIds.contains(pk)) {
                this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
                return;
            }
            // 单据本身已成功，仅提示错误信息并确认是否关闭
            writeOffArBill();
            // The errors are shown in a confirm tagged "lqpt", and a Yes answer closes the form.
            ViewUtil.openNormalConfirm(this, OperationConstant.getErrorMsg(operationResult), "lqpt");
            return;
        }

        // Write-off runs before the bill is reloaded with all properties to read its new invoice
        // number for the result dialog.
        writeOffArBill();
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0),
                "sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"));
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("invoiceno", redConfirm.get("invoiceno"));
        // 提供一个弹窗，红字确认和红字信息都可以用此标识判断是否有红字应收单并提示
        if(BotpHelper.isRedConfirmOrInfoNeedShowArTip(redConfirm)) {
            customParams.put(BotpHelper.ArFiTipKEY, BotpHelper.getRedFiTip());
        }
        ViewUtil.openDialog(this, customParams, "sim_show_invoice_dialog", "sim_show_invoice_dialog");
    }

    private void writeOffArBill() {
        // The payload is read and then removed, so each cached confirmation is written off at most
        // once; a blank value means there is nothing to write off.
        String paramStr = this.getPageCache().get("cancelOrRedArInvoiceBillPks");
        this.getPageCache().remove("cancelOrRedArInvoiceBillPks");
        if (StringUtils.isNotBlank(paramStr)) {
            BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_red_confirm_bill");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if ("lqpt".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.getView().close();
        }
        // The two callback ids are checked separately; this one repeats the login check because
        // issuing was held back in beforeItemClick.
        if ("cancelOrRedArInvoice".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // 开红字
            Map<String, Object> params = new HashMap<>(4);
            params.put("salertaxno", this.getModel().getValue("salertaxno"));
            params.put("account", this.getModel().getValue("account"));
            if (AllEleServiceHelper.isNeedLogin(this, params)) {
                return;
            }

            doissueRedConfirmBill();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing the invoice result dialog also closes this form.
        if ("sim_show_invoice_dialog".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
            return;
        }
        // 登录返回后继续开具
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.doissueRedConfirmBill();
        }
    }
}
