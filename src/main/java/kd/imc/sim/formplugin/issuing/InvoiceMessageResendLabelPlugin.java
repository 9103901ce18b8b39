/*
 * Runs a dialog that resends issued VAT invoices by email or SMS, driven by the invoice ids passed
 * in the "pks" custom parameter. The email button checks the typed addresses and resend
 * permission, then either sends each invoice here or hands the ids and address back to the parent
 * form. The phone button checks file URLs, SMS service authorization, licence balance and
 * per-invoice resend counts before sending. Too many resends first opens a confirm box, whose
 * callback sends only the invoices under the limit. Each finished path returns a JSON object to
 * the parent and closes the view.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;

public class InvoiceMessageResendLabelPlugin extends AbstractFormPlugin {


    private static final Log LOGGER = LogFactory.getLog(InvoiceMessageResendLabelPlugin.class);

    /**
     * Value of the "sendway" field that makes the email button send from this dialog; any other
     * value passes the work back to the parent.
     */
    private static final String ONE_INVOICE_SEND = "1";
    private static final String ALL_INVOICE_SEND = "2";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Needs the "pks" custom parameter to be present, otherwise calling toString on the
        // missing value fails while the form is being built.
        loadOldPhoneAndEmailView();
        loadSameEmailView();
        Tab tab = this.getView().getControl("tabap");

        // The dialog opens on the old-info tab.
        tab.activeTab("oldinfotab");
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these two button keys reach click; any other source falls to the default branch and
        // does nothing.
        addClickListeners("emailbutresend", "phonebutresend");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        switch (control.getKey()) {
            case "emailbutresend":
                Object email = this.getModel().getValue("buyeremail");

                // Treats an empty string the same as no value, so both show the "enter an email"
                // tip below.
                if (email != null && !"".equals(email)) {
                    String[] mails = email.toString().split(";");

                    // For example, four addresses give a length of 4, so a tip is shown and
                    // nothing is sent.
                    if (mails.length > 3) {
                        this.getView().showTipNotification(ResManager.loadKDString("最多支持填写3个邮箱", "InvoiceMessageResendLabelPlugin_1", "imc-sim-formplugin", new Object[0]), 3000);
                        return;
                    }

                    // Stops at the first address that fails the format check, so no invoice is
                    // sent when any single address is invalid.
                    for (String m : mails) {
                        if (!RegexUtil.isEmail(m)) {
                            this.getView().showTipNotification(ResManager.loadKDString("邮箱格式不正确", "InvoiceMessageResendLabelPlugin_2", "imc-sim-formplugin", new Object[0]), 3000);
                            return;
                        }
                    }



                    // Parses pks from its string form, so this path accepts a JSONArray or a JSON
                    // array string.
                    JSONArray pkArray = JSONArray.parseArray(customParams.get("pks").toString());

                    // Loads only the fields the URL check below reads, not the whole invoice.
                    DynamicObject[] selectedInvoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                            String.join(",","fileurl","xmlfileurl","pdffileurl","invoicetype","invoiceno","orgid"),
                            new QFilter("id", "in", pkArray.toArray()).toArray());

                    // Resend permission is checked on all selected rows before anything is sent or
                    // returned.
                    CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_RE_SEND, "sim_vatinvoice", selectedInvoices);

                    if (ONE_INVOICE_SEND.equals(getModel().getValue("sendway"))) {
                        // Set when any all-electronic invoice is missing at least one of its three
                        // file URLs; the loop stops at the first such invoice.
                        boolean needQueryUrl = false;
                        for (DynamicObject invoice : selectedInvoices) {
                            if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                                    && (StringUtils.isBlank(invoice.getString("fileurl"))
                                    || StringUtils.isBlank(invoice.getString("xmlfileurl"))
                                    || StringUtils.isBlank(invoice.getString("pdffileurl")))) {
                                needQueryUrl = true;
                                break;
                            }
                        }
                        if (needQueryUrl) {
                            // In that case nothing is sent here: the whole batch goes back to the
                            // parent with the "oneInvoiceSend" marker and the address.
                            JSONObject sendResult = new JSONObject();
                            sendResult.put("continueSendArray", pkArray);
                            sendResult.put("oneInvoiceSend", "oneInvoiceSend");
                            sendResult.put("email", email.toString());
                            this.getView().returnDataToParent(sendResult);
                            this.getView().close();
                            return;
                        }
                        // doEmailsResend returns its own result to the parent and closes the view.
                        doEmailsResend(email.toString());
                    } else {
                        // For any other send way, the parent receives the ids and the address and
                        // does the sending.
                        JSONObject sendResult = new JSONObject();
                        pkArray = JSONArray.parseArray(customParams.get("pks").toString());
                        sendResult.put("continueSendArray", pkArray);
                        sendResult.put("email", email.toString());
                        this.getView().returnDataToParent(sendResult);
                        this.getView().close();
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入要推送的邮箱号！", "InvoiceMessageResendLabelPlugin_0", "imc-sim-formplugin", new Object[0]), 3000);
                }
                break;

            case "phonebutresend":

                // Unlike the email branch, this cast needs pks to already be a JSONArray object; a
                // plain string here would raise a ClassCastException.
                JSONArray jsonArray = (JSONArray) customParams.get("pks");
                // Collects the numbers of invoices whose push did not succeed; it stays empty when
                // the custom parameters are empty.
                JSONArray invoiceArr = JSONArray.parseArray("[]");

                if (customParams.size() > 0) {
                    DynamicObject[] dObject = BusinessDataServiceHelper.load(jsonArray.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

                    CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_RE_SEND, "sim_vatinvoice", dObject);

                    StringBuilder invoiceNoBuilder = new StringBuilder();
                    for (DynamicObject dynamicObject : dObject) {
                        // Invoices with no fileurl cannot be resent, and their numbers are
                        // gathered so they can all be reported in one tip.
                        if(StringUtils.isBlank(dynamicObject.getString("fileurl"))){
                            invoiceNoBuilder.append(dynamicObject.getString("invoiceno")).append('、');
                        }
                    }
                    String invoiceNosStr=invoiceNoBuilder.toString();
                    if(StringUtils.isNotBlank(invoiceNosStr)){
                        // Drops the trailing separator, turning "001、002、" into "001、002".
                        invoiceNosStr=invoiceNosStr.substring(0,invoiceNosStr.length()-1);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("发票：%s的发票文件地址不存在，不支持重发,请重新选择",
                                "InvoiceMessageResendLabelPlugin_3", "imc-sim-formplugin",
                                new Object[0]), invoiceNosStr), 6000);
                        return;
                    }
                    List<String> phoneList =  new ArrayList<>(dObject.length);
                    for (DynamicObject dynamicObject : dObject) {
                        String buyerPhone = dynamicObject.getString("buyerphone");
                        // An invoice with no buyer phone is skipped, so neither its seller
                        // authorization nor the licence balance counts it.
                        if (StringUtils.isBlank(buyerPhone)) {
                            continue;
                        }
                        // Stops at the first invoice whose seller tax number lacks SMS
                        // authorization, so none of the batch is sent.
                        if(!MsgSendAuthHelper.authEpInfoByTaxNo(dynamicObject.getString("salertaxno"))){
                            this.getView().showErrorNotification(ResManager.loadKDString(
                                    "当前还未开通发票云短信服务，无法推送发票短信。请先在开票参数设置/开票其他信息设置/短信推送权限控制中开启短信服务参数",
                                    "InvoiceMessageResendLabelPlugin_4", "imc-sim-formplugin",
                                    new Object[0]));
                            return;
                        }
                        phoneList.add(buyerPhone);
                    }
                    // The licence balance is checked only when at least one phone number was
                    // collected.
                    if (!CollectionUtils.isEmpty(phoneList)
                            && ImcLicenseServiceHelper.getInvoiceMsgAuth() == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "当前短信余量为0，无法推送短信，请购买短信许可服务后再进行短信推送",
                                "InvoiceMessageResendLabelPlugin_5", "imc-sim-formplugin",
                                new Object[0]));
                        return;
                    }

                    // A count above 4 means five or more resends; this matches the "< 5" filter in
                    // confirmCallBack, so each invoice falls on exactly one side.
                    List<DynamicObject> msgNumBiggerThanFive = Arrays.stream(dObject).filter(invoice -> invoice.getInt("msgresendnum") > 4).collect(Collectors.toList());
                    if(msgNumBiggerThanFive.size() > 0){
                        List<String> invoiceNos = msgNumBiggerThanFive.stream().map(invoice -> invoice.getString("invoiceno")).collect(Collectors.toList());
                        // Nothing is sent yet, and the dialog stays open until confirmCallBack
                        // handles the "confirmResendMsg" answer.
                        ViewUtil.openConfirm("confirmResendMsg",
                                ResManager.loadKDString("以下发票短信重发次数超过限制，点击'继续发送'将忽略以下发票", "InvoiceMessageResendLabelPlugin_6", "imc-sim-formplugin", new Object[0]),
                                this, ResManager.loadKDString("取消", "InvoiceMessageResendLabelPlugin_7", "imc-sim-formplugin", new Object[0]),
                                ResManager.loadKDString("继续发送", "InvoiceMessageResendLabelPlugin_8", "imc-sim-formplugin", new Object[0]),
                                String.join("、", invoiceNos));
                        return;
                    }
                    doMsgAndEmailResends(invoiceArr, dObject);
                }
                // Also reached when the custom parameters are empty, which returns an empty
                // sendResult list.
                JSONObject sendResult = new JSONObject();
                sendResult.put("sendResult", invoiceArr);
                this.getView().returnDataToParent(sendResult);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * For each invoice, sends to its stored buyer phone and email and adds to strList the numbers
     * whose pushStatus is not "0". The first email or phone error message throws, so invoices
     * later in the array are not sent, while earlier ones have already gone out.
     */
    private void doMsgAndEmailResends(JSONArray strList, DynamicObject[] dObject) {
        for (DynamicObject dynamicObject : dObject) {
            LOGGER.info("短信和邮件批量重发emailandmsgresendtogether___发票号码：" + dynamicObject.getString("invoiceno"));

            JSONObject pushJson = SendMsgEmailService.sendMultiMsgJson(dynamicObject,
                    dynamicObject.getString("buyerphone"),
                    dynamicObject.getString("buyeremail"));

            String pushStatus = pushJson.getString("pushStatus");
            String emailErrorMsg = pushJson.getString("emailErrorMsg");
            if(StringUtils.isNotBlank(emailErrorMsg)){
                throw new KDBizException(emailErrorMsg);
            }

            String phoneErrorMsg = pushJson.getString("phoneErrorMsg");
            if(StringUtils.isNotBlank(phoneErrorMsg)){
                throw new KDBizException(phoneErrorMsg);
            }
            // "0" counts as success here, the same status doEmailsResend saves after a successful
            // email.
            if (!"0".equals(pushStatus)) {
                strList.add(dynamicObject.getString("invoiceno"));
            }
        }
    }


    /**
     * Fills the label's placeholder with the number of selected ids; for example, three pks
     * produce 3 in the text.
     */
    private void loadOldPhoneAndEmailView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object[] pks = JSONArray.parseArray(customParams.get("pks").toString()).toArray();
        Label label = (Label) this.getControl("uplable");

        label.setText(String.format(ResManager.loadKDString("当前共计选择%s张电子发票，将按照收票手机",
                "InvoiceMessageResendLabelPlugin_10", "imc-sim-formplugin",
                new Object[0]), pks.length));
    }

    private void loadSameEmailView() {
    }

    /**
     * Sends each invoice to the given address and reports back the numbers that failed; the view
     * is closed even when all of them fail.
     */
    private void doEmailsResend(String email) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            JSONArray strList = JSONArray.parseArray("[]");
            // With no custom parameters nothing is sent, and an empty list is returned.
            if (customParams.size() > 0) {
                JSONArray pk = JSONArray.parseArray(customParams.get("pks").toString());
                LOGGER.info("同一邮箱邮件批量重发emailresendtogether："+pk.toJSONString());
                for (Object strPk : pk) {
                    // Each invoice is loaded and saved on its own, so a batch of n ids makes n
                    // loads and up to n saves.
                    DynamicObject dObject = BusinessDataServiceHelper.loadSingle(strPk.toString(), "sim_vatinvoice");

                    LOGGER.info("同一邮箱邮件批量重发emailresendtogether__发票号码:" + dObject.getString("invoiceno"));
                    MsgResponse reponse = SendMsgEmailService.emailMultiDefaultOrBySelf(dObject,email);
                    // Only error code "0000" counts as success; any other code, including null,
                    // puts the invoice number in the failed list.
                    boolean emailUpdate = "0000".equals(reponse.getErrorCode());
                    if (emailUpdate) {
                        // A successful send overwrites the stored contact: the phone is blanked,
                        // the typed address becomes buyeremail, and pushstatus is set to "0".
                        dObject.set("buyerphone","");
                        dObject.set("buyeremail", email);
                        dObject.set("pushstatus", "0");
                        SaveServiceHelper.save(new DynamicObject[]{dObject});
                    } else {
                        strList.add(dObject.getString("invoiceno"));
                    }
                }
            }
        JSONObject returnMap = new JSONObject();
        returnMap.put("sendResult", strList);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Any answer other than Yes leaves the dialog open with nothing sent.
        if (MessageBoxResult.Yes != event.getResult()) {
            return;
        }
        if ("confirmResendMsg".equals(event.getCallBackId())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            JSONArray strList = JSONArray.parseArray("[]");
            // Reloads the invoices from pks, because only the callback id and the answer come back
            // with the event.
            Object[] pks = JSONArray.parseArray(customParams.get("pks").toString()).toArray();

            DynamicObject[] dObject = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            List<DynamicObject> resendDy = Arrays.stream(dObject).filter(invoice -> invoice.getInt("msgresendnum") < 5).collect(Collectors.toList());
            // If every invoice has reached the limit, a tip is shown and the dialog stays open.
            if (resendDy.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所选发票短信重发次数均超过限制，请重新选择", "InvoiceMessageResendLabelPlugin_13", "imc-sim-formplugin", new Object[0]));
                return;
            }

            // The file URL, SMS authorization and licence checks already passed before the confirm
            // box opened, so they are not run again here.
            doMsgAndEmailResends(strList, resendDy.toArray(new DynamicObject[0]));
            JSONObject sendResult = new JSONObject();
            sendResult.put("sendResult", strList);
            this.getView().returnDataToParent(sendResult);
            this.getView().close();
        }
    }
}
