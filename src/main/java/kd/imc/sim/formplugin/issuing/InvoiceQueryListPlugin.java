/*
 * Backs the output VAT invoice query list: toolbar clicks are sent either to InvoiceQueryControl
 * or to local handlers, and the results of confirm boxes and dialogs come back through
 * confirmCallBack and closedCallBack, keyed by callback or action id. Email resending runs as a
 * chain. A "msg_resend_email" result reaches checkFileUrl, which either opens the
 * "sim_url_check_tip" dialog (handled later by continueSend) or goes straight to downloadAndSend.
 * Both paths build InvoicePushTaskDTO lists for PushInvoiceTask.dispatchTask. The page cache
 * carries state between events: the search date, the serialized filters for export, a file type,
 * and device names keyed by jqbh plus terminalno. setFilter and InitDataProvider together make the
 * buyertelno column filter on, and show, tax equipment names instead of stored values.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.formplugin.invoicebatch.TaxInvoiceImportUtil;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.issuing.task.PushInvoiceTask;

import org.apache.commons.io.FilenameUtils;

/**
 * 销项发票查询列表界面插件
 */
public class InvoiceQueryListPlugin extends AbstractVatInvoiceListPlugin implements UploadListener {

    private static final Log LOGGER = LogFactory.getLog(InvoiceQueryListPlugin.class);
    /**
     * Toolbar item keys matched in itemClick; KEY_DOWNLOAD_OFD is also the callback id of the
     * download confirm boxes, so the same string routes the later Yes answer in confirmCallBack.
     */
    private static final String KEY_RE_SEND = "btn_re_send";
    private static final String KEY_EXPORT = "export";
    private static final String KEY_IMPORT = "invoiceimport";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_SYNC = "invoicesync";
    private static final String KEY_DOWNLOAD_OFD = "btn_download";
    /**
     * Used as a close action id in closedCallBack, where the returned string is the file type to
     * download; confirmCallBack lists it only to fall through to default.
     */
    private static final String KEY_SIM_CHOOSE_INVOICE_TYPE = "sim_choose_invoice_type";
    private static final String PRINT_INVOICE = "printinvoice";
    private static final String PRINT_LIST = "print_list";
    private static final String ELEC_PRINT = "elec_print";
    private static final String SELECT_PRINT = "selectprint";
    private static final String SELECT_PRINT_LIST = "selectprint_list";
    private static final String KEY_COPY_ISSUE = "copyissue";
    private static final String KEY_CALLBACK = "callback";


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Object issueTime = args.getSearchClickEvent().getFilterValue("issuetime");
        if (issueTime instanceof ArrayList) {
            ArrayList<String> list = (ArrayList) issueTime;
            if (list.size() == 1) {
                String issueTimeStr = (String) list.get(0);
                getPageCache().put("search_date", issueTimeStr);
            } else {
                getPageCache().put("search_date", list.toString());
            }
        } else {
            getPageCache().put("search_date", null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "exit");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("invoiceno".equals(args.getFieldName())) {
            args.setCancel(true);
            InvoiceQueryControl.handleHyperLinkClick(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        String key = evt.getCallbackKey();
        if ("import_tax".equals(key)) {
            TaxInvoiceImportUtil util = new TaxInvoiceImportUtil();
            Object[] urls = evt.getUrls();
            Object[] names = evt.getNames();
            if (urls.length > 0) {
                String excelUrl = urls[0].toString();
                String excelName = null;
                if (names != null && names.length > 0) {
                    excelName = names[0].toString();
                } else {
                    excelName = FilenameUtils.getName(excelUrl);
                }
                final int success = util.parseTaxFile(this, excelUrl, excelName);
                // The list is refreshed only when parseTaxFile returns a count above zero, so a
                // failed or empty import leaves the current rows and selection alone.
                if (success > 0) {
                    refreshList();
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case KEY_RE_SEND:
                InvoiceQueryControl.reSend(this);
                break;
            case KEY_EXPORT:
                InvoiceQueryControl.export(this);
                break;
            case KEY_IMPORT:
                // The permission check runs before the import dialog is opened.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.SIM_BDM_DERIVE);
                InvoiceQueryControl.invoiceImport(this);
                break;
            case PRINT_INVOICE:
                InvoiceQueryControl.invPrint(this, "0");
                break;
            case SELECT_PRINT:
                InvoiceQueryControl.invPrint(this, "1");
                break;
            case ELEC_PRINT:
                InvoiceQueryControl.elecPrint(this);
                break;
            case PRINT_LIST:
                InvoiceQueryControl.listPrint(this, "0");
                break;
            case SELECT_PRINT_LIST:
                InvoiceQueryControl.listPrint(this, "1");
                break;
            case KEY_DOWNLOAD_OFD:
                // 检查是否选中了要下载的数据
                BillList billList = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选中要下载的数据", "InvoiceQueryListPlugin_0",
                                    "imc-sim-formplugin", new Object[0]), 2500);
                    return;
                }
                // downLoadCheck only validates and asks for confirmation; the download itself
                // starts in confirmCallBack when the user answers Yes.
                downLoadCheck(selectedRows);
                break;
            case KEY_REFRESH:
                refreshList();
                break;
            case KEY_SYNC:
                InvoiceQueryControl.invoicesync(this);
                break;
            case KEY_COPY_ISSUE:
                copyIssue();
                break;
            case KEY_CALLBACK:
                InvoiceQueryControl.callback(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        List<String> cacheFilters = new ArrayList<>(qFilters.size());
        // The filters are serialized before the buyertelno rewrite below, so the cached export
        // filters keep the condition as the user entered it.
        for (QFilter filter : qFilters) {
            cacheFilters.add(filter.toSerializedString());
        }
        // The buyertelno column displays equipment names (see InitDataProvider), so a condition on
        // it is turned into a device lookup. The first buyertelno filter is removed and
        // retargeted, with its nested filters, to equipmentname. It is narrowed to authstatus "1"
        // and run against bdm_tax_equipment. A jqbh "in" filter on the matched equipment numbers
        // is then added in its place. If no equipment matches, the in-list is empty.
        e.getQFilters().stream().filter(qFilter -> qFilter.getProperty().equals("buyertelno"))
                .findFirst()
                .ifPresent(qFilter -> {
                    e.getQFilters().remove(qFilter);
                    qFilter.__setProperty("equipmentname");
                    List<QFilter.QFilterNest> nests = qFilter.getNests(false);
                    for (QFilter.QFilterNest nest : nests) {
                        nest.getFilter().__setProperty("equipmentname");
                    }
                    qFilter.and("authstatus", "=", "1");
                    // Loads only the equipmentno field of the matching devices, since that is the
                    // only value the new jqbh filter needs.
                    DynamicObject[] equipments = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno", qFilter.toArray());
                    e.getQFilters().add(new QFilter("jqbh", "in", Arrays.stream(equipments).map(equipment -> equipment.getString("equipmentno")).toArray()));
                });
        getPageCache().put("exportFilters", SerializationUtils.toJsonString(cacheFilters));
    }

    /**
     * 复制开票
     */
    private void copyIssue() {
        // All failures are caught here: a KDBizException, including the red-invoice rejection from
        // checkCopyIssue, is shown as a tip with its own message, and any other exception is
        // logged and shown as a generic error.
        try {
            BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.isEmpty()) {
                getView().showTipNotification(ResManager
                        .loadKDString("请选中一条数据", "InvoiceQueryListPlugin_1", "imc-sim-formplugin", new Object[0]), 3000);
                return;
            }
            // Copying needs exactly one row. An empty selection and a multi-row selection each
            // stop with a tip before any invoice is loaded.
            Object[] primaryKeyValues = rows.getPrimaryKeyValues();
            if (primaryKeyValues.length > 1) {
                getView().showTipNotification(ResManager
                        .loadKDString("一次仅能选择一条数据进行复制开票", "InvoiceQueryListPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            // 校验
            checkCopyIssue(primaryKeyValue);

            // The new invoice form receives the source invoice id as "copyissueid". The tab id is
            // "copyissue" plus the primary key, so each copied invoice gets its own tab id, e.g.
            // "copyissue123" for id 123.
            HashMap<String, Object> params = new HashMap<>();
            params.put("copyissueid", primaryKeyValue);
            ViewUtil.openMainNewTabPage(this, KEY_COPY_ISSUE + primaryKeyValue, params, "sim_create_invoice",
                    KEY_COPY_ISSUE, ResManager
                            .loadKDString("复制开票", "InvoiceQueryListPlugin_27", "imc-sim-formplugin", new Object[0]));
        } catch (KDBizException e) {
            LOGGER.error("复制开票" + e.getMessage(), e);
            getView().showTipNotification(e.getMessage(), 3000);
        } catch (Exception e) {
            LOGGER.error("复制开票" + e.getMessage(), e);
            getView().showErrorNotification(
                    ResManager.loadKDString("业务处理失败，请稍后再试", "InvoiceQueryListPlugin_4", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 复制开票要处理的校验
     * 1.权限
     * 2.是否是红字发票
     *
     * @param copyIssueId 发票id
     */
    private void checkCopyIssue(Object copyIssueId) {
        // Loads the whole invoice so both its org and its issue type can be checked. The
        // permission is checked against the invoice's own org, not the current one.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
        // 权限校验
        PermissionHelper.checkPermission("sim", "sim_vatinvoice",
                DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")), ImcPermItemEnum.IMC_COPY_ISSUE);
        //不允许复制红票
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
            throw new KDBizException(ResManager
                    .loadKDString("不支持复制红票继续开票", "InvoiceQueryListPlugin_5", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 批量下载参数检查
     *
     * @param selectedRows
     */
    private void downLoadCheck(ListSelectedRowCollection selectedRows) {
        // Loads every selected invoice in full. The current-org permission check and
        // checkDownLoadData both run on these objects before any limit checks.
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_DOWNLOAD, objects);
        Set<String> typeSet = null;
        // Errors from checkDownLoadData end the check with a tip. Otherwise it returns the set of
        // types whose first element picks the confirm text below.
        try {
            typeSet = InvoiceQueryControl.checkDownLoadData(objects, "下载");
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        //文件数量控制
        DownLoadCenterHelper.checkLimitDownload(selectedRows.size(),"zip");
        //单个文件大小控制
        DownLoadCenterHelper.checkDownloadSize(objects);
        // Collects the numbers of invoices whose ofdstatus is "0", leaving out the two
        // all-electronic types, joined by "、". For example, two such invoices give "001、002".
        String noPdfNo = Stream.of(objects).filter(dObject -> "0".equals(dObject.getString("ofdstatus")))
                .filter(dObject -> !InvoiceType.ALL_E_NORMAL.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype"))
                        && !InvoiceType.ALL_E_SPECIAL.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype")))
                .map(dObject -> dObject.getString("invoiceno")).collect(Collectors.joining("、"));

        // If any invoice is listed, an OK-only box with no callback listener shows the numbers and
        // the download stops there.
        if (StringUtils.isNotBlank(noPdfNo)) {
            getView().showConfirm(ResManager.loadKDString("以下发票未生成版式文件，点击发票号码可以生成对应版式文件", "InvoiceQueryListPlugin_7", "imc-sim-formplugin", new Object[0])
                    , noPdfNo, MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return;
        }

        // Only the first element the set's iterator yields is read: "0" selects the
        // electronic-file wording and anything else the paper wording. Both boxes use
        // KEY_DOWNLOAD_OFD as callback id.
        if ("0".equals(typeSet.iterator().next())) {
            ViewUtil.openNormalConfirm(this,
                    ResManager.loadKDString("是否确定下载电子发票版式文件？", "InvoiceQueryListPlugin_8", "imc-sim-formplugin", new Object[0]),
                    KEY_DOWNLOAD_OFD);
        } else {
            ViewUtil.openNormalConfirm(this,
                    ResManager.loadKDString("是否确定下载纸质发票版式文件？", "InvoiceQueryListPlugin_9", "imc-sim-formplugin", new Object[0]),
                    KEY_DOWNLOAD_OFD);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        // Every answer other than Yes is ignored, so the OK-only boxes opened by this plugin do
        // nothing here.
        if (MessageBoxResult.Yes != event.getResult()) {
            return;
        }
        switch (event.getCallBackId()) {
            case "bdm_download_center":
                ViewUtil.openListPageByMainPage(this, null, "bdm_download_center", null, ShowType.MainNewTabPage);
                break;
            case KEY_DOWNLOAD_OFD:
                // InvoiceQueryControl.download reports whether the rows changed; the list is
                // refreshed only when it returns true.
                boolean isRefresh = InvoiceQueryControl.download(this);
                if (isRefresh) {
                    refreshList();
                }
                break;
            case KEY_SIM_CHOOSE_INVOICE_TYPE:
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        switch (event.getActionId()) {
            case "msg_resend":
                if (returnData != null) {
                    String respData = returnData.toString();
                    // The re-send dialog returns a code string. "0" means success and refreshes
                    // the list, "4" means SMS push permission is not enabled, "6" means partial
                    // success, and any other value is reported as failure.
                    if (respData.equals("0")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("重新推送成功", "InvoiceQueryListPlugin_10",
                                "imc-sim-formplugin", new Object[0]), 2500);
                        refreshList();
                    } else if (respData.equals("4")) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("未开启短信推送权限，不推送", "InvoiceQueryListPlugin_11",
                                        "imc-sim-formplugin", new Object[0]));
                    } else if (respData.equals("6")) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("部分推送成功", "InvoiceQueryListPlugin_12", "imc-sim-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("重新推送失败", "InvoiceQueryListPlugin_13", "imc-sim-formplugin", new Object[0]));
                    }
                }
                break;
            case "msg_resend_email":
                if (returnData != null) {
                    // The email re-send dialog returns a JSONObject: a "sendResult" key means
                    // sending already ran and only the outcome is shown, while "continueSendArray"
                    // carries invoice ids still to be checked for files before sending to "email".
                    JSONObject returnMap = (JSONObject) returnData;
                    if (returnMap.containsKey("sendResult")) {
                        showSendResult(returnData, returnMap);
                    } else if (returnMap.containsKey("continueSendArray")) {
                        JSONArray continueSendArray = (JSONArray) returnMap.get("continueSendArray");
                        String email = (String) returnMap.get("email");
                        checkFileUrl(continueSendArray, email, returnMap);
                    }
                }
                break;
            case "sim_labelape_print":
                if (returnData != null) {
                    refreshList();
                }
                break;
            case "invoice_import":
                // The list refreshes after the import dialog closes whether or not it reports
                // "success"; only the success message depends on the return value.
                if (returnData != null && returnData.equals("success")) {
                    getView().showSuccessNotification(
                            ResManager.loadKDString("excel发票导入成功", "InvoiceQueryListPlugin_14", "imc-sim-formplugin", new Object[0]), 2000);
                }
                refreshList();
                break;
            case "sync_invoice_dialog":
                refreshList();
                // 发票同步成功弹窗框
                if (returnData != null) {
                    // The sync dialog returns a map whose "addSize" and "updateSize" entries fill
                    // the two placeholders of the success message.
                    HashMap<String, String> returnMap = (HashMap<String, String>) returnData;
                    getView().showSuccessNotification(
                            String.format(ResManager.loadKDString("发票同步成功，本次新增发票数量：%1$s，更新发票数量：%2$s", "InvoiceQueryListPlugin_25",
                                    "imc-sim-formplugin", new Object[0]),
                                    returnMap.get("addSize"), returnMap.get("updateSize")),
                            3000);
                }
                break;
            case "sim_labelape_print_select":
                refreshList();
                break;
            case KEY_SIM_CHOOSE_INVOICE_TYPE:
                if (StringUtils.isNotBlank(returnData)) {
                    String fileTypeStr = (String) returnData;
                    InvoiceQueryControl.downloadAllEleFile(this, fileTypeStr);
                }
                break;
            case "bdm_tax_login":
                if (null != returnData) {
                    // After the tax login dialog returns, the download resumes with the file type
                    // read from the page cache key "fileType", which must already have been stored
                    // there before the login dialog opened.
                    String fileType = (String) this.getPageCache().get("fileType");
                    InvoiceQueryControl.downloadAllEleFile(this, fileType);
                }
                break;
            case "dispatchTask":
                // Any exception while reading the task result is logged and shown as a resend
                // failure with the exception message appended.
                try {
                    dispatchTaskCloseCallback(this, event.getReturnData());
                } catch (Exception e) {
                    LOGGER.error("dispatchTask" + e.getMessage(), e);
                    getView().showErrorNotification(String.format(ResManager
                            .loadKDString("重发失败：%s", "InvoiceQueryListPlugin_26", "imc-sim-formplugin",
                                    new Object[0]), e.getMessage()));
                }
                break;
            case "sim_url_check_tip":
                if (null != returnData) {
                    JSONObject returnMap = (JSONObject) returnData;
                    // The file-check tip dialog returns the parameters checkFileUrl passed to it,
                    // plus the user's chosen "way", which continueSend acts on.
                    continueSend(returnMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验文件地址是否存在 不存在是否提示发送失败信息
     */
    private void checkFileUrl(JSONArray pkArray, String email, JSONObject returnMap) {
        // Loads only the file URL, type and number fields of the invoices to be emailed.
        QFilter filter = new QFilter("id", "in", pkArray.toArray());
        String fields = String.join(",", "fileurl", "xmlfileurl", "pdffileurl", "invoicetype", "invoiceno");
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields, filter.toArray());
        JSONObject json = new JSONObject();
        JSONArray successInvoice = new JSONArray();
        JSONArray allInvoice = new JSONArray();
        JSONArray canSendInvoice = new JSONArray();//页面选中的可发送邮件的，除开纸票的发票
        StringBuilder noFileBuilder = new StringBuilder();
        StringBuilder noPdfBuilder = new StringBuilder();
        StringBuilder noXmlBuilder = new StringBuilder();
        boolean needLogin = false;
        // Only all-electronic invoices are checked for missing files. Each blank fileurl,
        // pdffileurl or xmlfileurl adds the invoice number to that list and a tag to concat. For
        // example, a missing pdf and xml give "pdf,xml". Any missing file sets needLogin. Invoices
        // of other types are always sendable and counted as complete.
        for (DynamicObject invoice : invoices) {
            final String invoiceType = invoice.getString("invoicetype");
            String invoiceNo = invoice.getString("invoiceno");
            String concat = "";
            //如果选中的存在纸票，也能成功，跳过校验
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                if (StringUtils.isBlank(invoice.getString("fileurl"))) {
                    noFileBuilder.append(invoiceNo).append('、');
                    concat += "file,";
                }else{
                    canSendInvoice.add(invoice.getPkValue());
                }
                if (StringUtils.isBlank(invoice.getString("pdffileurl"))) {
                    noPdfBuilder.append(invoiceNo).append('、');
                    concat += "pdf,";
                }
                if (StringUtils.isBlank(invoice.getString("xmlfileurl"))) {
                    noXmlBuilder.append(invoiceNo).append('、');
                    concat += "xml";
                }
                if (StringUtils.isNotBlank(concat)) {
                    needLogin = true;
                }

            }else{
                canSendInvoice.add(invoice.getPkValue());
            }
            // A non-blank concat puts the invoice in needDownloadMap, keyed by its primary key as
            // a string, which addQueryUrlTask parses back to a Long. Invoices with no missing file
            // go to successInvoice instead.
            if (StringUtils.isNotBlank(concat)) {
                json.put(String.valueOf(invoice.getPkValue()), concat);
            } else {
                successInvoice.add(invoice.getPkValue());
            }
            allInvoice.add(invoice.getPkValue());
        }

        // When any invoice is missing a file, the "sim_url_check_tip" dialog gets every list built
        // above so the user can choose how to continue. Its result comes back through
        // closedCallBack. With nothing missing, sending starts at once with all the invoices.
        if (json.size() > 0) {
            HashMap<String, Object> params = new HashMap<>();
            String noFileStr = noFileBuilder.toString();
            String noPdfStr = noPdfBuilder.toString();
            String noXmlStr = noXmlBuilder.toString();
            // Each builder ends with a trailing "、". Dropping the last character turns "001、002、"
            // into "001、002", and an empty builder stays empty.
            if (noFileStr.contains("、")) {
                noFileStr = noFileStr.substring(0, noFileStr.length() - 1);
            }
            if (noPdfStr.contains("、")) {
                noPdfStr = noPdfStr.substring(0, noPdfStr.length() - 1);
            }
            if (noXmlStr.contains("、")) {
                noXmlStr = noXmlStr.substring(0, noXmlStr.length() - 1);
            }
            params.put("noFile", noFileStr);
            params.put("noPdf", noPdfStr);
            params.put("noXml", noXmlStr);
            params.put("successInvoice", successInvoice);
            params.put("needDownloadMap", json);
            params.put("allInvoice", allInvoice);
            params.put("needLogin", needLogin);
            params.put("email", email);
            params.put("canSendInvoice", canSendInvoice);
            //记录一个，单张切发送的字段
            if (returnMap.containsKey("oneInvoiceSend")) {
                params.put("oneInvoiceSend", "oneInvoiceSend");
            }
            ViewUtil.openDialog(this, ResManager.loadKDString("提示", "InvoiceQueryListPlugin_17", "imc-sim-formplugin", new Object[0])
                    , params, "sim_url_check_tip", "sim_url_check_tip");
        } else {
            downloadAndSend(email, successInvoice, returnMap.containsKey("oneInvoiceSend"));
        }
    }

    private void dispatchTaskCloseCallback(InvoiceQueryListPlugin listPlugin, Object returnData) {
        // A null result means the task window returned nothing, and no message is shown.
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (result == null) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The single-invoice flag is read from this list form's own custom parameters, not from
        // the task result.
        boolean isOneInvoiceSend = StringUtils.isNotBlank(customParams.get("oneInvoiceSend"));
        String taskInfoStr = (String) result.get("taskinfo");
        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // A message is shown only once the task has ended and carries data. The data's
            // "success" flag picks the message: success text depends on the single-invoice flag,
            // and a non-blank "errMsg" replaces the default failure text.
            if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                Object errMsg = data.get("errMsg");
                Boolean success = (Boolean) data.get("success");
                if (success) {
                    if (isOneInvoiceSend) {
                        this.getView()
                                .showSuccessNotification(ResManager.loadKDString("重发成功", "InvoiceQueryListPlugin_18", "imc-sim-formplugin", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("重发成功，请在3个月内下载发票文件", "InvoiceQueryListPlugin_19", "imc-sim-formplugin",
                                        new Object[0]));
                    }
                } else {
                    String errMessasg = ResManager.loadKDString("重发失败", "InvoiceQueryListPlugin_20", "imc-sim-formplugin",
                            new Object[0]);
                    if (StringUtils.isNotBlank(errMsg)) {
                        errMessasg = (String) errMsg;
                    }
                    listPlugin.getView().showErrorNotification(errMessasg);
                }
            }
        }
    }

    private void continueSend(JSONObject params) {
        // Acts on the option chosen in the file-check tip dialog; any "way" other than the two
        // handled here does nothing.
        Object way = params.get("way");
        boolean isOneInvoiceSend = StringUtils.isNotBlank(params.get("oneInvoiceSend"));
        // Download-and-push builds one task list: the query-url tasks come first, all sharing one
        // new batch number, and then the download and send tasks for every selected invoice. The
        // whole list goes to a single dispatchTask call.
        if ("downloadandpush".equals(way)) {//下载并发送
            JSONArray allInvoice = (JSONArray) params.get("allInvoice");
            List<InvoicePushTaskDTO> totalTask = new ArrayList<>();
            String orderNo = UUID.getBatchNumber();
            addQueryUrlTask(totalTask, orderNo, params);

            String email = (String) params.get("email");
            addDownloadTask(totalTask, allInvoice, email, isOneInvoiceSend);
            PushInvoiceTask.dispatchTask(this, totalTask);
        } else if ("continuepush".equals(way)) {
            // Continue-push sends only the invoices that had all their files. If none did, a tip
            // asks the user to download the files first and nothing is dispatched.
            JSONArray allInvoice = (JSONArray) params.get("successInvoice");
            String email = (String) params.get("email");
            if (allInvoice.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选发票都存在文件缺失，请下载后推送", "InvoiceQueryListPlugin_21", "imc-sim-formplugin",
                                new Object[0]));
                return;
            }
            downloadAndSend(email, allInvoice, isOneInvoiceSend);
        }
    }

    private void downloadAndSend(String email, JSONArray allInvoice, boolean isOneInvoiceSend) {
        // Builds the download and send tasks for the given invoices and dispatches them as one
        // list; the query-url tasks are not included.
        List<InvoicePushTaskDTO> totalTask = new ArrayList<>();
        addDownloadTask(totalTask, allInvoice, email, isOneInvoiceSend);
        PushInvoiceTask.dispatchTask(this, totalTask);
    }

    private void showSendResult(Object returnData, JSONObject returnMap) {
        // A non-empty "sendResult" array lists the invoice numbers that failed and is shown in a
        // fail box. An empty or missing array counts as full success and refreshes the list.
        JSONArray msgArr = (JSONArray) returnMap.get("sendResult");
        if (null != msgArr && msgArr.size() > 0) {
            showErrConfirm("msg_resend_email", msgArr,
                    ResManager.loadKDString("以下发票号码重推失败", "InvoiceQueryListPlugin_22", "imc-sim-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("批量重新推送成功", "InvoiceQueryListPlugin_23", "imc-sim-formplugin", new Object[0]),
                    2500);
            refreshList();
        }
    }

    /**
     * 显示失败信息
     */
    private void showErrConfirm(String formId, JSONArray respData, String errMsg) {
        // Each entry becomes a line "发票号码：<entry>". The box's listener routes its closing to
        // confirmCallBack under formId, which has no dedicated case there. A null array just
        // refreshes the list.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(formId, this);
        IFormView view = getView();
        if (respData != null) {
            StringBuilder builder = new StringBuilder();
            for (Object info : respData) {
                builder.append("发票号码：");
                builder.append(info);
                builder.append('\n');
            }
            view.showConfirm(errMsg, builder.toString(), MessageBoxOptions.OK, ConfirmTypes.Fail,
                    confirmCallBackListener);
        } else {
            refreshList();
        }
    }


    public void refreshList() {
        // Clearing the selection before the refresh keeps the toolbar actions from using rows that
        // may no longer be shown. Every refresh re-sorts by createtime descending.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.clearSelection();
        billList.getFilterParameter().setOrderBy("createtime desc");
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new InitDataProvider());
    }

    /**
     * 处理同步的数据（购方手机号）
     */
    class InitDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Rows are returned unchanged when the page is empty or the first row's entity has no
            // jqbh property.
            if (rows.isEmpty()) {
                return rows;
            }
            if (!rows.get(0).getDataEntityType().getProperties().containsKey("jqbh")) {
                return rows;
            }
            for (DynamicObject row : rows) {
                boolean isExistJqbh = row.getDataEntityType().getProperties().containsKey("jqbh");
                boolean isExistTerminalNo = row.getDataEntityType().getProperties().containsKey("terminalno");
                // terminalno stays "" when the entity lacks that property, so the cache key is
                // then just jqbh, e.g. "A1" plus "" gives "A1".
                String terminalNo = "";
                if (isExistTerminalNo) {
                    terminalNo = row.getString("terminalno");
                }
                // 购方手机号改成查询设备信息中的设备名称
                if (isExistJqbh) {
                    String jqbh = row.getString("jqbh");
                    String deviceName = InvoiceQueryListPlugin.this.getPageCache().get(jqbh + terminalNo);
                    // On a cache miss, the device is looked up only when jqbh is non-blank. Either
                    // its name or the placeholder marker is cached, so later rows and pages with
                    // the same key skip the lookup even when no device was found.
                    if (StringUtils.isBlank(deviceName)) {
                        if (StringUtils.isNotBlank(jqbh)) {
                            DynamicObject device = EquipmentUtil.getCommonEquipment(jqbh, row.getString("salertaxno"), terminalNo);
                            if (device != null) {
                                deviceName = device.getString("equipmentname");
                            }
                        }
                        InvoiceQueryListPlugin.this.getPageCache().put(jqbh + terminalNo, StringUtils.isBlank(deviceName) ? "●◆■" : deviceName);
                    }
                    // The cached marker is shown as an empty string; on a miss with no device
                    // found, the blank deviceName itself is written.
                    row.set("buyertelno", "●◆■".equals(deviceName) ? "" : deviceName);
                }
            }
            return rows;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Object isFromGoodsReport = this.getView().getFormShowParameter().getCustomParam("isFromGoodsReport");
        if ("isFromGoodsReport".equals(isFromGoodsReport)) {
            List<FilterColumn> listCommonFilterColumns = args.getCommonFilterColumns();
            if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
                for (FilterColumn filterColumn : listCommonFilterColumns) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    commonFilterColumn.setDefaultValue(null);
                }
            }
        }
    }

    /**
     * 添加下载任务和发送邮件任务
     *
     * @param totalTask   任务列表
     * @param allInvoices 所有发票
     * @param email       邮件地址
     */
    private void addDownloadTask(List<InvoicePushTaskDTO> totalTask, List<Object> allInvoices, String email, boolean isOneInvoiceSend) {

        // For single-invoice sending, each invoice gets one type "4" task carrying the email, and
        // no download tasks are added.
        if (isOneInvoiceSend) {//单独发送到个人邮箱的特殊支持，直接发送，无需下载在发送
            for (int i = 0; i < allInvoices.size(); i++) {
                Object invoicePk = allInvoices.get(i);
                InvoicePushTaskDTO sendTask = new InvoicePushTaskDTO("4", null, invoicePk, null);
                sendTask.setEmail(email);
                totalTask.add(sendTask);
            }
            return;
        }
        int size = allInvoices.size();
        Map<String, List<Object>> orderNoInvoicePkMap = new HashMap<>();

        // Otherwise each invoice gets one type "2" task, followed by one final type "3" task
        // carrying the email, so the send task comes after every download task in the list. For
        // example, three invoices give four tasks.
        for (int i = 0; i < size; i++) {
            Object needDownloadInvoicePk = allInvoices.get(i);
            InvoicePushTaskDTO task = new InvoicePushTaskDTO("2", null, needDownloadInvoicePk, null);
            totalTask.add(task);
        }

        InvoicePushTaskDTO sendTask = new InvoicePushTaskDTO("3", null, null, null);
        sendTask.setEmail(email);
        sendTask.setOrderNoInovicePkListMap(orderNoInvoicePkMap);
        totalTask.add(sendTask);

    }

    /**
     * 添加查询url等任务
     *
     * @param totalTask 所有任务
     * @param orderNo   批量的号码，这里使用下载和邮件重发的批量号
     * @param params    查询的发票
     */
    private void addQueryUrlTask(List<InvoicePushTaskDTO> totalTask, String orderNo, JSONObject params) {
        JSONObject map = (JSONObject) params.get("needDownloadMap");

        // Each needDownloadMap entry becomes a type "1" task for the missing-file tags it holds,
        // e.g. "pdf,xml", under the shared batch number. The string key is parsed back to a Long,
        // so a non-numeric key would throw NumberFormatException.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object invoicePk = entry.getKey();
            invoicePk = Long.parseLong((String) invoicePk);
            String fileTypeStr = (String) entry.getValue();
            InvoicePushTaskDTO task = new InvoicePushTaskDTO("1", fileTypeStr, invoicePk, orderNo);
            totalTask.add(task);
        }
    }
}
