/*
 * Shows a dialog list of the invoices whose ids arrive in the "ids" custom parameter, lets the
 * user pick a device and terminal, and issues a new batch of invoices built from them.
 * afterCreateNewData loads the invoices, fills jqbh and terminalno, writes the summary label and
 * filters the list; it also stores "orgid", "ids" and "invoicetype" in the page cache for the
 * later handlers. Changing jqbh refreshes the terminal and paper-roll display, the roll dialog's
 * close callback sends the chosen roll to the device component service, and issueinvoice copies
 * each invoice through InvalidInvoiceControl.getReIssueInvoice and passes the copies to
 * BatchInvoiceControl.doBatchInvoice.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.BeanUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvalidReIssueDialogListPlugin extends AbstractListPlugin {
    /**
     * Used only by the three failure branches of confirmBatch.
     */
    private static final Log logger = LogFactory.getLog(InvalidReIssueDialogListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both keys must be registered here, or click never receives events for the issue button
        // or the roll-info image.
        this.addClickListeners(new String[]{"issueinvoice", "imgvolumninfo"});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        // issueinvoice reissues every id passed in by the opener, not just the rows selected in
        // the list.
        if (source.getKey().equals("issueinvoice")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONArray jsonArray = (JSONArray)customParams.get("ids");
            this.confirmBatch(jsonArray);
        } else if ("imgvolumninfo".equals(source.getKey())) {
            // The roll dialog's result comes back through closedCallBack, under the action id set
            // in popPaperInvoiceRollInfoDialog.
            this.popPaperInvoiceRollInfoDialog();
        }

    }

    /**
     * The order matters: orgid is cached before anything reads it, and setTotalCount caches
     * invoicetype before changeDevice needs it to query the device's paper rolls.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        JSONArray jsonArray = (JSONArray)customParams.get("ids");
        QFilter pkFilter = new QFilter("id", "in", jsonArray.toArray());
        // Only the first loaded invoice decides the org, device and terminal defaults; the other
        // invoices do not affect them.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), pkFilter.toArray());
        if (invoiceArray.length > 0) {
            // The org id is cached as a string so propertyChanged and handleSelectInvoiceVolumn
            // can rebuild the seller info later; when no invoice loads, nothing is stored and
            // those handlers use the request's org.
            this.getPageCache().put("orgid", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(invoiceArray[0].get("orgid"))));
            String sellerTaxNo = invoiceArray[0].getString("salertaxno");
            String jqbh = invoiceArray[0].getString("jqbh");
            // The invoice's own device is preset only when EquipmentHelper reports it enabled for
            // that seller tax number; setEquipmentAndTerminaNo then initialises the device and
            // terminal fields for the org.
            if (EquipmentHelper.isEnable(sellerTaxNo, jqbh)) {
                this.getModel().setValue("jqbh", invoiceArray[0].getString("jqbh"));
            }

            this.setEquipmentAndTerminaNo(invoiceArray[0].getDynamicObject("orgid").getLong("id"));
            // The invoice's terminal number is copied only when jqbh is still non-blank after that
            // initialisation.
            if (StringUtils.isNotBlank(this.getModel().getValue("jqbh"))) {
                this.getModel().setValue("terminalno", invoiceArray[0].getString("terminalno"));
            }
        } else {
            // Zero makes setEquipmentAndTerminaNo use the request's current org.
            this.setEquipmentAndTerminaNo(0L);
        }

        this.setTotalCount();

        try {
            // The roll panel starts hidden and its text read-only; changeDevice shows the panel
            // again only when the device reports a roll.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexvolumninfo"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"textvolumninfo"});
            // Any exception in this block, including one from the equipment lookup, becomes an
            // error notification, so setListFilter below still runs.
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(invoiceArray[0].getString("jqbh"), invoiceArray[0].getString("salertaxno"));
            // Devices whose equipmenttype is "8" skip the roll lookup.
            if (StringUtils.isNotBlank(this.getModel().getValue("jqbh")) && !"8".equals(equipment.getString("equipmenttype"))) {
                this.changeDevice(ObjectUtils.defaultIfNull(this.getModel().getValue("jqbh"), "").toString());
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }

        this.setListFilter();
    }

    /**
     * A zero orgId means the request's current org; that org's seller tax number is passed to
     * EquipmentUtil, which fills the jqbh and terminalno fields.
     */
    public void setEquipmentAndTerminaNo(long orgId) {
        orgId = orgId == 0L ? RequestContext.get().getOrgId() : orgId;
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        EquipmentUtil.initEquipmentAndTerminal(this, orgId, saleInfo.getSaleTaxNo(), "jqbh", "terminalno", true);
    }

    private void setTotalCount() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object tips = customParams.get("tips");
        // Only the presence of a non-empty tips value matters; its content is never shown.
        if (!kd.bos.orm.util.StringUtils.isEmpty(tips)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据中包含了'空白作废'发票，已为您自动忽略。", "InvalidReIssueDialogListPlugin_0", "imc-sim-formplugin", new Object[0]));
        }

        JSONArray jsonArray = (JSONArray)customParams.get("ids");
        this.getPageCache().put("ids", jsonArray.toJSONString());
        String invoiceType = (String)customParams.get("invoiceType");
        this.getPageCache().put("invoicetype", invoiceType);
        Map<String, Object> amtMap = this.getAmt(jsonArray.toArray());
        // %1$s takes the count, %2$s the price-tax total and %3$s the tax, read from the keys
        // getAmt returns; the amounts are already two-decimal strings.
        String s = ResManager.loadKDString("总计：开票份数 %1$s 份，价税合计 %2$s 元，税额 %3$s 元。", "InvalidReIssueDialogListPlugin_5", "imc-sim-formplugin", new Object[0]);
        String format = String.format(s, amtMap.get("count"), amtMap.get("totalAmount"), amtMap.get("taxAmount"));
        this.getModel().setValue("labelap", format);
    }

    private void setListFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        JSONArray jsonArray = (JSONArray)customParams.get("ids");
        this.getPageCache().put("ids", jsonArray.toJSONString());
        BillList billList = (BillList)this.getView().getControl("billlistap");
        FilterParameter fp = new FilterParameter();
        // The list control shows only records whose id is in the passed array; refreshData reloads
        // it with that filter.
        fp.setFilter(new QFilter("id", "in", jsonArray.toArray()));
        billList.setFilterParameter(fp);
        billList.refreshData();
    }

    /**
     * Builds one placeholder per id so the ids are bound as parameters, e.g. three ids give "in
     * (?,?,?)", and sums FTOTALTAX and FTOTALAMOUNT on the taxc route. The map returned holds
     * count, taxAmount and totalAmount from the single aggregate row.
     */
    private Map<String, Object> getAmt(Object[] ids) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT count(1) as count,SUM(t.FTOTALTAX) as taxTotal,SUM(t.FTOTALAMOUNT) as totalAmount ");
        sql.append(" FROM t_sim_vatinvoice t ");
        sql.append(" WHERE t.fid in (");

        for(int i = 0; i < ids.length; ++i) {
            sql.append('?');
            if (i != ids.length - 1) {
                sql.append(',');
            }
        }

        sql.append(')');
        HashMap<String, Object> map = new HashMap();
        DataSet ds = DB.queryDataSet("getInvoiceAmt", new DBRoute("taxc"), sql.toString(), ids);

        try {
            if (ds != null) {
                Iterator iterator = ds.iterator();

                while(iterator.hasNext()) {
                    Row data = (Row)iterator.next();
                    // SUM can yield null; nulls become zero so the formatting below does not fail.
                    BigDecimal taxAmount = data.getBigDecimal("taxTotal") != null ? data.getBigDecimal("taxTotal") : BigDecimal.ZERO;
                    BigDecimal totalAmount = data.getBigDecimal("totalAmount") != null ? data.getBigDecimal("totalAmount") : BigDecimal.ZERO;
                    map.put("count", data.get("count"));
                    // Mode 4 is BigDecimal.ROUND_HALF_UP, so a sum of 6.005 is shown as "6.01".
                    map.put("taxAmount", taxAmount.setScale(2, 4).toString());
                    map.put("totalAmount", totalAmount.setScale(2, 4).toString());
                }
            }
        } catch (Throwable error) {
            // On failure the DataSet is still closed, any close error is attached to the original
            // as suppressed, and the original is rethrown; the success path closes it below.
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }

            throw error;
        }

        if (ds != null) {
            ds.close();
        }

        return map;
    }

    /**
     * Validates the device, checks permission and terminal, builds one re-issue copy per loaded
     * invoice, binds each to the chosen device and drawers, and issues them as one batch.
     */
    public void confirmBatch(JSONArray jsonArray) {
        try {
            Object devNo = this.getModel().getValue("jqbh");
            Object terminalNo = this.getModel().getValue("terminalno");
            // Stops before loading anything when no device is chosen; the terminal number is
            // checked later by checkTerminalNo.
            if (StringUtils.isBlank(devNo)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选中一个设备", "InvalidReIssueDialogListPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }

            DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(jsonArray.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            int length = 0;
            SaleInfo saleInfo;
            // With no loaded invoices there is no permission check, the seller info comes from the
            // current org, and doBatchInvoice receives a zero-length array.
            if (invoiceArray.length == 0) {
                saleInfo = TaxUtils.getSaleInfoByOrg();
            } else {
                // Re-issue permission is checked against the first invoice's org only.
                PermissionHelper.checkPermission("sim", "sim_invoice_invalid", DynamicObjectUtil.getDynamicObjectLongValue(invoiceArray[0].get("orgid")), ImcPermItemEnum.IMC_RE_ISSUE);
                saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(invoiceArray[0].get("orgid")));
                length = invoiceArray.length;
            }

            // This check runs before any copy is built, so a rejected device and terminal pairing
            // aborts the whole batch.
            EquipmentHelper.checkTerminalNo((String)devNo, saleInfo.getSaleTaxNo(), (String)terminalNo);
            DynamicObject[] reIssueInvoiceArray = new DynamicObject[length];
            // All invoices from one click share this belongNo, e.g. for request org 100 it is
            // "ZFPC_100_" followed by UUID.getBatchNumber().
            String belongNo = String.format("ZFPC_%d_%s", RequestContext.get().getOrgId(), UUID.getBatchNumber());

            // Copies keep the order of the loaded invoices: reIssueInvoiceArray[i] comes from
            // invoiceArray[i].
            for(int i = 0; i < invoiceArray.length; ++i) {
                DynamicObject invoiceDynamicObject = invoiceArray[i];
                DynamicObject reIssueInvoice = InvalidInvoiceControl.getReIssueInvoice(invoiceDynamicObject, belongNo);
                reIssueInvoiceArray[i] = reIssueInvoice;
            }

            DynamicObject[] invoices = reIssueInvoiceArray;
            int invoiceCount = reIssueInvoiceArray.length;

            // The chosen device replaces whatever jqbh each copy carried, and drawer fields are
            // set per invoice after that.
            for(int index = 0; index < invoiceCount; ++index) {
                DynamicObject invoice = invoices[index];
                invoice.set("jqbh", devNo);
                DrawerStrategyHelper.setOtherObjDrawers(invoice);
            }

            ArrayList<DynamicObject> reInvoiceList = new ArrayList();
            Collections.addAll(reInvoiceList, reIssueInvoiceArray);
            // The list holds the same objects as reIssueInvoiceArray, so any changes the mark
            // processing makes to them reach doBatchInvoice.
            InvoiceUtils.dealInvoicesListMark(new HashMap(), reInvoiceList);
            BatchInvoiceControl.doBatchInvoice(devNo, terminalNo, reIssueInvoiceArray);
            // The parent receives "success" only after doBatchInvoice returns without throwing; on
            // an exception the dialog stays open with a notification.
            this.getView().returnDataToParent("success");
            this.getView().close();
        } catch (KDBizException exception) {
            logger.error("reissueException", exception);
            this.getView().showErrorNotification(exception.getMessage());
        } catch (MsgException exception) {
            logger.error("reissueException", exception);
            this.getView().showErrorNotification(exception.getErrorMsg());
        } catch (Exception exception) {
            logger.error("reissueException", exception);
            this.getView().showErrorNotification(exception.toString());
        }

    }

    /**
     * Reacts only to jqbh; a blank new value returns without touching the terminal or roll fields.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        if ("jqbh".equals(e.getProperty().getName())) {
            String equipmentNo = (String)e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(equipmentNo)) {
                return;
            }

            String orgStr = this.getPageCache().get("orgid");
            // The seller tax number comes from the cached org of the first invoice, or from the
            // request org when none was cached.
            SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(!StringUtils.isBlank(orgStr) ? Long.parseLong(orgStr) : RequestContext.get().getOrgId());
            EquipmentUtil.showTerminalNo(this, equipmentNo, saleInfoByOrg.getSaleTaxNo(), "terminalno", false);
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(equipmentNo, saleInfoByOrg.getSaleTaxNo());
            // As in afterCreateNewData, type "8" devices skip changeDevice; a KDBizException from
            // it is shown as a notification, other exceptions propagate.
            if (!"8".equals(equipment.getString("equipmenttype"))) {
                try {
                    this.changeDevice(String.valueOf(e.getChangeSet()[0].getNewValue()));
                } catch (KDBizException ex) {
                    this.getView().showErrorNotification(ex.getMessage());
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
            this.handleSelectInvoiceVolumn(event);
        }

    }

    /**
     * Sends the roll picked in the dialog to the device: fpdm and fphm carry its code and number,
     * kpzl is fixed at "2", and the seller's default terminal goes with the request. Nothing
     * happens if the dialog returned no data or jqbh is blank.
     */
    public void handleSelectInvoiceVolumn(ClosedCallBackEvent event) {
        Map map = (Map)event.getReturnData();
        if (MapUtils.isNotEmpty(map)) {
            String invoiceCode = ObjectUtils.defaultIfNull(map.get("invoice_code"), "").toString();
            String invoiceNum = ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString();
            Map<String, String> sjdMap = new HashMap();
            sjdMap.put("fpdm", invoiceCode);
            sjdMap.put("fphm", ObjectUtils.defaultIfNull(map.get("invoice_num"), "").toString());
            sjdMap.put("kpzl", "2");
            String deviceId = ObjectUtils.defaultIfNull(this.getModel().getValue("jqbh"), "").toString();
            if (StringUtils.isEmpty(deviceId)) {
                return;
            }

            String orgStr = this.getPageCache().get("orgid");
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(!StringUtils.isBlank(orgStr) ? Long.parseLong(orgStr) : RequestContext.get().getOrgId());
            ComponentRequest componentRequest = new ComponentRequest(ComponentInterfaceTypeEnum.SETINVOICEVOLUME.getCzlx(), sjdMap, (Map)null, saleInfo.getDefaultTerminal());
            ComponentResponse componentResponse = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(deviceId), JSON.toJSONString(componentRequest), Map.class);
            // Any errcode other than "0" throws a KDBizException with the service description, and
            // the roll text stays unchanged.
            if (!"0".equals(componentResponse.getErrcode())) {
                throw new KDBizException(String.format(ResManager.loadKDString("选择发票卷异常(%s)", "InvalidReIssueDialogListPlugin_6", "imc-sim-formplugin", new Object[0]), componentResponse.getDescription()));
            }

            // The roll text combines the returned code and starting number with the description of
            // the form type derived from the invoice code.
            String lc = InvoiceUtils.getInvoiceFormsType(invoiceCode).getDesc();
            String s = ResManager.loadKDString("发票代码: %1$s 起始号码: %2$s %3$s", "InvalidReIssueDialogListPlugin_7", "imc-sim-formplugin", new Object[0]);
            String volumnInfoStr = String.format(s, invoiceCode, invoiceNum, lc);
            this.getModel().setValue("textvolumninfo", volumnInfoStr);
        }

    }

    /**
     * Resets the roll panel; then, if the device type supports roll selection for the cached
     * invoice type and reports at least one roll, shows the panel and fills the text from the
     * first roll that contains the device's current invoice number.
     */
    private void changeDevice(String equipmentNo) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexvolumninfo"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"textvolumninfo"});
        // The cached roll text is cleared on every device change, even when no roll is found
        // afterwards.
        this.getPageCache().put("textvolumninfo", null);
        String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
        String invoiceType = this.getPageCache().get("invoicetype");
        if (!EquipmentHelper.checkIsSupportSelectInvoiceRoll(invoiceType, equipmentType)) {
            return;
        }

        PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO = EquipmentHelper.queryPaperInvoiceRollInfo(invoiceType, equipmentNo);
        if (paperInvoiceRollInfoDTO == null || CollectionUtils.isEmpty(paperInvoiceRollInfoDTO.getVolumn())) {
            return;
        }

        this.getView().setVisible(Boolean.TRUE, new String[]{"flexvolumninfo"});
        // If no roll matches, the panel stays visible and the model's textvolumninfo keeps its
        // earlier value.
        Iterator volumnIterator = paperInvoiceRollInfoDTO.getVolumn().iterator();

        // find the roll containing the current invoice number
        while(true) {
            PaperInvoiceRollInfoDTO.RollInfo volumn;
            // A roll is skipped when its code differs from the current code, when the current
            // number is below its start, or when it is above start plus amount; e.g. start 1000
            // and amount 50 accept 1000 to 1050, so 1030 matches and 1060 does not.
            do {
                do {
                    do {
                        if (!volumnIterator.hasNext()) {
                            return;
                        }

                        volumn = (PaperInvoiceRollInfoDTO.RollInfo)volumnIterator.next();
                    } while(!paperInvoiceRollInfoDTO.getInfo().getInvoice_code().equals(volumn.getInvoice_code()));
                } while(Long.parseLong(paperInvoiceRollInfoDTO.getInfo().getInvoice_num()) < Long.parseLong(volumn.getInvoice_num()));
            } while(Long.parseLong(paperInvoiceRollInfoDTO.getInfo().getInvoice_num()) > Long.parseLong(volumn.getInvoice_num()) + Long.parseLong(volumn.getAmount()));

            // The first matching roll wins; break ends the search.
            String lc = InvoiceUtils.getInvoiceFormsType(volumn.getInvoice_code()).getDesc();
            String s = ResManager.loadKDString("发票代码: %1$s 起始号码: %2$s %3$s", "InvalidReIssueDialogListPlugin_7", "imc-sim-formplugin", new Object[0]);
            String volumnInfoStr = String.format(s, volumn.getInvoice_code(), volumn.getInvoice_num(), lc);
            this.getModel().setValue("textvolumninfo", volumnInfoStr);
            break;
        }

    }

    /**
     * Opens the roll dialog with the DTO's fields as a map; jqbh defaults to "" when empty, and no
     * dialog opens if queryPaperInvoiceRollInfo returns null.
     */
    private void popPaperInvoiceRollInfoDialog() {
        String equipmentNo = ObjectUtils.defaultIfNull(this.getModel().getValue("jqbh"), "").toString();
        PaperInvoiceRollInfoDTO paperInvoiceRollInfoDTO = EquipmentHelper.queryPaperInvoiceRollInfo(this.getPageCache().get("invoicetype"), equipmentNo);
        if (paperInvoiceRollInfoDTO != null) {
            Map<String, Object> map = BeanUtil.objectToMap(paperInvoiceRollInfoDTO);
            ViewUtil.openDialog(this, map, "sim_invoice_volumn_info", "callback_sim_invoice_volumn_info_dialog");
        }

    }
}
