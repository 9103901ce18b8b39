/*
 * Dialog that collects the original blue invoice to red-flush and returns it to the opening form.
 * afterCreateNewData caches orgId and hides the blue issue time, type and reason fields for
 * special types. Clicking the code or number field opens a filtered invoice list, and
 * closedCallBack fills and locks the fields from the picked row. On btnok the dialog validates,
 * looks the invoice up by code and number, and returns the loaded record. If none is found, it
 * asks to continue, and confirmCallBack returns an InvoiceDTO built from the cached code, number
 * and form values.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.InvoiceDTO;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.plugin.AbstractCheckInvoicePlugin;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

public class RedInvoiceDialogPlugin extends AbstractCheckInvoicePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Invoice type passed in by the opening form; it decides which fields are shown here and
        // which blue types the picker offers.
        Object invoiceType = this.getView().getFormShowParameter().getCustomParams().get("invoicetype");
        String orgId = (String) this.getView().getFormShowParameter().getCustomParams().get("orgId");
        // Cached because openVatInvoiceListView later parses it with Long.parseLong, so the caller
        // must pass a numeric org id string.
        this.getPageCache().put("orgId", orgId);
        // These three fields are only required for normal types in click, so for special types
        // they are hidden rather than validated.
        if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"originalissuetime", "originalinvoicetype", "redreason"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        // Clicking either text field opens the invoice picker via click, as well as allowing typed
        // input.
        TextEdit oriInvoiceNo = this.getView().getControl("originalinvoiceno");
        oriInvoiceNo.addClickListener(this);
        TextEdit oriInvoiceCode = this.getView().getControl("originalinvoicecode");
        oriInvoiceCode.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            // 判断信息完整性
            this.checkRedInvoice();
            String originalInvoiceCode = (String) this.getModel().getValue("originalinvoicecode");
            String originalInvoiceNo = (String) this.getModel().getValue("originalinvoiceno");
            Object originalIssueTime = this.getModel().getValue("originalissuetime");
            Object inputInvoiceType = this.getView().getFormShowParameter().getCustomParams().get("invoicetype");
            // Only normal types require issue time, type and reason; each missing value throws
            // KDBizException, which stops the click before any lookup.
            if (InvoiceUtils.isNormalInvoice(String.valueOf(inputInvoiceType))) {
                if (null == originalIssueTime) {
                    throw new KDBizException(ResManager.loadKDString("原蓝票开票日期不能为空", "RedInvoiceDialogPlugin_0", "imc-sim-formplugin", new Object[0]));
                }
                Object originalInvoiceType = this.getModel().getValue("originalinvoicetype");
                if (null == originalInvoiceType) {
                    throw new KDBizException(ResManager.loadKDString("原蓝票种类不能为空", "RedInvoiceDialogPlugin_1", "imc-sim-formplugin", new Object[0]));
                }
                Object redReason = this.getModel().getValue("redreason");
                if (null == redReason) {
                    throw new KDBizException(ResManager.loadKDString("冲红原因不能为空", "RedInvoiceDialogPlugin_2", "imc-sim-formplugin", new Object[0]));
                }
            }
            // The first load fetches only the id, just to test whether a blue invoice with this
            // code and number exists.
            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo);
            // 销项发票--原蓝票信息
            DynamicObject object = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", qFilter.toArray());
            // 未找到原蓝票时询问是否继续红冲
            if (object == null) {
                // Not found: ask whether to red-flush anyway under callback id "issuetype". Code
                // and number go into the page cache because confirmCallBack runs later and reads
                // them from there. Returning keeps the dialog open.
                String content = String.format(ResManager.loadKDString("蓝票代码：%1$s蓝票号码：%2$s在系统中不存在，是否继续红冲", "RedInvoiceDialogPlugin_8", "imc-sim-formplugin", new Object[0]), originalInvoiceCode, originalInvoiceNo);
                ViewUtil.openNormalConfirm(this, content, "issuetype");
                this.getPageCache().put("blank_invoiceCode", originalInvoiceCode);
                this.getPageCache().put("blank_invoiceNo", originalInvoiceNo);
                return;
            }
            // Reload by primary key to get the full record, including its invoicetype.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "sim_vatinvoice");
            String invoiceType = dynamicObject.getString("invoicetype");
            // Electronic and paper special invoices are refused with a notification and the dialog
            // stays open; they are red-flushed from the red information form page.
            if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("您输入的是增值税专用发票请到红字信息表页面进行红冲", "RedInvoiceDialogPlugin_6", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // 更新冲红原因
            dynamicObject.set("redreason", this.getModel().getValue("redreason"));
            this.getView().returnDataToParent(dynamicObject);
            this.getView().close();
        } else if ("originalinvoiceno".equals(key) || "originalinvoicecode".equals(key)) {
            openVatInvoiceListView();
        }
    }

    /**
     * 打开销项发票列表页面
     */
    private void openVatInvoiceListView() {
        // The picker lists only invoices in a normal status for the cached org.
        QFilter qFilter = new QFilter("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("orgid", "=", Long.parseLong(this.getPageCache().get("orgId")));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object invoiceType = params.get("invoicetype");
        // 按发票种类限定可选的原蓝票种类
        if (StringUtils.isNotBlank(invoiceType)) {
            if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType)) {
                qFilter.and("invoicetype", "=", invoiceType);
            } else if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType) || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
                qFilter.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceCanRedInvoiceType());
            } else {
                qFilter.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType().toArray());
            }
        }
        // Only blue issue-type invoices can be picked as originals.
        qFilter.and("issuetype", "=", String.valueOf(IssueTypeEnum.blue.getValue()));
        // The action id "invoicecode" is what closedCallBack matches when the list closes.
        ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", "invoicecode", ResManager.loadKDString("销项发票列表", "RedInvoiceDialogPlugin_9", "imc-sim-formplugin", new Object[0]));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 如果没有原蓝票，继续进行红冲
        if ("issuetype".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            // Code and number come from the page cache filled in click, and the remaining fields
            // come from the current form values.
            InvoiceDTO invoiceDTO = new InvoiceDTO(this.getPageCache().get("blank_invoiceCode"), this.getPageCache().get("blank_invoiceNo"));
            invoiceDTO.setInvoiceType(String.valueOf(this.getModel().getValue("originalinvoicetype")));
            invoiceDTO.setRedReason(String.valueOf(this.getModel().getValue("redreason")));
            invoiceDTO.setIssueTime((Date) this.getModel().getValue("originalissuetime"));
            this.getView().returnDataToParent(invoiceDTO);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "originalinvoicecode":
            case "originalinvoiceno":
                // The marker is blank until closedCallBack stores it after a list pick. While it
                // is blank, typing a code or number keeps issue time and type editable.
                if (StringUtils.isBlank(CacheHelper.get(this.getView().getPageId() + "originalinvoicecode"))) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"originalissuetime", "originalinvoicetype"});
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Either action id is accepted; openVatInvoiceListView opens the list with "invoicecode".
        if ("invoicecode".equals(actionId) || "invoiceno".equals(actionId)) {
            if (null != returnData) {
                ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
                if (collection.size() > 0) {
                    // Only the first selected row is used, even if several were selected.
                    ListSelectedRow listSelectedRow = collection.get(0);
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    DynamicObject[] array = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), new QFilter("id", "=", primaryKeyValue).toArray());
                    if (array.length > 0) {
                        // The marker is written before the fields are set so propertyChanged sees
                        // it and does not re-enable the locked fields.
                        CacheHelper.put(this.getView().getPageId() + "originalinvoicecode", "id", 2);
                        this.getModel().setValue("originalinvoicecode", array[0].get("invoicecode"));
                        this.getModel().setValue("originalinvoiceno", array[0].get("invoiceno"));
                        this.getModel().setValue("originalissuetime", array[0].get("issuetime"));
                        this.getModel().setValue("originalinvoicetype", array[0].get("invoicetype"));
                        // Issue time and type now come from the stored invoice, so they are locked
                        // against edits.
                        this.getView().setEnable(Boolean.FALSE, new String[]{"originalissuetime", "originalinvoicetype"});
                    }
                }
            }
        }
    }
}
