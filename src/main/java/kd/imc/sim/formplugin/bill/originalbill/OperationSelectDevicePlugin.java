/*
 * Collects the device, terminal number and account for issuing invoices from original bills, then
 * hands them back to the form that opened this dialog. A click on prepare or issuepush checks the
 * open-invoice permission for the cached org. It then validates either the digital-account path or
 * the device and terminal binding, fills the result map through setReturnParams and closes.
 * beforeClick runs an anti-replay risk check over the "pks" ids passed in by the parent and may
 * cancel the click, and confirmCallBack unlocks that record on Yes and replays click. The
 * page-cache keys orgid, invoicetype, salertaxno, iselepaper and confirmAmount are only read here,
 * so they must be filled before these handlers run.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

public class OperationSelectDevicePlugin extends AbstractFormPlugin {

    /**
     * Each button key is also used as a message-box callback id in confirmCallBack; only ISSUEPUSH
     * sets the push flag is2MQ to true.
     */
    public static final String PREPARE = "prepare";
    public static final String ISSUEPUSH = "issuepush";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(PREPARE);
        addClickListeners(ISSUEPUSH);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        SelectDeviceUtil.initSelectDeviceView(this);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Lowercased before comparing with the lowercase constants, so a key with different casing
        // still matches.
        String key = c.getKey().toLowerCase();

        //验证操作人权限
        String orgIdStr = getPageCache().get("orgid");
        // Falls back to the current request's org when the cache has no orgid; a non-numeric
        // cached value makes Long.parseLong throw NumberFormatException.
        long orgIdCache = StringUtils.isBlank(orgIdStr) ? RequestContext.get().getOrgId() : Long.parseLong(orgIdStr);
        PermissionHelper.checkPermission("sim", "sim_original_bill", orgIdCache,
                ImcPermItemEnum.IMC_SIM_OPEN_INVOICE);

        //构建返回参数
        HashMap<String, Object> params = Maps.newHashMap();

        String invoiceType = getPageCache().get("invoicetype");
        String salerTaxNo = getPageCache().get("salertaxno");
        String isElePaper = getPageCache().get("iselepaper");
        params.put("salertaxno", salerTaxNo);
        // 是否推送
        boolean is2MQ = ISSUEPUSH.equals(key);

        // On the all-electronic or electronic-paper path no device is needed, so the device fields
        // are hidden and only the account goes back; prepare skips the login check entirely.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            // 隐藏设备和税控盘终端号
            getView().setVisible(Boolean.FALSE, new String[] {"jqbh", "terminalno"});
            params.put("account", getModel().getValue("account"));
            if(is2MQ) {
                // 检查是否需要登录业务端
                if (AllEleServiceHelper.isNeedLogin(this, params)) {
                    return;
                }
            }
        } else {
            Object deviceNo = getModel().getValue("jqbh");
            Object terminalNo = getModel().getValue("terminalno");

            // 验证是否输入设备号
            if (Objects.isNull(deviceNo)) {
                throw new KDBizException(ResManager.loadKDString("请选择开票设备", "OperationSelectDevicePlugin_0",
                    "imc-sim-formplugin", new Object[0]));
            }
            // 验证终端号是否绑定设备号
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgIdCache);
            EquipmentHelper.checkTerminalNo((String)deviceNo, saleInfo.getSaleTaxNo(), (String)terminalNo);

        }

        // A static method reached through this; it adds the device, merge and push values to the
        // map that already holds salertaxno and, on the account path, account.
        this.setReturnParams(params, is2MQ, getModel());

        getView().returnDataToParent(params);
        getView().close();
    }

    /**
     * 设置返回参数
     * @param params 返回参数模型
     * @param is2MQ 是否推送
     * @param model 数据模型
     */
    public static void setReturnParams(HashMap<String, Object> params, boolean is2MQ, IDataModel model) {
        params.put("jqbh", model.getValue("jqbh"));
        params.put("deviceNo", model.getValue("jqbh"));
        params.put("terminalNo", model.getValue("terminalno"));
        params.put("account", model.getValue("account"));
        params.put("isMergeBill", model.getValue("ismergebill"));
        params.put("isMergeBillDetail", model.getValue("ismergebilldetail"));
        params.put("is2MQ", is2MQ);
    }



    /**
     * 监听属性值改变
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("jqbh".equals(e.getProperty().getName())) {
            // Only the first row of the change set is read.
            String equipmentNo = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(equipmentNo)) {
                // A cleared device returns early and leaves the previous terminalno value in
                // place.
                return;
            }
            String orgIdCache = getPageCache().get("orgid");
            SaleInfo saleInfo = TaxUtils
                .getSaleInfoByOrg(StringUtils.isNotEmpty(orgIdCache) ? Long.parseLong(orgIdCache)
                    : RequestContext.get().getOrgId());
            // Refreshes the terminalno field with the terminals bound to the chosen device for the
            // org's seller tax number.
            EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfo.getSaleTaxNo(), "terminalno", false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 数电账号登录的回调
        if ("bdm_tax_login".equals(event.getActionId())) {
            autoAllLoginCallback(this, event);
        }
    }

    /**
     * Works on the plugin passed as that, so another form can reuse it: model values, view and
     * page cache all come from that form. A non-null response returns data with is2MQ true, then
     * sets the credit quota for the response tax number and closes. confirmAmount must be a
     * numeric cache entry, or new BigDecimal throws. A null response raises KDBizException.
     */
    public void autoAllLoginCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO)event.getReturnData();
        if (null != response) {
            HashMap<String, Object> params = Maps.newHashMap();
            //设置返回参数
            this.setReturnParams(params, true, that.getView().getModel());
            that.getView().returnDataToParent(params);
            // 设置可开额
            SelectDeviceUtil.setCreditQuota(that, response.getResponse().getTaxNo(),
                    new BigDecimal(that.getPageCache().get("confirmAmount")), true);
            that.getView().close();
        } else {
            throw new KDBizException(ResManager.loadKDString("数电票账号登录失败", "OperationSelectDevicePlugin_1",
                    "imc-sim-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button)source).getKey();
            if (PREPARE.equals(key) || ISSUEPUSH.equals(key)) {
                //防重复提交
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // 获取ids
                JSONArray idArr = (JSONArray)parameter.getCustomParam("pks");
                // A true result from riskControl cancels the click; a missing "pks" parameter
                // makes idArr null and idArr.toArray() throw.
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
        // Ignores message boxes whose callback id is not one of the two button keys.
        if (! (PREPARE.equals(callBackId) || ISSUEPUSH.equals(callBackId))) {
            return;
        }
        //防重复callback
        if (event.getResult() == MessageBoxResult.Yes) {
            // 解锁防重复id
            BillRiskControlService.unlockRiskRecord(this);
            // Calling click directly with a synthetic button does not go through beforeClick, so
            // the risk check is not repeated after the record has been unlocked.
            Button button = new Button();
            button.setKey(callBackId);
            ClickEvent clickEvent = new ClickEvent(button);
            this.click(clickEvent);
        }
    }

}
