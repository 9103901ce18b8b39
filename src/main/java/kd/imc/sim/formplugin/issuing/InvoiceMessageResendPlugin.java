/*
 * Resends an invoice's notification by SMS and email from a dialog. When the dialog opens,
 * afterCreateNewData loads the invoice named by the "pks" custom parameter and copies its number,
 * buyer name, email and phone into the form, hiding the four result labels. A click on resend
 * validates the edited phone and email and checks the SMS licence balance. It then checks
 * permission on the invoice's organization, the resend count and the seller's SMS authorization
 * before calling SendMsgEmailService. The push status goes back to the parent and the dialog
 * closes. Both handlers read the invoice key from the "pks" parameter again rather than from the
 * form.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;

/**
 * 发票消息重推弹窗
 */
public class InvoiceMessageResendPlugin extends AbstractFormPlugin {

  private static final String BUTRESEND = "butresend";

  private static final String BUTCLOSE = "butclose";

  private static final String SIM_VATINVOICE = "sim_vatinvoice";

  private static final Log LOGGER = LogFactory.getLog(InvoiceMessageResendPlugin.class);

  @Override
  public void registerListener(final EventObject e) {
    // Registering as click listener routes the resend button through beforeClick, where any failed
    // check can stop the push before it starts.
    Button butresend = this.getView().getControl(InvoiceMessageResendPlugin.BUTRESEND);
    butresend.addClickListener(this);
  }

  @Override
  public void afterCreateNewData(final EventObject e) {
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    view.setVisible(Boolean.FALSE, "emaillabelsuccess");
    view.setVisible(Boolean.FALSE, "phonelabelsuccess");
    view.setVisible(Boolean.FALSE, "emaillabelfailure");
    view.setVisible(Boolean.FALSE, "phonelabelfailure");
    // With no custom parameters nothing is loaded and the fields stay blank.
    if (customParams.size() > 0) {
      String pk = customParams.get("pks").toString();
      DynamicObject dObject;
      // A failed load is only logged, and the method returns with every field left empty.
      try {
        dObject = BusinessDataServiceHelper.loadSingle(pk, InvoiceMessageResendPlugin.SIM_VATINVOICE);
      } catch (Exception e1) {
        LOGGER.error("没有查询到主键为：" + pk + "的发票" + e1.getMessage(), e1);
        return;
      }
      model.setValue("invoiceno", dObject.get("invoiceno"));
      model.setValue("buyername", dObject.get("buyername"));
      model.setValue("buyeremail", dObject.get("buyeremail"));
      model.setValue("buyerphone", dObject.get("buyerphone"));
      model.setValue("primarykey", pk);
    }
  }

  @Override
  public void beforeClick(final BeforeClickEvent evt) {
    Control source = (Control)evt.getSource();
    if (StringUtils.equals(source.getKey(), InvoiceMessageResendPlugin.BUTCLOSE)) {
      this.getView().close();
      return;
    }

    if (StringUtils.equals(source.getKey(), InvoiceMessageResendPlugin.BUTRESEND)) {
      String rephone = this.getModel().getValue("buyerphone").toString();
      String email = this.getModel().getValue("buyeremail").toString();
      // A zero SMS balance blocks the resend only when a phone number is filled in, so an
      // email-only resend still goes ahead.
      int invoiceMsgAuth = ImcLicenseServiceHelper.getInvoiceMsgAuth();
      if (invoiceMsgAuth == 0 && StringUtils.isNotBlank(rephone)) {
        this.getView().showErrorNotification(ResManager.loadKDString("当前短信余量为0，无法推送短信，请购买短信许可服务后再进行短信推送",
                "InvoiceMessageResendPlugin_2", "imc-sim-formplugin"));
        return;
      } else if (rephone.equals("") && email.equals("")) {
        this.getView().showTipNotification(ResManager.loadKDString("请填写手机号和邮箱号至少一项", "InvoiceMessageResendPlugin_3",
                "imc-sim-formplugin"), 3000);
        return;
      } else if (StringUtils.isNotBlank(email)) {
        String[] mails = email.split(";");
        if (mails.length > 3) {
          throw new KDBizException(ResManager.loadKDString("最多支持填写3个邮箱", "InvoiceMessageResendPlugin_4",
              "imc-sim-formplugin"));
        }
        for (String m : mails) {
          if (!RegexUtil.isEmail(m)) {
            throw new KDBizException(ResManager.loadKDString("邮箱格式不正确", "InvoiceMessageResendPlugin_5",
                "imc-sim-formplugin"));
          }
        }
      }
      try {
        // Bad phone input comes back as a MsgException, whose message is shown as a three-second
        // tip before the resend is abandoned.
        InvoiceValidHelper.checkMultiMobile(rephone);
      } catch (MsgException e) {
        this.getView().showTipNotification(e.getErrorMsg(), 3000);
        return;
      }

      Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
      if (customParams.size() > 0) {
        String pk = customParams.get("pks").toString();

        // The invoice is reloaded so the count, organization and tax-number checks use stored
        // values, not the form fields.
        DynamicObject dObject = BusinessDataServiceHelper.loadSingle(pk, InvoiceMessageResendPlugin.SIM_VATINVOICE);

        PermissionHelper.checkPermission("sim", InvoiceMessageResendPlugin.SIM_VATINVOICE,
            DynamicObjectUtil.getDynamicObjectLongValue(dObject.get("orgid")), ImcPermItemEnum.BTN_RE_SEND);
        // The limit applies only when a phone is given. A stored msgresendnum of 5 or more blocks
        // the SMS resend, while email-only resends skip this check.
        if (StringUtils.isNotBlank(rephone) && dObject.getInt("msgresendnum") > 4) {
          // 校验重发蓝票短信次数
          this.getView().showTipNotification(
              String.format(
                  ResManager.loadKDString("发票号码[%s]短信重发次数超过限制", "InvoiceMessageResendPlugin_6",
                      "imc-sim-formplugin"),
                  dObject.getString("invoiceno")),
              3000);
          return;
        }

        // SMS authorization is looked up by the seller's tax number and only matters when a phone
        // number was entered.
        boolean msgSendFlag = MsgSendAuthHelper.authEpInfoByTaxNo(dObject.getString("salertaxno"));
        if (!msgSendFlag && StringUtils.isNotBlank(rephone)) {
          this.getView().showErrorNotification(ResManager.loadKDString("当前还未开通发票云短信服务，无法推送发票短信。请先在开票参数设置/开票其他信息设置/短信推送权限控制中开启短信服务参数",
                  "InvoiceMessageResendPlugin_7", "imc-sim-formplugin"));
          return;
        }

        // 重发
        JSONObject pushJson = SendMsgEmailService.sendMultiMsgJson(dObject, rephone, email);
        // The result JSON carries pushStatus plus separate email and phone error messages. An
        // email error is raised before a phone error, and either one keeps the dialog open without
        // returning data.
        String pushStatus = pushJson.getString("pushStatus");
        String emailErrorMsg = pushJson.getString("emailErrorMsg");
        if (StringUtils.isNotBlank(emailErrorMsg)) {
          throw new KDBizException(emailErrorMsg);
        }
        String phoneErrorMsg = pushJson.getString("phoneErrorMsg");
        if (StringUtils.isNotBlank(phoneErrorMsg)) {
          throw new KDBizException(phoneErrorMsg);
        }
        // The parent receives only the pushStatus string, and only when neither error message is
        // present.
        this.getView().returnDataToParent(pushStatus);
        this.getView().close();
      }
    }
  }
}
