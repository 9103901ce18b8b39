/*
 * Drives the invoice-voiding list page and its toolbar. The blank-void button loads the selected
 * sim_vatinvoice records and stops if any is an all-electronic paper invoice; otherwise it opens
 * the blank-void dialog. The void button needs at least one selected row and then hands off to
 * InvoiceQueryControl.listAbolish. Confirmation callbacks are told apart by callback id: one
 * refreshes the list, the other writes off receivables for keys held in the page cache and opens a
 * void dialog. The page-cache keys cancelOrRedArInvoiceBillPks and iselepaper are only read here;
 * iselepaper is removed once it has been used.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.AbstractVatInvoiceListPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * @Description 发票作废页面
 */
public class InvoiceInvalidListPlugin extends AbstractVatInvoiceListPlugin {

    /** 空白作废 */
    private final static String BTN_EMPTY_INVALID = "blankinvalid";

    /** 作废按钮 */
    private final static String INV_ABOLISH = "inv_abolish";

    /* 空白作废弹框 */
    private final static String SIM_BLANK_INVALID_DIALOG = "sim_blank_invalid_dialog";

    /**
     * 创建新数据事件，隐藏关闭按钮
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this,"close");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the invoice number link is taken over here; links on other fields keep the list's
        // default navigation.
        if ("invoiceno".equals(args.getFieldName())) {
            //设置当前行不再执行后续页面跳转逻辑
            args.setCancel(true);
            InvoiceQueryControl.handleHyperLinkClick(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent's itemClick runs first for every key, before this plugin checks the two
        // buttons it handles itself.
        super.itemClick(evt);
        switch (evt.getItemKey()){
            case BTN_EMPTY_INVALID:
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The selected rows are reloaded as full sim_vatinvoice records so that their
                // iselepaper and invoiceno values can be checked.
                DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                for (DynamicObject object : objects) {
                    // The first all-electronic paper invoice found ends the whole action, and its
                    // number is shown in the tip, so a mixed selection opens no dialog.
                    boolean elePaper = AllEleAuthHelper.isElePaper(object.getString("iselepaper"));
                    if (elePaper) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持数电纸质发票空白作废，请在电子税局进行空白作废.(发票号码：%s)", "InvoiceInvalidListPlugin_0", "imc-sim-formplugin"), object.getString("invoiceno")));
                        return;
                    }
                }
                // No custom parameters are passed, and the dialog's form id also serves as its
                // callback action id.
                ViewUtil.openDialog(this,null,SIM_BLANK_INVALID_DIALOG,SIM_BLANK_INVALID_DIALOG);
                break;
            case INV_ABOLISH: // 发票作废
                // These reuse the locals declared in the first case, because all cases of a switch
                // share one scope.
                billList = this.getControl("billlistap");
                selectedRows = billList.getSelectedRows();
                Object[] objs = selectedRows.getPrimaryKeyValues();
                // An empty selection only shows a three-second tip, and the void flow never
                // starts.
                if (objs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要作废的发票","InvoiceInvalidListPlugin_1", "imc-sim-formplugin"), 3000);
                    return;
                }
                InvoiceQueryControl.listAbolish(this);
                break;
            default:
                break;
        }
    }

    /**
     * 消息框确认返回处理<br>
     * 1、弹框确认回调事件 msg_inv_abolish 刷新列表<br>
     * 2、弹框确认回调事件 cancelOrRedArInvoice 核销应收后打开发票作废界面<br>
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 刷新列表
        if ("msg_inv_abolish".equals(event.getCallBackId())) {
            this.getView().invokeOperation("refresh");
        }
        // 应收退款发票核销并添加标识
        if ("cancelOrRedArInvoice".equals(event.getCallBackId())) {
            // Only an explicit Yes continues; any other result leaves the receivables and the list
            // untouched.
            MessageBoxResult result = event.getResult();
            // 主动点击的是是的情况下
            if (MessageBoxResult.Yes.equals(result)) {
                // 处理核销应收流程并标记
                String paramStr = this.getPageCache().get("cancelOrRedArInvoiceBillPks");
                // The receivable write-off runs before the void dialog opens, using the key string
                // cached for this confirmation.
                BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_vatinvoice");
                // 打开发票作废界面
                Map<String, Object> customParams = new HashMap<>(4);
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The dialog gets the keys of the rows selected now, not the cached write-off
                // keys.
                Object[] objs = selectedRows.getPrimaryKeyValues();
                String elePaper = this.getPageCache().get("iselepaper");
                customParams.put("keys",objs);
                // A non-blank iselepaper value picks the all-electronic void form and is removed
                // from the cache, so the next confirmation falls back to the standard form unless
                // the value is set again.
                if (StringUtils.isNotBlank(elePaper)) {
                    this.getPageCache().remove("iselepaper");
                    ViewUtil.openDialog(this, customParams, "sim_inv_prev_abolish_alle", "msg_inv_abolish");
                } else {
                    ViewUtil.openDialog(this, customParams, "sim_inv_prev_abolish", "msg_inv_abolish");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Only dialogs opened with action id msg_inv_abolish that return data are passed on; a
        // close with null data is ignored.
        if ((null != returnData) && "msg_inv_abolish".equals(event.getActionId())) {
            InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(this,returnData);
        }
    }
}
