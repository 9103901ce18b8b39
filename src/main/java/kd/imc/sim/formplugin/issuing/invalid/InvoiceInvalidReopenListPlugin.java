/*
 * Runs the list of voided invoices that can be reissued. setFilter limits the rows to
 * invoicestatus "6". The reissue button checks the selection in order: it must not be empty, it
 * must pass the org permission check, the first record's org must have sale info, it must pass
 * BatchInvoiceControl.checkSelectData (which gives the invoice type), and no record may have been
 * blank-voided. Only then does it open the preview dialog with the ids and the invoice type.
 * Hyperlinks on reorderno and invoiceno go through invalidHyperLinkClick, which builds the page
 * parameters and a display form id chosen by invoice type. closedCallBack shows a message that
 * depends on the returned value and refreshes the list on every close.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.formplugin.issuing.AbstractVatInvoiceListPlugin;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

import org.apache.commons.lang.StringUtils;

/**
 * 重开发票
 *
 */
public class InvoiceInvalidReopenListPlugin extends AbstractVatInvoiceListPlugin {

    /**
     * The same string is used as the dialog form id and as its action id, so closedCallBack can
     * tell when the preview dialog closes.
     */
    private static final String SIM_INVALID_PREVIEW_LIST = "sim_invalid_preview_list";

    private static final String BTN_REISSUE = "reissue";

    @Override
    public void registerListener(EventObject e) {
        // 重开按钮
        this.addClickListeners(BTN_REISSUE);

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 按发票状态过滤
        QFilter qFilter = new QFilter("invoicestatus", "=", "6");
        e.getCustomQFilters().add(qFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the button keyed "exit" when the page is created.
        HiddenButtonHelper.hideClose(this,"exit");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_REISSUE.equalsIgnoreCase(evt.getItemKey())) {
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选中一行数据!", "InvoiceInvalidReopenListPlugin_0", "imc-sim-formplugin"));
                return;
            }
            // The records are loaded in full because the permission check, the org lookup, the
            // selection check and the abolishtype loop all read their fields.
            DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            // 企业重开发票权限校验
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_RE_ISSUE, load);

