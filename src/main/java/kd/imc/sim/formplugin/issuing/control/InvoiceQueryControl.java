/*
 * Backs the actions of the issued-invoice list. Most actions start from selectedInvoices, which
 * loads the checked rows and refuses an empty selection. They then check the issue status or
 * invoice type of each invoice before opening a dialog with the chosen primary keys. File actions
 * get their links through queryUrl, which asks the tax invoice service for an ofd, pdf or xml
 * file, and through getFileUrl, which turns a local path into a download address. loopCallBack
 * writes the numbers of issued invoices back to their source bills and marks each successful
 * invoice as written back.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.utils.DeviceUtil;

/**
 * 发票查询的界面操作
 */
public class InvoiceQueryControl {

    /**
     * 查看发票：以查看状态打开发票单据
     */
    public static void showInvoiceView(AbstractFormPlugin plugin, DynamicObject invoice) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sim_vatinvoice");
        parameter.setPkId(invoice.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        plugin.getView().showForm(parameter);
    }

    /**
     * 版式文件类型：1 ofd，2 pdf，3 xml
     */
    private static final Map<Integer, FileType> FILE_TYPES = new HashMap<>(4);
    /** 版式文件链接所在的发票字段 */
    private static final Map<FileType, String> FILE_FIELDS = new HashMap<>(4);

    static {
        // FILE_TYPES maps the numeric codes used by callers and by queryUrl to a FileType.
        // FILE_FIELDS gives the invoice field that stores each type's link, so code 3 leads to XML
        // and xmlfileurl.
        FILE_TYPES.put(1, FileType.OFD);
        FILE_TYPES.put(2, FileType.PDF);
        FILE_TYPES.put(3, FileType.XML);
        FILE_FIELDS.put(FileType.OFD, "fileurl");
        FILE_FIELDS.put(FileType.PDF, "pdffileurl");
        FILE_FIELDS.put(FileType.XML, "xmlfileurl");
    }

