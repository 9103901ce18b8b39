/*
 * Collects the filters for downloading red confirmation bills and hands them back to the calling
 * page as an AllEleRedConfirmDownLoadRequestDTO. New data gets a default date range and the org
 * from the caller, and the account is looked up from that org's seller tax number, both then and
 * whenever org changes. Pressing btnok runs beforeClick, which checks download permission and
 * whether a tax login is needed, and cancels the click on failure or when login is needed.
 * Otherwise click builds the request, returns it to the parent and closes the form. When a form
 * with action id bdm_tax_login closes with return data, the same request is built from
 * closedCallBack.
 */
package kd.imc.sim.formplugin.redconfirm;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

/**
 * 红字确认单下载条件，确认后将下载请求返回给父页面
 */
public class RedConfirmBillDownloadPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults to the month so far: opened on the 15th, the range runs from the 1st to the
        // 15th.
        Date today = new Date();
        this.getModel().setValue("applytime_start", DateUtils.getFirstDateOfMonth(today));
        this.getModel().setValue("applytime_end", today);
        this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParam("org"));
        // Called here directly because it reads org, which must already be set in the model.
        this.setRpaAccount();
    }

    private void setRpaAccount() {
        // Any failure, such as an empty org or no seller info, is swallowed, so the account field
        // just keeps its current value.
        try {
            // 按组织的销方税号带出账号
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
            SelectDeviceUtil.setAccount(this, saleInfo.getSaleTaxNo());
        } catch (Exception exception) {
            // 用户界面显示，出错不影响
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps account in step with the seller tax number of the newly chosen org.
        if ("org".equals(e.getProperty().getName())) {
            setRpaAccount();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Carries the seller tax number and account to the login check below.
        Map<String, Object> params = new HashMap<>(4);
        try {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(
                this.getModel().getValue("org"));
            // A failed check throws into the catch, which shows the message and cancels the click,
            // so click never runs.
            PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_DOWNLOAD);
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            params.put("salertaxno", saleInfo.getSaleTaxNo());
            params.put("account", this.getModel().getValue("account"));
        } catch (Exception exception) {
            this.getView().showErrorNotification(exception.getMessage());
            evt.setCancel(true);
            return;
        }
        // Cancelling here also stops click, so no request is returned while a login is needed.
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        downloadRedConfirmBill();
    }

    private void downloadRedConfirmBill() {
        AllEleRedConfirmDownLoadRequestDTO request = new AllEleRedConfirmDownLoadRequestDTO();
        request.setAccount((String)this.getModel().getValue("account"));
        request.setIdentity((String)this.getModel().getValue("applicantfw"));
        request.setStartDate(DateUtils.format((Date)this.getModel().getValue("applytime_start")));
        request.setEndDate(DateUtils.format((Date)this.getModel().getValue("applytime_end")));
        request.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(
            this.getModel().getValue("org")));
        request.setOtherSideName((String)this.getModel().getValue("otherSideName"));
        // updateHead comes from the caller's parameters, not from a field on this form.
        request.setUpdateHead((Boolean) this.getView().getFormShowParameter().getCustomParam("updateHead"));
        request.setOriginalInvoiceCode((String)this.getModel().getValue("originalinvoicecode"));
        request.setOriginalInvoiceNo((String)this.getModel().getValue("originalinvoiceno"));
        request.setRedConfirmBillNo((String)this.getModel().getValue("redconfirmbillno"));

        // The parent receives the DTO as return data, then this form closes.
        this.getView().returnDataToParent(request);
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Null return data means the child form closed without a result, so nothing is sent.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // Only the bdm_tax_login form leads to a download, which builds the same request the
        // button would.
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
            downloadRedConfirmBill();
        }
    }
}