            // 判断开票组织是否存在
            TaxUtils.getSaleInfoByOrg(Long.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(load[0].get("orgid"))));

            // The returned invoice type is kept and passed to the preview dialog as invoiceType.
            String invoiceType = BatchInvoiceControl.checkSelectData(load, false);
            for (DynamicObject object : load) {
                // An abolishtype of "1" marks a blank-voided record; one such record cancels the
                // reissue for the whole selection.
                if ("1".equals(object.getString("abolishtype"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("空白作废的发票不能重开","InvoiceInvalidReopenListPlugin_1", "imc-sim-formplugin"));
                    return;
                }
            }
            // These are the same primary keys that were loaded above, in selection order.
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // 发票id集合
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("ids", ids);
            customParams.put("invoiceType", invoiceType);

            ViewUtil.openDialog(this, customParams, SIM_INVALID_PREVIEW_LIST, SIM_INVALID_PREVIEW_LIST);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A "success" result counts only from the preview dialog or sim_create_invoice;
        // "singleReIssueSuccess" is accepted from any action.
        if ("success".equals(returnData) && (SIM_INVALID_PREVIEW_LIST.equals(actionId) || "sim_create_invoice".equals(actionId))) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交重开成功，请刷新查看重开状态","InvoiceInvalidReopenListPlugin_2", "imc-sim-formplugin"));
        }else if ("singleReIssueSuccess".equals(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("重开发票成功","InvoiceInvalidReopenListPlugin_3", "imc-sim-formplugin"));
        }
        // The refresh runs on every close, including cancels and closes with no return data.
        BillList billList = this.getControl("billlistap");
        billList.refreshData();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // 重开单号
        if ("reorderno".equals(fieldName)) {
            // For reorderno, the params hold the reissued invoice's id and formId, and that
            // invoice opens in a dialog.
            HashMap<String, Object> params = invalidHyperLinkClick(args, fieldName);
            // 打开重开后的发票
            ViewUtil.openDialog(this, ResManager.loadKDString("重开发票","InvoiceInvalidReopenListPlugin_4", "imc-sim-formplugin"), params ,params.get("formId").toString(), null);
        }else if ("invoiceno".equals(fieldName)) {
            HashMap<String, Object> params = invalidHyperLinkClick(args, fieldName);
            // invoiceBatchShowFid is set when a record with the reorderno order number exists.
            // Adding it to the page id gives each such record its own tab.
            if(params.get("invoiceBatchShowFid") != null){
                ViewUtil.openMainNewTabPage(this, this.getView().getPageId() +params.get("invoiceBatchShowFid"),params, "sim_create_invoice_inh", null, ResManager.loadKDString("待开作废重开","InvoiceInvalidReopenListPlugin_5", "imc-sim-formplugin"));
            }else{
                // Otherwise the params carry invalidPrimaryKey, and the voided invoice's detail
                // opens instead.
                ViewUtil.openMainNewTabPage(this, null,params, "sim_create_invoice_valid", "sim_create_invoice", ResManager.loadKDString("作废发票详情","InvoiceInvalidReopenListPlugin_6", "imc-sim-formplugin"));
            }
        }
    }
    
    /**
     * Cancels default navigation, loads the clicked sim_vatinvoice record, and returns params for
     * the clicked field: "id" for reorderno, or either "invoiceBatchShowFid" or
     * "invalidPrimaryKey" for invoiceno, plus "formId" in every case.
     */
    private HashMap<String, Object> invalidHyperLinkClick(HyperLinkClickArgs args, String fieldName) {
        // 设置当前行不再执行后续页面跳转逻辑
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = row.getPrimaryKeyValue();
        // The record is loaded by the current row's key, so later reads reflect stored data rather
        // than the list columns.
        DynamicObject clickDynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),"sim_vatinvoice");
        // 查询重开单据所对应的新开发票
        HashMap<String, Object> params = new HashMap<>();
        if ("reorderno".equals(fieldName)) {
            // 作废发票信息
            QFilter qFilter = new QFilter("orderno","=", clickDynamicObject.getString("reorderno"));
            // Only a record with issuestatus "0" counts as the reissued invoice. If none matches,
            // KDBizException stops the click with a message.
            qFilter.and("issuestatus","=", "0");
            // 重开发票
            DynamicObject reIssueInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,issuestatus", qFilter.toArray());
            if (reIssueInvoiceDynamicObject == null) {
                throw new KDBizException(ResManager.loadKDString("该作废发票还未重开成功","InvoiceInvalidReopenListPlugin_7", "imc-sim-formplugin"));
            }else{
                params.put("id",reIssueInvoiceDynamicObject.getPkValue());
            }
        }else if ("invoiceno".equals(fieldName)) {
            // 作废发票Id
            InvalidInvoiceControl.checkInvalidData(clickDynamicObject);
            // 待开票Id
            DynamicObject waitInvoiceDynamicObject = null;
            // An empty reorderno skips the lookup, so the params fall back to invalidPrimaryKey.
            if (StringUtils.isNotEmpty(clickDynamicObject.getString("reorderno")) ){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", new QFilter("orderno", "=", clickDynamicObject.getString("reorderno")).toArray());
                if(dynamicObject != null){
                    // The first query fetches only the id by order number, with no issuestatus
                    // condition; this line then loads the full record by that id.
                    waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "sim_vatinvoice");
                }
            }
            if(waitInvoiceDynamicObject == null){
                params.put("invalidPrimaryKey",primaryKeyValue);
            }else{
                params.put("invoiceBatchShowFid",waitInvoiceDynamicObject.getPkValue());
            }
            
        }
        // 发票类型
        String invoiceType = clickDynamicObject.getString("invoicetype");
        // 发票详情页不同电子纸票分开
        String formId = InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType) ? "sim_vatinvoice_show_roll"
                : "sim_vatinvoice_show";
        // The all-electronic check runs last and overrides the roll form. For example, a
        // paper-volume type gives sim_vatinvoice_show_roll, an all-electronic type gives
        // sim_vatinvoice_show_all, and any other type gives sim_vatinvoice_show.
        formId = InvoiceUtils.isAllEInvoice(invoiceType) ? "sim_vatinvoice_show_all" : formId;
        params.put("formId",formId);
        return params;
    }
}