    /**
     * 发票号码超链接：查看当前行的发票
     */
    public static void handleHyperLinkClick(AbstractFormPlugin plugin) {
        ListSelectedRow row = ((BillList) plugin.getView().getControl("billlistap")).getCurrentSelectedRowInfo();
        // Without a current row, nothing is opened.
        if (row == null) {
            return;
        }
        showInvoiceView(plugin, BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "sim_vatinvoice"));
    }

    private static DynamicObject[] selectedInvoices(AbstractFormPlugin plugin) {
        Object[] pks = ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        // Every action built on this helper stops here with a message when nothing is checked.
        if (pks.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "InvoiceQueryControl_0", "imc-sim-formplugin", new Object[0]));
        }
        // Full sim_vatinvoice records are loaded for the checked keys, so the later status and
        // type checks see stored values.
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
    }

    private static Object[] selectedPks(AbstractFormPlugin plugin) {
        // Going through selectedInvoices keeps the empty-selection check for the resend action.
        return Arrays.stream(selectedInvoices(plugin)).map(DynamicObject::getPkValue).toArray();
    }

    /**
     * 作废所选发票：须为开具成功的正常发票，数电纸票走数电作废界面
     */
    public static void listAbolish(AbstractFormPlugin plugin) {
        DynamicObject[] invoices = selectedInvoices(plugin);
        boolean elePaper = false;
        for (DynamicObject invoice : invoices) {
            // Only an invoice that was issued successfully and has invoicestatus "0" may be
            // voided. The first invoice that fails this check aborts the whole batch before any
            // dialog opens.
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")) || !"0".equals(invoice.getString("invoicestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票%s不是正常状态，不能作废", "InvoiceQueryControl_1",
                        "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno")));
            }
            // All-electronic invoices are rejected outright; the message directs the user to issue
            // a red invoice instead.
            if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("数电发票%s不能作废，请开具红字发票", "InvoiceQueryControl_2",
                        "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno")));
            }
            // A single electronic paper invoice in the selection sends the whole batch to the
            // all-electronic void dialog.
            elePaper = elePaper || AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("keys", Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray());
        ViewUtil.openDialog(plugin, params, elePaper ? "sim_inv_prev_abolish_alle" : "sim_inv_prev_abolish", "msg_inv_abolish");
    }

    /**
     * 重新推送（短信、邮件）：一张发票可改收票手机、邮箱后重推（回调 msg_resend），多张按同一邮箱或原手机邮箱重推（回调 msg_resend_email）
     */
    public static void reSend(AbstractFormPlugin plugin) {
        Object[] pks = selectedPks(plugin);
        Map<String, Object> params = new HashMap<>(2);
        // One key is passed as a single value and several as an array, and the dialog form differs
        // to match.
        params.put("pks", pks.length == 1 ? pks[0] : pks);
        if (pks.length == 1) {
            ViewUtil.openDialog(plugin, params, "sim_invoice_msg_resend", "msg_resend");
        } else {
            ViewUtil.openDialog(plugin, params, "sim_msg_resend", "msg_resend_email");
        }
    }

    /**
     * 导出：选了发票时导出所选的，否则按列表当前的过滤条件、开票日期与当前组织
     */
    public static void export(AbstractFormPlugin plugin) {
        Map<String, Object> params = new HashMap<>(4);
        // Unlike actions that use selectedInvoices, a selection is optional here. With no checked
        // rows, no keys are passed and the export dialog gets only the filters.
        Object[] pks = ((IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        if (pks.length > 0) {
            params.put("keys", pks);
        }
        params.put("search_date", plugin.getPageCache().get("search_date"));
        // The organisation filter is serialised from the current request context, not taken from
        // the list.
        params.put("orgIdFilter", new QFilter("orgid", "=", RequestContext.get().getOrgId()).toSerializedString());
        // A blank cached filter becomes an empty JSON array.
        params.put("exportFilters", StringUtils.defaultIfBlank(plugin.getPageCache().get("exportFilters"), "[]"));
        ViewUtil.openDialog(plugin, params, "sim_export_invoice", "export_invoice");
    }

    public static void invoiceImport(AbstractFormPlugin plugin) {
        ViewUtil.openDialog(plugin, new HashMap<>(0), "sim_invoice_import", "invoice_import");
    }

    public static void invoicesync(AbstractFormPlugin plugin) {
        ViewUtil.openDialog(plugin, new HashMap<>(0), "sim_invoice_sync", "sync_invoice_dialog");
    }

    /**
     * 套打发票（0 打印、1 选择打印）：只能打印开具成功的税控纸票
     */
    public static void invPrint(AbstractFormPlugin plugin, String selectType) {
        openPrint(plugin, PrintTypeEnum.INVOICE_PRINT.getType(), selectType);
    }

    /**
     * 套打清单（0 打印、1 选择打印）
     */
    public static void listPrint(AbstractFormPlugin plugin, String selectType) {
        openPrint(plugin, PrintTypeEnum.QD_PRINT.getType(), selectType);
    }

    private static void openPrint(AbstractFormPlugin plugin, String printType, String selectType) {
        // Shared by invoice printing and list printing. printType selects which of the two, and a
        // selectType of "1" opens the select-print action.
        DynamicObject[] invoices = selectedInvoices(plugin);
        for (DynamicObject invoice : invoices) {
            // Each invoice must have been issued successfully and be of a paper type; otherwise
            // printing stops at the first invoice that fails.
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))
                    || !InvoiceUtils.getPaperInvoiceType().contains(invoice.getString("invoicetype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票%s不是开具成功的纸质发票，不能套打", "InvoiceQueryControl_3",
                        "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno")));
            }
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("keys", Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray());
        params.put("type", printType);
        params.put("selectprint", selectType);
        ViewUtil.openDialog(plugin, params, "sim_invoice_pwt_print", "1".equals(selectType) ? "sim_labelape_print_select" : "sim_labelape_print");
    }

    /**
     * 打印电子发票：打开版式文件（pdf）
     */
    public static void elecPrint(AbstractFormPlugin plugin) {
        for (DynamicObject invoice : selectedInvoices(plugin)) {
            // A missing pdf link is queried with code 2 but not stored, so it is queried again
            // next time, unlike in download.
            String url = StringUtils.isNotBlank(invoice.getString("pdffileurl")) ? invoice.getString("pdffileurl") : queryUrl(invoice, 2);
            plugin.getView().openUrl(getFileUrl(url));
        }
    }

    /**
     * 下载前校验：须是开具成功的发票，电票（0）与纸票（1）不能同时下载
     *
     * @return 所选发票的类别（0 电票，1 纸票）
     */
    public static Set<String> checkDownLoadData(DynamicObject[] invoices, String operation) {
        // The set keeps insertion order. Because two distinct values throw below, it returns
        // exactly one value for a non-empty input and is empty for none.
        Set<String> types = new LinkedHashSet<>();
        for (DynamicObject invoice : invoices) {
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票%1$s未开具成功，不能%2$s", "InvoiceQueryControl_4",
                        "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno"), operation));
            }
            // Paper types count as "1" and all others as "0"; mixing them grows the set to two
            // entries.
            types.add(InvoiceUtils.getPaperInvoiceType().contains(invoice.getString("invoicetype")) ? "1" : "0");
        }
        if (types.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("电子发票与纸质发票不能同时%s", "InvoiceQueryControl_5",
                    "imc-sim-formplugin", new Object[0]), operation));
        }
        return types;
    }

    /**
     * 下载所选发票的版式文件（pdf）：补齐链接并记下已生成版式文件
     *
     * @return 是否有发票更新（需刷新列表）
     */
    public static boolean download(AbstractFormPlugin plugin) {
        boolean updated = false;
        for (DynamicObject invoice : selectedInvoices(plugin)) {
            // Only invoices without a pdf link call the service. The new link is saved with
            // ofdstatus "1", and updated tells the caller that a refresh is needed. Invoices that
            // already have a link are opened without saving.
            if (StringUtils.isBlank(invoice.getString("pdffileurl"))) {
                invoice.set("pdffileurl", queryUrl(invoice, 2));
                invoice.set("ofdstatus", "1");
                ImcSaveServiceHelper.save(invoice);
                updated = true;
            }
            plugin.getView().openUrl(getFileUrl(invoice.getString("pdffileurl")));
        }
        return updated;
    }

    /**
     * 下载数电发票文件：fileTypes 为逗号分隔的 1 ofd、2 pdf、3 xml
     */
    public static void downloadAllEleFile(AbstractFormPlugin plugin, String fileTypes) {
        // The raw type list is kept in the page cache under fileType.
        plugin.getPageCache().put("fileType", fileTypes);
        for (DynamicObject invoice : selectedInvoices(plugin)) {
            // A null list becomes an empty string, whose split yields one blank entry that is then
            // skipped. Entries are trimmed, so "1, 3" also works.
            for (String type : StringUtils.defaultString(fileTypes).split(",")) {
                if (StringUtils.isBlank(type)) {
                    continue;
                }
                // Non-numeric entries throw NumberFormatException. An unknown number is rejected
                // by queryUrl before FILE_FIELDS is used. For example, "1,3" stores fileurl and
                // xmlfileurl and opens both links.
                FileType fileType = FILE_TYPES.get(Integer.valueOf(type.trim()));
                String url = queryUrl(invoice, Integer.parseInt(type.trim()));
                invoice.set(FILE_FIELDS.get(fileType), url);
                plugin.getView().openUrl(getFileUrl(url));
            }
            // Each invoice is saved once, after all of its requested file types are filled.
            ImcSaveServiceHelper.save(invoice);
        }
    }

    /**
     * 发票版式文件的链接（向开票服务查询）：1 ofd，2 pdf，3 xml
     */
    public static String queryUrl(DynamicObject invoice, int fileType) {
        FileType type = FILE_TYPES.get(fileType);
        if (type == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的文件类型%s", "InvoiceQueryControl_6", "imc-sim-formplugin",
                    new Object[0]), fileType));
        }
        // The channel depends on this flag. All-electronic invoices and electronic paper use the
        // all-electronic channel with an empty device type. Other invoices use the device type of
        // their jqbh.
        boolean allEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) || AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
        JSONObject data = new JSONObject();
        data.put("salertaxno", invoice.getString("salertaxno"));
        data.put("invoicecode", invoice.getString("invoicecode"));
        data.put("invoiceno", invoice.getString("invoiceno"));
        data.put("filetype", type.getFileExtension());
        MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.channelOf(allEle ? "" : DeviceUtil.getDevType(
                invoice.getString("jqbh")), allEle), "getInvoiceFile", data);
        // Any error code other than success aborts with the service's message. On success, the url
        // is read from the response data JSON.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到发票%1$s的版式文件：%2$s", "InvoiceQueryControl_7",
                    "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno"), response.getErrorMsg()));
        }
        return JSON.parseObject(response.getRespData()).getString("url");
    }

    /**
     * 文件地址：http 链接原样，本地文件路径转为下载地址
     */
    public static String getFileUrl(String path) {
        // Blank paths and anything starting with http, including https, are returned unchanged.
        if (StringUtils.isBlank(path) || path.startsWith("http")) {
            return path;
        }
        try {
            // The path is URL-encoded in UTF-8, so "a b/c.pdf" becomes path=a+b%2Fc.pdf.
            return "attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch exists only to handle the checked
            // exception.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 把所选发票的开具结果回传业务系统
     */
    public static void callback(AbstractFormPlugin plugin) {
        loopCallBack(selectedInvoices(plugin));
        plugin.getView().showSuccessNotification(ResManager.loadKDString("已回传开票结果", "InvoiceQueryControl_8", "imc-sim-formplugin",
                new Object[0]));
    }

    /**
     * 逐张回传：开具成功的发票把发票代码号码、开票日期回写到来源的开票申请单（sim_bill_inv_relation）并回调单据的业务系统，回写状态置为已回写
     */
    public static void loopCallBack(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            // Invoices that were not issued successfully are skipped and keep their write-back
            // status.
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                continue;
            }
            // Links are found where the target bill id equals the invoice's key, and each linked
            // source bill is updated separately.
            for (DynamicObject relation : BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,tbillid",
                    new kd.bos.orm.query.QFilter("tbillid", "=", invoice.getPkValue()).toArray())) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", "invoicecode,invoiceno,issuetime,comprehensivestatus,systemsource",
                        new kd.bos.orm.query.QFilter("id", "=", relation.get("sbillid")).toArray());
                // A link whose source bill does not load is skipped.
                if (bill == null) {
                    continue;
                }
                bill.set("invoicecode", invoice.getString("invoicecode"));
                bill.set("invoiceno", invoice.getString("invoiceno"));
                bill.set("issuetime", invoice.get("issuetime"));
                // The bill gets the invoice code, number and issue time together with
                // comprehensivestatus "31", and is saved before the business-system callback is
                // sent.
                bill.set("comprehensivestatus", "31");
                ImcSaveServiceHelper.save(bill);
                // 按单据的业务系统配置回调业务系统（失败的由回调任务重试）
                CallbackHelperUtil.sendCallbackMessage(invoice, bill.getString("systemsource"), IssueType.RED_INVOICE.getTypeCode()
                        .equals(invoice.getString("issuetype")) ? OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode()
                        : OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
            }
            // This is set after the link loop, so an issued invoice with no links at all is still
            // marked as written back.
            invoice.set("issuewritebackstatus", "1");
            ImcSaveServiceHelper.save(invoice);
        }
    }
}
