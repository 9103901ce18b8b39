/*
 * Drives the batch issuing dialog for pending VAT invoice records whose ids arrive in the form's
 * custom parameters. When the dialog opens it sums the count and amounts of the selected records
 * and caches the org, seller tax number, invoice type and invoice amount in the page cache. It
 * then sets up either the all-electric account and credit quota panel or the device, terminal and
 * paper roll panel, chosen from the first record. Clicking issue runs confirmBatch, which checks
 * the device or account login, resolves drawers and checks red-invoice tips before passing the
 * batch to BatchInvoiceControl, returning success to the parent and closing. Dialog callbacks
 * resume the flow: a tax platform login either continues issuing or refreshes the quota, and the
 * roll dialog sends the chosen roll to the device component.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.utils.BeanUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 开票窗口
 */
public class InvoiceBatchDialogListPlugin extends AbstractBatchDialogPlugin {
    private static final Log logger = LogFactory.getLog(InvoiceBatchDialogListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only these two controls are wired: the issue button starts confirmBatch and the roll
        // info image opens the paper roll picker.
        this.addClickListeners("issueinvoice", "imgvolumninfo");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if (source.getKey().equals("issueinvoice")) {
            confirmBatch();
        }else if("imgvolumninfo".equals(source.getKey())){
            popPaperInvoiceRollInfoDialog();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(Boolean.FALSE, new String[]{"customcontrolap"});
        // Only the first selected record is loaded; its org, seller tax number, invoice type and
        // device number stand for the whole batch when the dialog is set up.
        Object[] issueIds = getIssueIds();
        DynamicObject waitDynamic = BusinessDataServiceHelper.loadSingle(
            issueIds[0],
            EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        // The org id and seller tax number cached here are read back later by getOrderBy,
        // getBillOrgId and setAllEleCreditQuota, so they must be stored before those run.
        getPageCache().put("orgid", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid"))));
        getPageCache().put("salertaxno", waitDynamic.getString("salertaxno"));
        // Must run before setAllEleCreditQuota, because getAmt is what puts invoiceAmount into the
        // page cache that the quota calculation parses.
        setTotalCount();
        this.setListFilter();

        // Hides the quota panel by default; the all-electric branch below turns it on again and
        // fills in the figures.
        setAllEleCreditQuota(Boolean.FALSE);
        // All-electric invoices and electronic-paper records go through a tax platform account
        // rather than a device, so the device panel is hidden and the account selector is shown
        // and preset from the record.
        if (InvoiceUtils.isAllEInvoice(waitDynamic.getString("invoicetype")) || AllEleAuthHelper.isElePaper(waitDynamic.getString("iselepaper"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexdev"});
            setAllEleCreditQuota(Boolean.TRUE);
            getView().setVisible(Boolean.TRUE, new String[] {"accountflex"});
            SelectDeviceUtil.setAccount(this, waitDynamic.getString("salertaxno"));
            String account = waitDynamic.getString("account");
            if (StringUtils.isNotEmpty(account)) {
                getModel().setValue("account", account);
            }
        } else {
            // Device path: prefill the device and terminal, then show the paper roll panel only
            // when the device has a roll to pick.
            getView().setVisible(Boolean.FALSE, new String[]{"accountflex"});
            this.setJqbh(waitDynamic);
            try {
                // The roll panel starts hidden and read-only; changeDevice shows it again when
                // roll info is found.
                getView().setVisible(Boolean.FALSE, new String[]{"flexvolumninfo"});
                getView().setEnable(Boolean.FALSE, new String[]{"textvolumninfo"});
                DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(waitDynamic.getString("jqbh"), waitDynamic.getString("salertaxno"));
                // Equipment of type code 8 and devices that are not found skip the roll lookup
                // entirely.
                if(equipment != null && !"8".equals(equipment.getString("equipmenttype"))){
                    logger.info("批量开票预览初始化显示发票卷");
                    changeDevice(waitDynamic.getString("jqbh"), equipment.getString("equipmenttype"));
                }
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * Passing false just hides the panel; passing true also fetches the seller's credit quota and
     * shows what remains after this batch. Commas are stripped before parsing; for example, quota
     * text 10,000.00 with a cached invoice amount of 2500.00 gives 7500.00, which is passed
     * through getNumberFormat.
     */
    private void setAllEleCreditQuota(Boolean isVisible) {
        getView().setVisible(isVisible, new String[]{"alleleflex"});
        if (isVisible) {
            String creditQuotaStr = CreditQuotaHelper.getCreditQuota(this, getPageCache().get("salertaxno"));
            getModel().setValue("creditquota", creditQuotaStr);
            BigDecimal invoiceAmount = new BigDecimal(getPageCache().get("invoiceAmount"));
            getModel().setValue("remaincreditquota", CreditQuotaHelper.getNumberFormat(new BigDecimal(creditQuotaStr.replaceAll(",", "")).subtract(invoiceAmount)));
        }
    }

    /**
     * 批量开票单据排序
     */
    @Override
    public String getOrderBy(){
        // The org's issue setting decides the sort key. billno is appended as a tie-breaker, or
        // placed first when the key is splitorder. Example: no setting gives billno, splitorder
        // gives billno,splitorder, and any other key X gives X,billno.
        DynamicObject issueInvSetting = BusinessDataServiceHelper.loadSingleFromCache("bdm_issue_inv_setting",
                new QFilter("org", "=", Long.parseLong(getPageCache().get("orgid"))).toArray());
        String orderBy = "billno";
        if (null != issueInvSetting) {
            orderBy = issueInvSetting.getString("issueinvoiceorder");
        }
        if (!"billno".equals(orderBy)) {
            if ("splitorder".equals(orderBy)) {
                orderBy = String.format("%s,%s", "billno", orderBy);
            } else {
                orderBy = String.format("%s,%s", orderBy, "billno");
            }
        }
        return orderBy;
    }

    /**
     * Prefills the device only if it is enabled for the seller tax number, then lets
     * setEquipmentAndTerminaNo build the device and terminal choices; the record's terminal is
     * copied only when a device ended up selected.
     */
    private void setJqbh(DynamicObject waitDynamic) {
        String jqbh = waitDynamic.getString("jqbh");
        String sellerTaxNo = waitDynamic.getString("salertaxno");
        if(EquipmentHelper.isEnable(sellerTaxNo, jqbh)){
            getModel().setValue("jqbh", jqbh);
        }
        InvoiceBatchDialogListPlugin.setEquipmentAndTerminaNo(this, DynamicObjectUtil.getDynamicObjectLongValue(waitDynamic.get("orgid")));
        if (StringUtils.isNotBlank(getModel().getValue("jqbh"))) {
            getModel().setValue("terminalno", waitDynamic.getString("terminalno"));
        }
    }

    /**
     * Static helper callable by other form plugins. An org id of 0 falls back to the current
     * request's org, and that org's seller tax number drives the device and terminal setup of
     * fields jqbh and terminalno.
     */
    public static void setEquipmentAndTerminaNo(AbstractFormPlugin that, long orgId) {
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        EquipmentUtil.initEquipmentAndTerminal(that, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
    }

    /**
     * Reads the ids JSON array and invoiceType passed by the opener, caches both, and fills the
     * count, total, tax and invoice amount fields from one aggregate query.
     */
    private void setTotalCount() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        JSONArray jsonArray = (JSONArray)customParams.get("ids");
        getPageCache().put("ids", jsonArray.toJSONString());
        String invoiceType = ((String)customParams.get("invoiceType"));
        getPageCache().put("invoicetype", invoiceType);
        Map<String, Object> amtMap = getAmt(jsonArray.toArray());
        getModel().setValue("countfw", (amtMap.get("count")));
        getModel().setValue("totalamounttext", CreditQuotaHelper.getNumberFormat((BigDecimal)amtMap.get("totalAmount")));
        getModel().setValue("labelap", CreditQuotaHelper.getNumberFormat((BigDecimal)amtMap.get("taxAmount")));
        // Read back from the page cache, where getAmt stored it rounded to two places.
        BigDecimal invoiceAmount = new BigDecimal(getPageCache().get("invoiceAmount"));
        getModel().setValue("invoiceamounttext", CreditQuotaHelper.getNumberFormat(invoiceAmount));
    }

    /**
     * Builds one placeholder per id so the ids go in as bind parameters; three ids give WHERE
     * t.fid in (?,?,?). The aggregate returns a single row; null sums become zero and each amount
     * is rounded half up to two places, so 12.345 becomes 12.35.
     */
    private Map<String, Object> getAmt(Object[] ids) {
        // 获得金额和数量
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT count(1) as count,SUM(t.FTOTALTAX) as taxTotal,SUM(t.FTOTALAMOUNT) as totalAmount, SUM(T.FINVOICEAMOUNT) as invoiceAmount");
        sql.append(" FROM t_sim_vatinvoice t ");
        sql.append(" WHERE t.fid in (");
        for (int i = 0; i < ids.length; i++) {
            sql.append('?');
            if (i != ids.length - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        HashMap<String, Object> map = new HashMap<>();
        // Runs on the taxc route; try-with-resources closes the DataSet.
        try (DataSet ds = DB.queryDataSet("getInvoiceBatchAmt", new DBRoute("taxc"), sql.toString(), ids)){
            if (ds != null){
                for (Row data :ds) {
                    BigDecimal taxAmount =Objects.nonNull(data.getBigDecimal("taxTotal")) ?data.getBigDecimal("taxTotal"):BigDecimal.ZERO;
                    BigDecimal totalAmount =Objects.nonNull(data.getBigDecimal("totalAmount")) ?data.getBigDecimal("totalAmount"):BigDecimal.ZERO;
                    BigDecimal invoiceAmount =Objects.nonNull(data.getBigDecimal("invoiceAmount")) ?data.getBigDecimal("invoiceAmount"):BigDecimal.ZERO;
                    map.put("count", data.get("count"));
                    map.put("taxAmount", taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                    map.put("totalAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                    // The invoice amount goes to the page cache instead of the map, because
                    // setTotalCount and setAllEleCreditQuota both read it from there.
                    getPageCache().put("invoiceAmount", invoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                }
            }
        }
        return map;
    }


    /**
     * 确定方法()
     */
    public void confirmBatch() {
        try {
            // Reads the device, terminal and account from the dialog, and loads the selected
            // records as full entities.
            String devNo = (String)getModel().getValue("jqbh");
            String terminalNo = (String)getModel().getValue("terminalno");
            String allEAccount = (String)getModel().getValue("account");
            DynamicObject[] batchList = getDynamicObjects("sim_vatinvoice");
            boolean allEleFlag = false;
            // The first record decides the route for the whole batch, as in afterCreateNewData.
            if (InvoiceUtils.isAllEInvoice(batchList[0].getString("invoicetype")) || AllEleAuthHelper.isElePaper(batchList[0].getString("iselepaper"))) {
                HashMap<String, Object> param = Maps.newHashMap();
                param.put("salertaxno", batchList[0].getString("salertaxno"));
                param.put("account", allEAccount);
                // When a login is needed the method stops here; issuing resumes in closedCallBack
                // under action bdm_tax_login.
                if (AllEleServiceHelper.isNeedLogin(this, param)) {
                    return;
                }
                allEleFlag = true;
            } else {
                // The device route needs a device, a resolved drawer for each record and a
                // terminal valid for the org's seller tax number; warpDrawer and checkTerminalNo
                // throw on failure, and the catch blocks below show the message.
                if (StringUtils.isBlank(devNo)) {
                    getView().showErrorNotification(ResManager.loadKDString("请选中一个设备","InvoiceBatchDialogListPlugin_0", "imc-sim-formplugin",new Object[] {}));
                    return;
                }
                long orgId = RequestContext.get().getOrgId();
                // Starts with the request org and takes the first record's org when that record is
                // present.
                if (batchList[0] != null) {
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(batchList[0].get("orgid"));
                }
                warpDrawer(devNo, batchList, orgId);
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
                EquipmentHelper.checkTerminalNo(devNo, saleInfo.getSaleTaxNo(), terminalNo);
            }

            // Once any record sets the tip flag, later records skip the red lookups and only
            // receive the account.
            boolean isShowTip = false;
            for (DynamicObject invoice : batchList) {
                DynamicObject[] reds = null;
                // 已经有红字信息不弹出是否走流程的提示框。

                if(isShowTip){
                    if(allEleFlag) {
                        invoice.set("account", allEAccount);
                    }
                    continue;
                }

                //蓝红冲红票
                if (InvoiceUtils.isRedInfo(invoice)) {
                    QFilter filter = new QFilter("infocode", "=", invoice.getString("infocode"))
                            .and("org","=",DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid")));
                    reds = BusinessDataServiceHelper.load("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info"), filter.toArray());
                }
                //全电红字票
                if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.get("issuetype")) && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))){
                    QFilter filter = RedConfirmHelper.getFilter(invoice.getString("infocode"), DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid")));
                    reds = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info"), filter.toArray());
                }
                if(ArrayUtils.isNotEmpty(reds)){
                    isShowTip = BotpHelper.isRedConfirmOrInfoNeedShowArTips(reds);
                }
                // A red invoice that had no lookup at all falls back to a per-invoice check.
                if(Objects.isNull(reds)&& IssueType.RED_INVOICE.getTypeCode().equals(invoice.get("issuetype"))){
                    isShowTip = BotpHelper.isRedNeedShowArTip(invoice);
                }
                if(allEleFlag) {
                    invoice.set("account", allEAccount);
                }
            }
            // The tip is shown for eight seconds and does not stop issuing.
            if (isShowTip) {
                getView().showTipNotification(String.format(ResManager.loadKDString("待开发票中%s","InvoiceBatchDialogListPlugin_7", "imc-sim-formplugin", new Object[] {}),
                        BotpHelper.getRedFiTip()), 8000);
            }

            batchOpenInvoice(devNo, terminalNo, batchList);
        } catch (KDBizException exception) {
            getView().showErrorNotification(exception.getMessage());
        } catch (MsgException exception) {
            getView().showErrorNotification(exception.getErrorMsg());
        } catch (Exception exception) {
            getView().showErrorNotification(exception.toString());
        } finally {
            getView().hideLoading();
        }
    }

    /**
     * Stamps the current user as operator on every record, hands the batch to BatchInvoiceControl,
     * then returns success to the parent and closes; if doBatchInvoice throws, the dialog is not
     * closed and the caller handles the error.
     */
    private void batchOpenInvoice(String devNo, String terminalNo, DynamicObject[] batchList) {
        getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中","InvoiceBatchDialogListPlugin_2", "imc-sim-formplugin",new Object[] {})));
        long user = Long.parseLong(RequestContext.get().getUserId());
        for(DynamicObject invoice : batchList){
            invoice.set("invoicingoperator", user);
        }
        BatchInvoiceControl.doBatchInvoice(devNo,terminalNo,batchList);
        getView().returnDataToParent("success");
        getView().close();
    }

    /**
     * For each record, the strategy helper resolves the drawer, payee and reviewer from the
     * record's own values, the org and the device; a blank drawer aborts with a KDBizException
     * naming the device.
     */
    private void warpDrawer(String devNo, DynamicObject[] batchList, long orgId) {
        for (DynamicObject waitInvoice : batchList) {
            DrawerInfo drawerInfo = DrawerStrategyHelper.getDrawerInfoNonOriginalBill(waitInvoice.getString("drawer"),
                waitInvoice.getString("payee"),
                waitInvoice.getString("reviewer"),orgId,devNo);
            if (StringUtils.isEmpty(drawerInfo.getDrawer())) {
                throw new KDBizException(String.format(ResManager.loadKDString("设备%s开票人为空，无法开票","InvoiceBatchDialogListPlugin_3",
                    "imc-sim-formplugin",new Object[] {}),devNo));
            }
            waitInvoice.set("drawer", drawerInfo.getDrawer());
            waitInvoice.set("payee", drawerInfo.getPayee());
            waitInvoice.set("reviewer", drawerInfo.getReviewer());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only device changes matter; clearing the device does nothing.
        if ("jqbh".equals(e.getProperty().getName())) {
            String equipmentNo = (String)e.getChangeSet()[0].getNewValue();
            if(StringUtils.isBlank(equipmentNo)){
                return;
            }
            SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(getBillOrgId());
            // Terminal choices reload for the new device under the seller tax number of the cached
            // org.
            EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfoByOrg.getSaleTaxNo(), "terminalno", false);
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo, saleInfoByOrg.getSaleTaxNo());
            // The roll info refresh follows the same type 8 exclusion as afterCreateNewData; its
            // business errors become notifications.
            if(!"8".equals(equipment.getString("equipmenttype"))) {
                try {
                    changeDevice(String.valueOf(e.getChangeSet()[0].getNewValue()), equipment.getString("equipmenttype"));
                } catch (KDBizException ex) {
                    getView().showErrorNotification(ex.getMessage());
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Dialogs closed without an action id are ignored.
        if (actionId == null) {
            return;
        }
        if ("callback_sim_invoice_volumn_info_dialog".equals(actionId)) {
            handleSelectInvoiceVolumn(event);
        }

        if ("bdm_tax_login".equals(actionId)) {
            // A null return means the login failed. A response tagged with the credit quota
            // request path came from the quota refresh, so only the quota is recalculated; any
            // other login continues the issuing that confirmBatch paused.
            AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) event.getReturnData();
            if (null != response) {
                if (AllEleInterfaceTypeEnum.QUERY_CREDIT_QUOTA.getRequestPath().equals(response.getCustomParams().get("request_path"))) {
                    // 如果是查询额度回调再次调用查询接口
                    setAllEleCreditQuota(Boolean.TRUE);
                    return;
                }

                // Records are reloaded, stamped with the chosen account and issued with an empty
                // device and terminal, since the all-electric route uses no device.
                DynamicObject[] invoices = getDynamicObjects("sim_vatinvoice");
                if (invoices != null && invoices.length > 0) {
                    String allEAccount = (String)getModel().getValue("account");
                    for (DynamicObject invoiceObj : invoices) {
                        invoiceObj.set("account", allEAccount);
                    }
                }
                batchOpenInvoice("", "", invoices);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("登录失败，请检查数电账号","InvoiceBatchDialogListPlugin_4",
                    "imc-sim-formplugin",new Object[] {}));
            }
        }
    }

    /**
     * 处理发票卷选择弹窗的回调
     */
    public void handleSelectInvoiceVolumn(ClosedCallBackEvent event) {
        // The roll dialog returns invoice_code and invoice_num; an empty map means nothing was
        // chosen. The pair is posted to the device's component service as a set invoice volume
        // request with the default terminal, and a nonzero errcode raises a KDBizException with
        // its description.
        Map map = (Map) event.getReturnData();
        if (MapUtils.isNotEmpty(map)) {
            String invoiceCode = ObjectUtils.defaultIfNull(map.get("invoice_code"), "").toString();
            String invoiceNum = ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString();
            Map<String, String> sjdMap = new HashMap<>();
            sjdMap.put("fpdm", invoiceCode);
            sjdMap.put("fphm", ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString());
            sjdMap.put("kpzl", "2");
            String deviceId = ObjectUtils.defaultIfNull(getModel().getValue("jqbh"), "").toString();
            // Without a selected device there is no component URL, so the choice is dropped.
            if (StringUtils.isEmpty(deviceId)) return;
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(getBillOrgId());
            ComponentResponse componentResponse = ComponentServiceHelper.doPost( ComponentServiceHelper.getComponentRequestUrl(deviceId),
                    JSON.toJSONString(new ComponentRequest(ComponentInterfaceTypeEnum.SETINVOICEVOLUME.getCzlx(), sjdMap, null, saleInfo.getDefaultTerminal())), Map.class);
            if (!"0".equals(componentResponse.getErrcode())) {
                throw new KDBizException(String.format(ResManager.loadKDString("选择发票卷异常(%s)","InvoiceBatchDialogListPlugin_8",
                    "imc-sim-formplugin",new Object[] {}), componentResponse.getDescription()));
            }
            // The display text adds the form type description derived from the invoice code.
            String lc = InvoiceUtils.getInvoiceFormsType(invoiceCode).getDesc();
            String volumnInfoStr = String
                .format(ResManager.loadKDString("发票代码: %1$s 起始号码: %2$s %3$s","InvoiceBatchDialogListPlugin_9",
                    "imc-sim-formplugin",new Object[] {}), invoiceCode, invoiceNum, lc);
            getModel().setValue("textvolumninfo", volumnInfoStr);
        }
    }

    /**
     * Resets the roll panel and its cached text first, so a device without roll support leaves
     * nothing stale on screen.
     */
    private void changeDevice(String equipmentNo, String equipmentType) {
        getView().setVisible(Boolean.FALSE, new String[]{"flexvolumninfo"});
        getView().setEnable(Boolean.FALSE, new String[]{"textvolumninfo"});
        getPageCache().put("textvolumninfo", null);

        String invoiceType = getPageCache().get("invoicetype");
        // Both the cached invoice type and the equipment type must allow roll selection.
        if(!EquipmentHelper.checkIsSupportSelectInvoiceRoll(invoiceType, equipmentType)){
            return;
        }

        PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO = EquipmentHelper.queryPaperInvoiceRollInfo(invoiceType,
            equipmentNo);
        if (paperInvoiceRollInfoDTO == null || CollectionUtils.isEmpty(paperInvoiceRollInfoDTO.getVolumn())) {
            return;
        }
        getView().setVisible(Boolean.TRUE, new String[]{"flexvolumninfo"});
        for (PaperInvoiceRollInfoDTO.RollInfo volumn : paperInvoiceRollInfoDTO.getVolumn()) {
            // Shows the roll whose code matches the current invoice and whose range covers the
            // current number, from the roll's start number up by its amount; for example, start
            // 100, amount 50 and current 120 match. Numbers are parsed as long, and the first
            // match wins.
            if (paperInvoiceRollInfoDTO.getInfo().getInvoice_code().equals(volumn.getInvoice_code())
                && Long.parseLong(paperInvoiceRollInfoDTO.getInfo().getInvoice_num()) >= Long.parseLong(volumn.getInvoice_num())
                && Long.parseLong(paperInvoiceRollInfoDTO.getInfo().getInvoice_num()) <= Long.parseLong(volumn.getInvoice_num()) + Long.parseLong(volumn.getAmount())){
                String lc = InvoiceUtils.getInvoiceFormsType(volumn.getInvoice_code()).getDesc();
                String volumnInfoStr = String
                    .format(ResManager.loadKDString("发票代码: %1$s 起始号码: %2$s %3$s","InvoiceBatchDialogListPlugin_9",
                        "imc-sim-formplugin",new Object[] {}), volumn.getInvoice_code(), volumn.getInvoice_num(), lc);
                getModel().setValue("textvolumninfo", volumnInfoStr);
                break;
            }
        }
    }

    private void popPaperInvoiceRollInfoDialog() {
        // A missing device becomes an empty string; the roll dialog opens only when info comes
        // back, and closing it returns through closedCallBack with the action id given here.
        String equipmentNo = ObjectUtils.defaultIfNull(getModel().getValue("jqbh"), "").toString();
        PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO = EquipmentHelper.queryPaperInvoiceRollInfo(getPageCache().get("invoicetype"), equipmentNo);
        if (paperInvoiceRollInfoDTO != null) {
            Map<String, Object> params = BeanUtil.objectToMap(paperInvoiceRollInfoDTO);
            ViewUtil.openDialog(this, params, "sim_invoice_volumn_info", "callback_sim_invoice_volumn_info_dialog");
        }
    }

    private Long getBillOrgId() {
        Long orgId;
        // Parses the cached org id; if it is missing or not a number, Long.valueOf throws and the
        // request org is used instead.
        try {
            orgId = Long.valueOf(getPageCache().get("orgid"));
        } catch (Exception ignore) {
            orgId = RequestContext.get().getOrgId();
        }
        return orgId;
    }

}
