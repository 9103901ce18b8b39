/*
 * Handles the close and confirm callbacks of the original bill form. Each public method is bound
 * by its annotation key to a dialog close or a message-box answer, and it works on the calling
 * plugin's view and model. Together they push the bill to issuing, clear detail rows, switch the
 * levy method and run the preview chain. In that chain, confirming bill_preview_check_remark opens
 * sim_ori_preview. Closing that dialog opens sim_bill_process with step preview, and closing
 * sim_bill_process clears the workbench entry and refreshes the form.
 */
package kd.imc.sim.formplugin.bill.originalbill.callback;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;

public class InvoiceOriginalFormCallBack {

    @CallBackAnnotation(value = "btn_clickopeninvoice", callback = CallBackEnum.CLOSED)
    public void issuepushClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // A null return map means the dialog closed without a choice, so nothing is pushed;
        // otherwise the map goes to the issue push together with the current bill's primary key.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        Object pkValue = that.getView().getModel().getDataEntity().getPkValue();
        OriginalBillPluginIssueControl.issuePush(that, new Object[]{pkValue}, returnData);
    }

    @CallBackAnnotation(value = "quick_issue", callback = CallBackEnum.CLOSED)
    public void quickIssue(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The form is put into view status before the refresh, so it reloads read-only after a
        // quick issue.
        that.getView().setStatus(OperationStatus.VIEW);
        that.getView().invokeOperation("refresh");
    }

    @CallBackAnnotation(value = "bill_issuepush_check_remark", callback = CallBackEnum.CONFIRM)
    public void billIssuePushCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only a Yes answer pushes the bill; any other answer leaves the bill untouched.
        if (event.getResult() == MessageBoxResult.Yes) {
            HashSet<Object> typeSet = Sets.newHashSet();
            BigDecimal totalAmount = (BigDecimal) that.getView().getModel().getValue("totalamount");
            String invoiceType = (String) that.getView().getModel().getValue("invoicetype");
            // Red info needs both a negative total and a special invoice type: a total of -100 on
            // a special type puts "-1" in the set, while a total of -100 on another type, or any
            // total of 0 or more, puts "1".
            boolean isRedInfo = totalAmount.compareTo(new BigDecimal(0)) < 0 && InvoiceUtils.isSpecialInvoice(invoiceType);
            if (isRedInfo) {
                typeSet.add("-1");
            } else {
                typeSet.add("1");
            }
            Object pkValue = that.getView().getModel().getDataEntity().getPkValue();
            BillHelper.issuePushBill(that, new Object[]{pkValue}, typeSet);
        }
    }

    @CallBackAnnotation(value = "CLEAR_BILL_ITEM", callback = CallBackEnum.CONFIRM)
    public void clearBillItemConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            // Deletes every row of the goods detail entry, not only the selected ones.
            view.getModel().deleteEntryData("sim_original_bill_item");
        }
    }

    @CallBackAnnotation(value = "CLOSED_QUOTA_CONFIRM", callback = CallBackEnum.CONFIRM)
    public void closedQuotaConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // The helper receives the event itself, so it decides what each answer does; both values
        // are turned into strings by concatenation.
        SynchronizationQuotaHelper.closedCallBack(event, that, that.getView().getModel().getValue("salertaxno") + "", that.getView().getModel().getValue("jqbh") + "");
    }

    @CallBackAnnotation(value = "ZSFS_REDUCED_LEVY", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2ReducedLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            //改变发票备注
            OriginalBillPluginZSFSControl.changeInvoiceRemarkByDeduction(view);
            //删除商品行明细
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(view);
            //启用后允许新增
            EntryGrid grid = (EntryGrid) that.getControl("sim_original_bill_item");
            // The row count is read after the detail rows are deleted, so the new row is added
            // against the emptied grid; the order remark, delete, add must hold.
            Object rowcount = grid.getEntryData().getData().get("rowcount");
            OriginalBillPluginRowControl.addRow(that.getView(), (Integer) rowcount);
        }
    }

    @CallBackAnnotation(value = "ZSFS_DIFFERENCE_LEVY", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2DifferenceLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            //删除商品行明细
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(view);
            //不允许修改税额调整
            view.setEnable(Boolean.FALSE, new String[]{"taxadjust"});
        }
    }

    @CallBackAnnotation(value = "ZSFS_NORMAL", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2NormalLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            //普通征收需要删除商品行明细（相当于清空明细）
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(that.getView());
            //普通征收和减按征收互相切换时，需要修改开票备注信息
            OriginalBillPluginZSFSControl.changeInvoiceRemarkByDeduction(that.getView());
        }

    }

    @CallBackAnnotation(value = "ZSFS_REDUCED_TAX", callback = CallBackEnum.CONFIRM)
    public void changeZSFSREDUCEDTaxConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            //普通征收需要删除商品行明细（相当于清空明细）
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(that.getView());
            //乐企渠道，不让切换减按征收
            String salertaxno = (String) that.getView().getModel().getValue("salertaxno");
            // The channel is looked up by the seller tax number read from the model just above.
            boolean isLqptChannel = EnterpriseHelper.isLqptChannel(salertaxno);
            // The reduction tax type field is only shown here and never hidden, so on that channel
            // it keeps whatever visibility it already had.
            if(!isLqptChannel) {
                //显示减免税类型字段
                that.getView().setVisible(Boolean.TRUE, new String[]{"reductiontaxtype"});
            }
            //特殊处理标志默认为：不含特殊处理标志
            that.getView().getModel().setValue("specialtype", "00");
        }
    }


    @CallBackAnnotation(value = "bill_preview_check_remark", callback = CallBackEnum.CONFIRM)
    public void billPreviewCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            // A missing permission throws before the dialog opens, so the preview never starts for
            // that organisation.
            checkOrgPermission(that);
            HashMap<String, Object> param = new HashMap<>(2);
            // The preview dialog receives the primary key as a one-element list under "pks".
            ArrayList<Object> objects = Lists.newArrayList(new Object[]{that.getView().getModel().getDataEntity().getPkValue()});
            param.put("pks", objects);
            ViewUtil.openDialog(that,param, "sim_ori_preview","sim_ori_preview");
        }
    }

    @CallBackAnnotation(value = "sim_ori_preview", callback = CallBackEnum.CLOSED)
    public void billProcessPrevies(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Permission is checked before the null check, so even a cancelled preview raises the
        // error for a user without the right.
        checkOrgPermission(that);
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        Object pkValue = that.getView().getModel().getDataEntity().getPkValue();
        // The preview's return map is reused, with the primary key added as an array and the step
        // marked as preview, before it is forwarded to the process dialog.
        returnData.put("pks", new Object[]{pkValue});
        returnData.put("step", "preview");
        ViewUtil.openDialog(that, returnData, "sim_bill_process", "sim_bill_process");
    }

    @CallBackAnnotation(value = {"sim_bill_process", "sim_alle_bill_process"}, callback = CallBackEnum.CLOSED)
    public void billProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Runs on every close of either process dialog, whatever it returned, so the workbench
        // entry for this bill is always cleared before the refresh.
        BillHelper.clearWorkbench(new Object[]{that.getView().getModel().getDataEntity().getPkValue()});
        that.getView().invokeOperation("refresh");
    }

    @CallBackAnnotation(value = "sim_split_process", callback = CallBackEnum.CLOSED)
    public void billSplitProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // A split may change the bill, so the form only reloads it.
        that.getView().invokeOperation("refresh");
    }

    /**
     * 校验权限
     */
    private void checkOrgPermission(AbstractFormPlugin that) {
        IDataModel model = that.getView().getModel();
        // The organisation field holds a DynamicObject; its long id is used for the check and its
        // name for the message.
        if (!PermissionHelper.checkOrgPermission(that, ImcPermItemEnum.IMC_SIM_SHOW_INVOICE, DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")))) {
            DynamicObject org = (DynamicObject) model.getValue("orgid");
            throw new KDBizException(String.format(ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据", "InvoiceOriginalFormCallBack_1", "imc-sim-formplugin", new Object[0]), org.getString("name"), ImcPermItemEnum.IMC_SIM_SHOW_INVOICE));
        }
    }

}
