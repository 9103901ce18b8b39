/*
 * Opens a sim_vatinvoice record for viewing when the form is created. afterCreateNewData finds the
 * invoice from the custom parameters: first by id, then by order number, then by invoice number
 * and code. When ofdstatus is "1" it points the iframe at the invoice's layout file. Otherwise it
 * embeds a view form in the flexpanelap container. Only on that second path, and only for invoices
 * that are neither all-electronic nor electronic-paper, a background task either pulls the
 * invoice's state from ismc or pushes the invoice there, depending on uploadismcstatus.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.util.IsmcToken;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;
import kd.imc.sim.common.helper.allele.RpaInvoiceFileHelper;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.lang3.StringUtils;

public class InvoiceShowPlugin extends AbstractFormPlugin {

    /**
     * Shared by all instances; it records which of the two ismc sync directions the background
     * task takes.
     */
    private static Log logger = LogFactory.getLog(InvoiceShowPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Null comes back when no lookup key is given or nothing matches, and then only an error
        // notification is shown.
        DynamicObject invoiceDynamicObject = queryInvoiceDynamicObject();
        if (invoiceDynamicObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("发票不存在", "InvoiceShowPlugin_0", "imc-sim-formplugin"));
            return;
        }
        // This branch returns, so the ismc sync below runs only for invoices opened through
        // jumpShowInvoiceView.
        if (Objects.equals(invoiceDynamicObject.get("ofdstatus"), "1")) { // 如果是版式文件，显示版式文件
            showInvoicePDFImage(invoiceDynamicObject);
            return;
        } else {
            jumpShowInvoiceView(invoiceDynamicObject);
        }
        //如果iselepaper是否，则同步ismc
        if (!InvoiceUtils.isAllEInvoice(invoiceDynamicObject.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper"))) {
            // Buyer type "8" is left out of syncing, and so is an invoice whose uploadismcstatus
            // is "2".
            ImmutableSet<String> buyerTypeSet = ImmutableSet.of("8");
            if (!"2".equals(invoiceDynamicObject.get("uploadismcstatus")) && !buyerTypeSet.contains(invoiceDynamicObject.getString("buyertype"))) {
                // Runs once on a pool thread with the request context carried over, so the view
                // opens without waiting for the remote call; the lambda uses the invoice object
                // already loaded here.
                ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick", () -> {
                    // A non-empty status other than "0" takes the sync-by-order-number path; an
                    // empty or "0" status pushes the whole invoice instead.
                    if (!StringUtils.isEmpty(invoiceDynamicObject.getString("uploadismcstatus")) && !"0".equals(invoiceDynamicObject.get("uploadismcstatus"))) {
                        logger.info("InvoiceQuery sync ismc invoice");
                        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("orderno", invoiceDynamicObject.getString("orderno"));
                        jsonObjects.add(jsonObject);
                        // The sync request is a one-element list that holds only the order number;
                        // the second argument is passed as null.
                        InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                    } else {
                        logger.info("InvoiceQuery push invoice to ismc");
                        ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoiceDynamicObject, true);
                    }
                });
            }
        }

    }

    /**
     * Lookup order matters: a positive id wins, then orderno, then invoiceno with invoicecode. An
     * orderno or invoiceno that matches no row returns null without trying the keys after it.
     */
    private DynamicObject queryInvoiceDynamicObject() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long id = BigDecimalUtil.transDecimal(customParams.get("id")).longValue();
        DynamicObject invoiceDynamicObject;
        // A zero or negative id falls through to the other keys.
        if (id > 0) {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice");
        } else if (customParams.get("orderno") != null) {
            DynamicObject idObject = QueryServiceHelper.queryOne("sim_vatinvoice",
                    "id", new QFilter("orderno", "=", customParams.get("orderno").toString()).toArray());
            if (idObject == null) {
                return null;
            }
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "sim_vatinvoice");
        } else {
            Object invoiceNo = customParams.get("invoiceno");
            Object invoiceCodeObject = customParams.get("invoicecode");
            if (invoiceNo != null) {
                QFilter filter1 = new QFilter("invoiceno", "=", invoiceNo.toString());
                // A missing invoice code is matched as the empty string, so an invoice number
                // given without a code only finds records whose code is empty.
                String invoiceCode = invoiceCodeObject == null ? "" : invoiceCodeObject.toString();
                QFilter filter2 = new QFilter("invoicecode", "=", invoiceCode);
                DynamicObject idObject = QueryServiceHelper.queryOne("sim_vatinvoice", "id",
                        new QFilter[]{filter1, filter2});
                if (idObject == null) {
                    return null;
                }
                invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "sim_vatinvoice");

            } else {
                return null;
            }
        }
        return invoiceDynamicObject;
    }

    /*
     * 显示版式文件
     */
    public void showInvoicePDFImage(DynamicObject dynamicObject) {
        // iframeap is the iframe that shows the file; openDialog hides this same control on the
        // other path.
        IFrame iframe = (IFrame) this.getView().getControl("iframeap");

        if (InvoiceUtils.isAllEInvoice(dynamicObject.getString("invoicetype"))) {
            showAllEInvoice(iframe, dynamicObject);
            return;
        }

        // Non-all-electronic invoices are shown through a dim_invoice_show page addressed by tax
        // number and order number; IsmcToken turns that path into the request URL.
        String lsh = dynamicObject.getString("orderno");
        String taxNo = dynamicObject.getString("salertaxno");
        // Special type "02" addresses the file by the buyer's tax number instead of the seller's.
        if ("02".equals(dynamicObject.getString("specialtype"))) {
            taxNo = dynamicObject.getString("buyertaxno");
        }
        IsmcToken ismcToken = new IsmcToken();
        String url = "/index.html?userId=Guest&formId=dim_invoice_show&path=" + taxNo + "&id=" + lsh;
        iframe.setSrc(ismcToken.getRequestUrl(url));
    }

    /**
     * Chooses the PDF source in this order: a blank pdffileurl shows nothing; a value not starting
     * with "http" is treated as a local file; next comes the local copy recorded in
     * sim_vatinvoice_file; then the remote link when there is no file record or the record is not
     * from RPA; last, a fresh RPA download, with the remote link as fallback.
     */
    private void showAllEInvoice(IFrame iframe, DynamicObject invoice) {
        String pdfFileUrl = invoice.getString("pdffileurl");
        // 发票的PDF链接为空
        if (StringUtils.isBlank(pdfFileUrl)) {
            return;
        }
        // 如果PDF链接不是以http开头，则展示本地文件，直接认为是本地文件，不再校验
        if (!pdfFileUrl.startsWith("http")) {
            iframe.setSrc(InvoiceQueryControl.getFileUrl(pdfFileUrl));
            return;
        }
        // The file record is matched by invoice number and PDF file type. When issuetime is known,
        // matches are also limited to one day either side of it.
        QFilter qFilter = new QFilter("invoiceno", "=", invoice.getString("invoiceno")).and("filetype",
                "=", FileType.PDF.getFileExtension());
        Date issueTime = invoice.getDate("issuetime");
        if (issueTime != null) {
            qFilter.and("issuetime", ">=", DateUtils.addDay(issueTime, -1)).and("issuetime", "<=",
                    DateUtils.addDay(issueTime, 1));
        }
        DynamicObject invoiceFile =
                BusinessDataServiceHelper.loadSingle("sim_vatinvoice_file", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
                        qFilter.toArray());

        if (invoiceFile == null) {
            iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
            return;
        }

        String localFileUrl = invoiceFile.getString("localfileurl");
        if (StringUtils.isNotBlank(localFileUrl)) {
            iframe.setSrc(InvoiceQueryControl.getFileUrl(invoiceFile.getString("localfileurl")));
            return;
        }

        // 如果本地文件不存在，并且文件不是RPA的文件，直接使用AWS链接
        if (!"rpa".equals(invoiceFile.getString("issuechannel"))) {
            iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
            return;
        }

        // 如果本地不存在，并且文件是RPA获取的，需要重新下载该文件
        AllEleUpdateInvoiceStatusRequestDTO data = new AllEleUpdateInvoiceStatusRequestDTO();
        data.setPdfUrl(invoice.getString("pdffileurl"));
        // The check below reads localfileurl again from the same record to see whether the
        // download filled it in.
        RpaInvoiceFileHelper.downloadFile(data, invoice, Collections.singletonList(invoiceFile));
        if (StringUtils.isNotBlank(invoiceFile.getString("localfileurl"))) {
            // 更新本地链接
            ImcSaveServiceHelper.update(invoiceFile);
            iframe.setSrc(InvoiceQueryControl.getFileUrl(invoiceFile.getString("localfileurl")));
            return;
        }
        // 如果本地化失败，则使用原有链接
        iframe.setSrc(AwsFpyService.replaceUrl(pdfFileUrl));
    }

    /*
     * 显示发票查看
     */
    public void jumpShowInvoiceView(DynamicObject invoiceDynamicObject) {
        // The embedded form receives only the invoice primary key, as its id parameter.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("id", invoiceDynamicObject.getPkValue());
        String formId;
        String invoiceType = invoiceDynamicObject.getString("invoicetype");
        // Form choice: roll paper invoices use the roll form; special types "06" and "07" use the
        // _txf form whatever the invoice type; other all-electronic invoices use the _all form;
        // all others use the standard view.
        if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType)) {
            formId = "sim_vatinvoice_show_roll";
        } else {
            formId = "sim_vatinvoice_show";
        }
        String specialType = invoiceDynamicObject.getString("specialtype");
        if ("06".equals(specialType) || "07".equals(specialType)) {
            formId = "sim_vatinvoice_show_txf";
            openDialog(ResManager.loadKDString("发票查看", "InvoiceShowPlugin_1", "imc-sim-formplugin"), map, formId, true);
            return;
        }
        formId = InvoiceUtils.isAllEInvoice(invoiceType) ? "sim_vatinvoice_show_all" : formId;
        openDialog(ResManager.loadKDString("发票查看", "InvoiceShowPlugin_1", "imc-sim-formplugin"), map, formId, true);
    }

    /**
     * Hides the iframe and opens the given form inside this view's flexpanelap container. An empty
     * title leaves the caption unset, and a null map leaves the custom parameters unset.
     */
    public void openDialog(String titleName, Map<String, Object> customParams, String formId, boolean isShowTitle) {
        getView().setVisible(false, "iframeap");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        if (!StringUtils.isEmpty(titleName)) {
            formShowParameter.setCaption(titleName);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        if (customParams != null) {
            formShowParameter.setCustomParams(customParams);
        }
        formShowParameter.setShowTitle(isShowTitle);
        this.getView().showForm(formShowParameter);
    }
}
