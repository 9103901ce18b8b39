/*
 * Runs the checks for preview issuing of a single original bill and, when all pass, opens the
 * sim_ori_preview dialog, whose close is handled by InvoiceOriginalFormCallBack. Any exception in
 * the sequence is caught and shown as a tip, so a failed check ends the flow on the form. Two
 * checks stop early by opening a confirm dialog instead: normal_red_invoice for bad red reason
 * data, and bill_preview_check_remark for goods remarks, whose Yes answer reopens the same
 * preview. Red reason corrections are saved before the permission, blue invoice and status checks,
 * so they persist even if a later check fails.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * 订单预览开票
 *
 */
public class OriginalBillPluginPreviewIssueControl implements SimFormPluginConstellationUntrans {

    public static void openProcessPreview(DynamicObject bill, AbstractFormPlugin that) {
        try {
            // A new plugin instance is created only to call its instance checks; it is not the
            // plugin hosting this form.
            InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = new InvoiceOriginalBillPlugin();
            Object billSourceType = bill.get("billsourcetype");
            // The description is fixed to the preview action, so source type B passes and source
            // type C is rejected by checkDescription.
            checkDescription("预览开票", billSourceType);
            DynamicObject[] bills = {bill};
            // A red info bill rejected by the special invoice check stops here without any further
            // message from this method.
            if (BillHelper.isRedInfo(bill) && !invoiceOriginalBillPlugin.isSpecialInvoice(that, bills, "isPreview")) {
                return;
            }

            if (RedConfirmHelper.isRedConfirmBill(bill)) {
                //判断蓝票代码发票号码都存在
                RedConfirmHelper.checkOriginalBillRedConfirmInfo(bill);
                RedConfirmHelper.checkRedConfirmBillNoUsed(bill);
            }

            //检查普通红字税行合法性
            CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(bills, Boolean.TRUE, Boolean.FALSE);
            ArrayList<String> errMsgList = result.getErrMsgList();
            if (!errMsgList.isEmpty()) {
                // All problems are shown at once, one per line, in the confirm dialog.
                String errMsg = String.join("\r\n", errMsgList);
                ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString("以下红字普票数据存在问题，请修正", "OriginalBillPluginPreviewIssueControl_1", "imc-sim-formplugin", new Object[0]), that, ResManager.loadKDString("取消", "OriginalBillPluginPreviewIssueControl_2", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("确认", "OriginalBillPluginPreviewIssueControl_3", "imc-sim-formplugin", new Object[0]), errMsg);
                return;
            }
            ArrayList<DynamicObject> updateList = result.getUpdateList();
            if (!updateList.isEmpty()) {
                // Rows the red reason check corrected are written back before continuing.
                ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
            //权限校验
            if (!PermissionHelper.checkOrgPermission(that, ImcPermItemEnum.IMC_SIM_SHOW_INVOICE,
                    DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")))) {
                throw new KDBizException(String.format(ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据", "OriginalBillPluginPreviewIssueControl_17", "imc-sim-formplugin", new Object[0]), bill.getDynamicObject("orgid").getString("name"), ImcPermItemEnum.IMC_SIM_SHOW_INVOICE));
            }
            //校验是否有多个蓝票发票代码和发票号码
            if (InvoiceOriginalBillPlugin.checkBlueInvoiceOriginalBill(bill)) {
                // The tip is shown for 2000 and the preview stops.
                that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号(%s)的单据包含多个蓝票代码和蓝票号码,不允许预览开票", "OriginalBillPluginPreviewIssueControl_5", "imc-sim-formplugin", new Object[0]), bill.getString("billno")), 2000);
                return;
            }
            //校验是否可以开票
            invoiceOriginalBillPlugin.checkBillStatus(true, bill);
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, new BillCheckProcessDto(Boolean.TRUE));
            if (!apiResult.getSuccess()) {
                // The validation message is thrown and then shown by the catch below.
                throw new KDBizException(apiResult.getMessage());
            }
            //检查商品行开票备注
            ErrorMsgDTO errorMsgDTO = BillHelper.checkBillSpecialGoodCodeRemark(bills);
            if (errorMsgDTO != null) {
                String msgKey = "bill_preview_check_remark";
                String msg = String.format(ResManager.loadKDString("%s,是否补充?", "OriginalBillPluginPreviewIssueControl_18", "imc-sim-formplugin", new Object[0]), errorMsgDTO.getFailmsg());
                // Stops here; the preview continues only through the bill_preview_check_remark
                // callback when the user chooses to supplement.
                ViewUtil.openConfirm(msgKey, msg, that, ResManager.loadKDString("补充", "OriginalBillPluginPreviewIssueControl_7", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("不补充", "OriginalBillPluginPreviewIssueControl_8", "imc-sim-formplugin", new Object[0]));
                return;
            }

            HashMap<String, Object> param = Maps.newHashMapWithExpectedSize(2);
            param.put("pks", new Object[]{bill.getPkValue()});
            ViewUtil.openDialog(that,param, "sim_ori_preview","sim_ori_preview");
        } catch (Exception e) {
            // Every exception above, including each KDBizException, ends as a tip with its
            // message.
            that.getView().showTipNotification(e.getMessage());
        }

    }


    /**
     * Rejects an action description that the bill's source type does not allow, throwing a
     * KDBizException whose message names the action. Only the first matching branch applies: a
     * special source type is checked only for the manual handling action; C allows only the void
     * invoice action; B allows only one-click and preview issuing; D forbids only the void invoice
     * action. Any other pairing passes.
     */
    public static void checkDescription(String description, Object billSourceType) {
        if ("手工处理".equals(description) && OriginalBillConstant.isSpecialSourcType(billSourceType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("只有普通单支持%s", "OriginalBillPluginPreviewIssueControl_19", "imc-sim-formplugin", new Object[0]), description));
        } else if ("C".equals(billSourceType) && !"作废发票".equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("作废单不支持%s，请使用作废发票", "OriginalBillPluginPreviewIssueControl_20", "imc-sim-formplugin", new Object[0]), description));
        } else if ("B".equals(billSourceType) && !"一键开票".equals(description) && !"预览开票".equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("红冲单不支持%s", "OriginalBillPluginPreviewIssueControl_21", "imc-sim-formplugin", new Object[0]), description));
        } else if ("D".equals(billSourceType) && "作废发票".equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("重开单不支持%s", "OriginalBillPluginPreviewIssueControl_22", "imc-sim-formplugin", new Object[0]), description));
        }
    }

}
