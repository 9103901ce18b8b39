/*
 * Lists a set of invoices chosen by the caller and prints them, one request at a time, through a
 * print component running on the user's machine. The invoices come from the "keys" custom
 * parameter, always sorted by invoice number, and the form shows them in a grid with totals. A
 * click on print, guarded by a cache flag and a distributed lock, builds a queue with one request
 * per copy per invoice and caches it under the page id. The first request is pushed to an HTML
 * control, which posts it to the component and reports back through the "crossHttp" custom event.
 * Each success marks the invoice printed and sends the next queued entry, and any failure stops
 * the run, so progress depends on the cached sequence number, current-entry and error entries that
 * these methods share.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.SelectPrintDto;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

public class InvoicePwtPrintListPlugin extends AbstractFormPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(InvoicePwtPrintListPlugin.class);

    /**
     * Key of the custom control that shows print progress; it is hidden until a print run starts
     * and hidden again on errors or when closed idle.
     */
    private static final String COMPONENTFLEX = "epnamequery";

    private static final String PRINT_SETUP = "printsetup";

    private static final String PRINT = "print";

    /**
     * Prefix that, with the page id appended, holds the progress JSON of the entry being printed;
     * customEvent takes its presence to mean a run is still in progress.
     */
    private static final String IMC_SIM_PRINT_CACHE = "imc_sim_print_cache_";

    /**
     * Prefix, plus page id, for the progress JSON of the entry whose print failed; when present it
     * makes later events open the failure dialog instead of a plain tip.
     */
    private static final String IMC_SIM_PRINT_DEFEAT_CACHE = "imc_sim_print_defeat_cache_";

    /**
     * Prefix, plus page id, for the 1-based queue key of the request now at the component;
     * customEvent reads it to know which entry a response answers.
     */
    private static final String PRINT_SEQ_NO = "seqno_";

    /**
     * Prefix, plus page id, for the JSON map of all queued print requests built by
     * getComponentPrint plus its "size" entry.
     */
    private static final String WAIT_TO_PRINT_LIST = "wait_to_print_list_";

    /**
     * Config group read by getRequestUrl; the key inside it is this value joined to
     * SIM_INVOICE_PRINT_ADDRESS with an underscore.
     */
    private static final String SIM_INVOICE_PRINT_TYPE = "sim_invoice_local_print";

    private static final String SIM_INVOICE_PRINT_ADDRESS = "address";

    /**
     * Fills the read-only grid and the totals label once the form opens; nothing is printed until
     * the print button is clicked.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setEnable(false, "entryentity");

        // The copy-count panel is shown only for the QD_PRINT type; for that type the count last
        // used by this org and user is restored from the cache entry that getComponentPrint
        // writes.
        String printType = (String) getView().getFormShowParameter().getCustomParam("type");
        if (!PrintTypeEnum.QD_PRINT.getType().equals(printType)) {
            getView().setVisible(false, "printnumflex");
        } else {
            String printnum = CacheHelper.get("detail_print_num" + RequestContext.get().getOrgId() + RequestContext.get().getUserId());
            if (StringUtils.isNotBlank(printnum)) {
                getModel().setValue("printnum", Integer.parseInt(printnum));
            }
        }

        // With no invoices the grid, label and progress control are left untouched.
        DynamicObject[] invoices = queryPrintInvoiceList();
        if (invoices.length > 0) {
            getView().setVisible(false, COMPONENTFLEX);
            // A sequence of "0" makes setComponentDiv show its ready message rather than a
            // "printing invoice N" line.
            setComponentDiv("0", "************", "************", "1", ResManager.loadKDString("\u5f00\u59cb\u6253\u5370", "InvoicePwtPrintListPlugin_0",
                    "imc-sim-formplugin", new Object[0]));

            IDataModel modelDetail = getControl("entryentity").getModel();
            // The localized template takes three positional arguments in order: invoice count,
            // summed tax and summed total amount.
            String str = ResManager.loadKDString("\u603b\u8ba1\uff1a \u5f00\u7968\u4efd\u6570%1$s\u4efd\uff0c\u5408\u8ba1\u7a0e\u989d%2$s\u5143\uff0c\u4ef7\u7a0e\u5408\u8ba1%3$s\u5143", "InvoicePwtPrintListPlugin_26",
                    "imc-sim-formplugin", new Object[0]);
            BigDecimal totaltax = BigDecimal.ZERO;
            BigDecimal totalamount = BigDecimal.ZERO;
            for (DynamicObject invoice : invoices) {
                int index = getModel().createNewEntryRow("entryentity");
                modelDetail.setValue("invoicecode", invoice.get("invoicecode"), index);
                modelDetail.setValue("invoiceno", invoice.get("invoiceno"), index);
                modelDetail.setValue("invoiceamount", invoice.get("invoiceamount"), index);
                modelDetail.setValue("totaltax", invoice.get("totaltax"), index);
                modelDetail.setValue("totalamount", invoice.get("totalamount"), index);
                modelDetail.setValue("invoicetype", invoice.get("invoicetype"), index);
                modelDetail.setValue("inventorymark", invoice.get("inventorymark"), index);
                totaltax = totaltax.add(invoice.getBigDecimal("totaltax"));
                totalamount = totalamount.add(invoice.getBigDecimal("totalamount"));
            }

            Label title = getControl("allaccount");
            // Both sums are rounded away from zero to two places, so a tax sum of 12.341 is shown
            // as 12.35.
            title.setText(String.format(str, invoices.length, totaltax.setScale(2, RoundingMode.UP), totalamount.setScale(2, RoundingMode.UP)));
        }

    }


    /**
     * Loads only the columns the grid and permission check need, ordered ascending by invoice
     * number just as getComponentPrint orders its full load, so the grid order matches the print
     * order.
     */
    private DynamicObject[] queryPrintInvoiceList() {
        Map<String, Object> customParams = PaperPrintHelper.getCustomParams(this);
        JSONArray arr = (JSONArray) customParams.get("keys");
        Object[] objects = arr.toArray();
        return BusinessDataServiceHelper.load("sim_vatinvoice",
                "invoicecode,invoiceno,invoiceamount,totaltax,totalamount,invoicetype,inventorymark,orgid,jqbh",
                new QFilter("id", "in", objects).toArray(), MessageFormat.format("{0} asc", "invoiceno"));
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the print button is handled in click; the print-setup click is registered here but
        // no branch acts on it.
        addClickListeners(PRINT_SETUP, PRINT);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The print permission is checked against the org of the first invoice in invoice-number
        // order, before any cache flag or lock is taken.
        if (PRINT.equals(key)) {
            DynamicObject[] dynamicObjects = queryPrintInvoiceList();
            PermissionHelper.checkPermission("sim", "sim_vatinvoice",
                    DynamicObjectUtil.getDynamicObjectLongValue(dynamicObjects[0].get("orgid")), ImcPermItemEnum.INVOICE_PRINT);

            String pageId = getView().getPageId();
            // The guard key is per page, so two open print pages do not block each other.
            String printLockKey = pageId + "printInovice";

            // This cheap cache check rejects a repeat click without touching the lock; the same
            // check is repeated once the lock is held, because another request may have set the
            // flag between the two.
            if (StringUtils.isNotBlank(CacheHelper.get(printLockKey))) {
                getView().showTipNotification(ResManager.loadKDString("\u77ed\u65f6\u95f4\u5185\uff0810s\uff09\u8bf7\u52ff\u91cd\u590d\u6253\u5370", "InvoicePwtPrintListPlugin_2",
                        "imc-sim-formplugin", new Object[0]));
                return;
            }

            // try-with-resources releases the lock when the block ends, so the lock only makes the
            // check-and-set atomic, and the cached flag with timeout 10 keeps repeat clicks out
            // after the lock is gone.
            try (DLock lock = DLock.create(printLockKey)) {
                // tryLock waits only briefly (50); if another request for this page holds the
                // lock, the user is told to try again later and nothing is printed.
                if (lock.tryLock(50)) {
                    if (StringUtils.isNotBlank(CacheHelper.get(printLockKey))) {
                        getView().showTipNotification(ResManager.loadKDString("\u77ed\u65f6\u95f4\u5185\uff0810s\uff09\u8bf7\u52ff\u91cd\u590d\u6253\u5370", "InvoicePwtPrintListPlugin_2",
                                "imc-sim-formplugin", new Object[0]));
                    } else {
                        CacheHelper.put(printLockKey,"id",10);
                        getComponentPrint();
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u6253\u5370\u4efb\u52a1\u5728\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "InvoicePwtPrintListPlugin_3", "imc-sim-formplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * Builds the whole print queue, caches it and starts the first request; later entries are sent
     * one by one from customEvent as each response arrives.
     */
    private void getComponentPrint() {
        getView().setVisible(Boolean.TRUE, COMPONENTFLEX);
        Map<String, Object> customParams = PaperPrintHelper.getCustomParams(this);
        JSONArray keys = JSONArray.parseArray(customParams.get("keys").toString());
        String typeFlag = customParams.get("type").toString();
        // The type parameter picks one of two fixed labels, one for invoice printing and one for
        // list printing, which the progress display and the progress records carry.
        String printtype = typeFlag.equals(PrintTypeEnum.INVOICE_PRINT.getType()) ? "\u5957\u6253\u53d1\u7968" : "\u5957\u6253\u6e05\u5355";

        String printCache = IMC_SIM_PRINT_CACHE + getView().getPageId();
        String printErrCache = IMC_SIM_PRINT_DEFEAT_CACHE + getView().getPageId();
        // Progress and error entries left by an earlier run on this page are cleared so that a
        // stale failure does not trigger jumpErrPage in the new run.
        CacheHelper.remove(printCache);
        CacheHelper.remove(printErrCache);

        QFilter qFilter = new QFilter("id", "in", keys.toArray());
        // All properties, items included, are loaded because makeComponentReqJSON reads header,
        // party, remark and item fields.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray(), MessageFormat.format("{0} asc", "invoiceno"));

        int printnum = ((BigDecimal) getModel().getValue("printnum")).intValue();

        // The chosen copy count is remembered per org and user with timeout 604800 so that
        // afterCreateNewData can restore it next time.
        CacheHelper.put("detail_print_num" + RequestContext.get().getOrgId() + RequestContext.get().getUserId(), String.valueOf(printnum), 604800);

        Map<String, Object> map = new HashMap<>(4);
        for (int invoiceIndex = 0; invoiceIndex < invoices.length; invoiceIndex++) {
            DynamicObject invoice = invoices[invoiceIndex];
            // One progress record per invoice, shared by all its copies; its printseq is the
            // 1-based position of the invoice, not of the copy.
            JSONObject jObject = JSONObject.parseObject("{}");
            jObject.put("printseq", invoiceIndex + 1);
            jObject.put("invoicecode", invoice.getString("invoicecode"));
            jObject.put("invoiceno", invoice.getString("invoiceno"));
            jObject.put("timeflag", "1");
            jObject.put("printtype", printtype);
            jObject.put("totalsize", invoices.length);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("pageId:[%s]\uff0c\u6279\u91cf\u6253\u5370\u7684\u53d1\u7968\u4ee3\u7801\uff1a[%s]\u53f7\u7801\uff1a[%s]",
                        getView().getPageId(), invoice.getString("invoicecode"), invoice.getString("invoiceno")));
            }

            // The component request is rebuilt for every copy, so any red-info lookup in
            // makeComponentReqJSON runs once per copy.
            for (int printNumIndex = 0; printNumIndex < printnum; printNumIndex++) {
                JSONObject requestData = makeComponentReqJSON(invoice, typeFlag);

                SelectPrintDto selectPrintDto = new SelectPrintDto();
                selectPrintDto.setInvoiceNumber(invoiceIndex + 1);
                selectPrintDto.setPrintCache(jObject.toJSONString());
                selectPrintDto.setInvoiceCode(invoice.getString("invoicecode"));
                selectPrintDto.setInvoiceNo(invoice.getString("invoiceno"));
                selectPrintDto.setPrintType(printtype);
                selectPrintDto.setPrintData(requestData.toJSONString());

                // each copy of each invoice gets its own sequence number, starting at 1
                int keyNo = invoiceIndex * printnum + printNumIndex + 1;
                // For 3 invoices and printnum 2, the second invoice's second copy gets 1*2+1+1 =
                // 4, so keys run 1 to 6 in print order, the same order customEvent walks by adding
                // 1.
                map.put(String.valueOf(keyNo), selectPrintDto);
            }

        }

        // The "size" entry sits beside the numeric keys; customEvent compares the current sequence
        // against it to decide whether a next entry exists.
        int totalSize = invoices.length * printnum;
        map.put("size", totalSize);
        // The map is stored as JSON, so customEvent must turn each entry back into a
        // SelectPrintDto by a JSON round trip.
        CacheHelper.put(WAIT_TO_PRINT_LIST + getView().getPageId(), JSONObject.toJSONString(map));

        // The run always starts at key "1" with time flag "0".
        startInvoiceOrList((SelectPrintDto) map.get("1"), 1, "0");
    }

    /**
     * Records which entry is in flight and sends it; the two cache writes must happen before the
     * request goes out because the component's response is matched against them in customEvent.
     */
    private void startInvoiceOrList(SelectPrintDto selectPrintDto, int seq, String timeFlag) {
        String printCache = IMC_SIM_PRINT_CACHE + getView().getPageId();

        String printCacheValue = selectPrintDto.getPrintCache();
        String printData = selectPrintDto.getPrintData();
        int invoiceNumber = selectPrintDto.getInvoiceNumber();

        // Both entries use timeout 900, so a response that arrives after they expire finds no
        // progress record and takes the error branch in customEvent.
        CacheHelper.put(printCache, printCacheValue, 900);
        CacheHelper.put(PRINT_SEQ_NO + getView().getPageId(), String.valueOf(seq), 900);

        // The displayed number is the invoice position, so every copy of the same invoice shows
        // the same "printing invoice N" text.
        setComponentDiv(invoiceNumber + "", selectPrintDto.getInvoiceCode(), selectPrintDto.getInvoiceNo(), timeFlag, selectPrintDto.getPrintType());

        JSONObject reqDataJson = JSONObject.parseObject(printData);
        LOGGER.info(String.format("pageId:[%s],\u8bf7\u6c42\u7ec4\u4ef6\u6253\u5370\u8bf7\u6c42\u53c2\u6570:[%s]", getView().getPageId(), printData));
        callPrintInvoice(reqDataJson);
    }

    /**
     * The server makes no HTTP call itself; it binds the request to the "crosshttp" HTML control,
     * which performs the post and raises the "crossHttp" custom event with the component's reply.
     */
    private void callPrintInvoice(JSONObject requestData) {

        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventKey", "crossHttp");
        showDataMap.put("data", getJsonData(requestData, "post"));
        ViewUtil.bindDataToHtml(this, showDataMap, "crosshttp");
    }

    /**
     * Wraps a request body with the target address from getRequestUrl, the HTTP method and a
     * timeout of 900000 in the shape the HTML control reads.
     */
    public JSONObject getJsonData(JSONObject data, String method) {
        JSONObject dataJson = new JSONObject();
        dataJson.put("data", data);
        dataJson.put("url", getRequestUrl());
        dataJson.put("method", method);
        dataJson.put("timeout", 900000);
        return dataJson;
    }

    public String getRequestUrl() {

        String requestUrl = ImcConfigUtil.getValue(SIM_INVOICE_PRINT_TYPE, SIM_INVOICE_PRINT_TYPE.concat("_").concat(SIM_INVOICE_PRINT_ADDRESS));
        if (StringUtils.isBlank(requestUrl)) {
            requestUrl = "http://127.0.0.1:61623";
        }
        if (!requestUrl.startsWith("http://")) {
            requestUrl = "http://".concat(requestUrl);
        }

        return requestUrl;
    }

    /**
     * Pushes progress state to the progress control; sequence "0" shows the ready message and any
     * other value is put into the "printing invoice N" template.
     */
    private void setComponentDiv(String printseq, String invoicecode, String invoiceno, String timeflag, String printtype) {
        Map<String, Object> showMap = new HashMap<>(8);
        showMap.put("eventKey", "updatePrint");
        showMap.put("printseq", "0".equals(printseq) ? ResManager.loadKDString("\u5f00\u59cb\u51c6\u5907\u6253\u5370", "InvoicePwtPrintListPlugin_8",
                "imc-sim-formplugin", new Object[0]) :
                String.format(ResManager.loadKDString("\u6b63\u5728\u6253\u5370\u7b2c%s\u5f20\u53d1\u7968...", "InvoicePwtPrintListPlugin_9",
                        "imc-sim-formplugin", new Object[0]), printseq));
        showMap.put("invoicecode", invoicecode);
        showMap.put("invoiceno", invoiceno);
        showMap.put("timeflag", timeflag);
        showMap.put("printtype", printtype);
        // A fresh timestamp makes each push differ even when two copies of one invoice send
        // otherwise equal data.
        showMap.put("time", System.currentTimeMillis());
        CustomControl printControl = getControl(COMPONENTFLEX);
        printControl.setData(showMap);
    }

    /**
     * Handles the print component's reply ("crossHttp") and the progress control's close request
     * ("closePrint"); every cache key is scoped to this page id.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();

        String printCache = IMC_SIM_PRINT_CACHE + getView().getPageId();
        String printErrCache = IMC_SIM_PRINT_DEFEAT_CACHE + getView().getPageId();
        String printMapCache = WAIT_TO_PRINT_LIST + getView().getPageId();
        switch (eventName) {
            case "crossHttp":
                String printData = CacheHelper.get(printCache);
                String waitPrintMapStr = CacheHelper.get(printMapCache);
                // The sequence entry must exist here; it is written by startInvoiceOrList before
                // every request.
                int printSeqNo = Integer.parseInt(CacheHelper.get(PRINT_SEQ_NO + getView().getPageId()));

                LOGGER.info(String.format("pageId:[%s],\u5f53\u524d\u6253\u5370\u56de\u8c03\u7f16\u53f7:[%s]", getView().getPageId(), printSeqNo));

                // A missing progress record means no run is active or its entry expired, so the
                // control is hidden and either the cached failure is shown or a general error
                // notice.
                if (StringUtils.isNotBlank(printData)) {
                    // Empty arguments mean the control got no usable reply from the component, and
                    // the run stops with a tip.
                    if (StringUtils.isNotBlank(args)) {
                        JSONObject retJson = JSONObject.parseObject(args);
                        LOGGER.info(String.format("pageId:[%s],select_print_ret:[%s]", getView().getPageId(), retJson));
                        LOGGER.info(String.format("pageId:[%s],select_print_printData:[%s]", getView().getPageId(), printData));

                        JSONObject dObject = JSONObject.parseObject(printData);
                        Map<String, Object> waitPrintMap = JSONObject.parseObject(waitPrintMapStr, Map.class);
                        // The cached map comes back with JSON objects as values, so the current
                        // entry is serialized again and parsed into a SelectPrintDto.
                        SelectPrintDto selectPrintDto = JSONObject.parseObject(JSONObject.toJSONString(waitPrintMap.get(printSeqNo + "")), SelectPrintDto.class);
                        int MaxSize = (Integer) waitPrintMap.get("size");
                        LOGGER.info(String.format("pageId:[%s],\u6253\u5370\u8bf7\u6c42\u603b\u5e8f\u53f7:[%s]", getView().getPageId(), MaxSize));

                        String errCode = retJson.getString("errcode");
                        String description = retJson.getString("description");
                        // "err" is handled apart from other error codes: it hides the control and,
                        // unless an earlier failure is cached, only shows a tip, without changing
                        // any print flag.
                        if ("err".equals(errCode)) {
                            getView().setVisible(Boolean.FALSE, COMPONENTFLEX);
                            if (CacheHelper.get(printErrCache) != null) {
                                jumpErrPage(printErrCache);
                            } else {
                                getView().showTipNotification(ResManager.loadKDString(
                                        "\u53d1\u7968\u6253\u5370\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u6253\u5f00\u4e86\u53d1\u7968\u4e91\u6253\u5370\u7ec4\u4ef6", "InvoicePwtPrintListPlugin_12",
                                        "imc-sim-formplugin", new Object[0]));
                            }
                        } else if ("0000".equals(errCode)) {
                            // The success flag is written per copy, so with two copies the same
                            // invoice is saved twice with flag "1".
                            updatePrintFlag(dObject, "1");

                            // Another entry is sent while the sequence is below the queue size;
                            // with size 6, sequence 5 sends key 6, and sequence 6 falls to the
                            // completion branch.
                            if (printSeqNo != 0 && printSeqNo < MaxSize) {
                                LOGGER.info(String.format("pageId:[%s],\u53d1\u8d77\u6253\u5370\u8bf7\u6c42\u7f16\u53f7\u7f16\u53f7:[%s]", getView().getPageId(), printSeqNo + 1));
                                SelectPrintDto nextSelectPrintDto = JSONObject.parseObject(JSONObject.toJSONString(waitPrintMap.get(printSeqNo + 1 + "")), SelectPrintDto.class);
                                startInvoiceOrList(nextSelectPrintDto, printSeqNo + 1, "0");
                            } else {
                                dObject.put("timeflag", "0");
                                // After the last entry the queue is dropped and the result dialog
                                // opens with state true; its action id is the one closedCallBack
                                // handles.
                                CacheHelper.remove(WAIT_TO_PRINT_LIST + getView().getPageId());
                                Map<String, Object> customParams = PaperPrintHelper.getCustomParams(this);
                                String typeFlag = customParams.get("type").toString();
                                customParams.put("state", true);
                                String caption = typeFlag.equals(PrintTypeEnum.INVOICE_PRINT.getType()) ? ResManager.loadKDString("\u53d1\u7968\u6253\u5370\u6210\u529f",
                                        "InvoicePwtPrintListPlugin_14", "imc-sim-formplugin", new Object[0]) : ResManager.loadKDString("\u6e05\u5355\u6253\u5370\u6210\u529f",
                                        "InvoicePwtPrintListPlugin_15", "imc-sim-formplugin", new Object[0]);
                                ViewUtil.openDialog(this, caption, customParams, "sim_print_success", "sim_print_success");
                            }
                        } else {
                            // Any other code marks the invoice with flag "2", shows the
                            // component's description and caches this entry's progress record with
                            // timeout 600 for the failure dialog; later queued entries are never
                            // sent.
                            updatePrintFlag(dObject, "2");
                            getView().showTipNotification(description);
                            CacheHelper.put(printErrCache, selectPrintDto.getPrintCache(), 600);
                            jumpErrPage(printErrCache);
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("\u8bf7\u6c42\u5f02\u5e38\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u6253\u5f00\u4e86\u53d1\u7968\u4e91\u6253\u5370\u7ec4\u4ef6",
                                "InvoicePwtPrintListPlugin_16", "imc-sim-formplugin", new Object[0]));
                    }
                } else {
                    getView().setVisible(false, COMPONENTFLEX);
                    if (CacheHelper.get(printErrCache) != null) {
                        jumpErrPage(printErrCache);
                    } else {
                        getView().showErrorNotification(ResManager
                                .loadKDString("\u6253\u5370\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u91cd\u8bd5", "InvoicePwtPrintListPlugin_17", "imc-sim-formplugin",
                                        new Object[0]));
                    }
                }
                break;
            case "closePrint":
                // While a run is active with no failure cached, closing is refused with a tip;
                // with no active run the control is hidden; an active run with a cached failure
                // gets no action.
                if (args.equals("close") && CacheHelper.get(printCache) != null && CacheHelper.get(printErrCache) == null) {
                    getView().showTipNotification(ResManager.loadKDString("\u53d1\u7968\u6253\u5370\u4e2d\uff0c\u8bf7\u52ff\u5f3a\u884c\u5173\u95ed", "InvoicePwtPrintListPlugin_18",
                            "imc-sim-formplugin", new Object[0]));
                } else if (args.equals("close") && CacheHelper.get(printCache) == null) {
                    getView().setVisible(false, COMPONENTFLEX);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the invoice by code and number and saves the new print flag; if no invoice matches,
     * nothing is written.
     */
    public void updatePrintFlag(JSONObject object, String printFlag) {
        String invoiceCode = object.getString("invoicecode");
        String invoiceNo = object.getString("invoiceno");
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo);
        DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), qFilter.toArray());

        if (null != invoiceObj) {
            invoiceObj.set("printflag", printFlag);
            ImcSaveServiceHelper.update(invoiceObj);
        }
    }

    /**
     * Expects the error cache entry to hold a progress record; its printseq, the 1-based invoice
     * position, is passed as the failed number with the invoice code and number.
     */
    private void jumpErrPage(String printErrCache) {
        JSONObject errMsg = JSONObject.parseObject(CacheHelper.get(printErrCache));
        Map<String, Object> customParams = PaperPrintHelper.getCustomParams(this);
        customParams.put("defeatNum", errMsg.getString("printseq"));
        customParams.put("invoicecode", errMsg.getString("invoicecode"));
        customParams.put("invoiceno", errMsg.getString("invoiceno"));
        customParams.put("state", false);
        String typeFlag = customParams.get("type").toString();
        String caption = typeFlag.equals(PrintTypeEnum.INVOICE_PRINT.getType()) ? ResManager.loadKDString("\u5957\u6253\u53d1\u7968\u5931\u8d25",
                "InvoicePwtPrintListPlugin_19", "imc-sim-formplugin", new Object[0]) : ResManager.loadKDString("\u5957\u6253\u6e05\u5355\u5931\u8d25",
                "InvoicePwtPrintListPlugin_20", "imc-sim-formplugin", new Object[0]);
        // The failure dialog uses the same form and action id as the success dialog, so
        // closedCallBack closes this form after either outcome.
        ViewUtil.openDialog(this, caption, customParams, "sim_print_success", "sim_print_success");
    }

    /**
     * Maps the equipment type of the invoice's machine number to a platform code: OFD devices give
     * "2", SKP devices or type "8" give "1", and JSP or any other type give "0"; the first
     * matching test wins.
     */
    private String getTaxPlatType(DynamicObject object) {
        String equipmenttype = EquipmentHelper.getEquipmentTypeByNo(object.getString("jqbh"));
        String taxPlatType = "0";
        if (EquipmentConstant.isOfdDevice(equipmenttype)) {
            taxPlatType = "2";
        } else if (EquipmentConstant.isSkpDevice(equipmenttype) || "8".equals(equipmenttype)) {
            taxPlatType = "1";
        } else if (EquipmentConstant.isJspDevice(equipmenttype)) {
            taxPlatType = "0";
        }
        return taxPlatType;
    }

    /**
     * Converts the three paper invoice types to the codes "0", "2" and "12"; any other type code
     * is passed through unchanged.
     */
    private String getInvoiceType(DynamicObject object) {
        String invoiceType = object.getString("invoicetype");
        String retInvoiceType;
        if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
            retInvoiceType = "0";
        } else if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            retInvoiceType = "2";
        } else if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)) {
            retInvoiceType = "12";
        } else {
            retInvoiceType = invoiceType;
        }
        return retInvoiceType;
    }


    /**
     * Builds one component request: a fixed "czlx" of "1" and an "sjd" object holding the header
     * fields, a remark with red-invoice references, party details, totals and one JSON object per
     * item.
     */
    private JSONObject makeComponentReqJSON(DynamicObject invoiceDO, String typeFlag) {
        JSONObject reqData = new JSONObject();
        reqData.put("czlx", "1");
        JSONObject sjd = new JSONObject();
        // The print kind is "2" for the QD_PRINT type and "1" for every other type.
        sjd.put("dylx", PrintTypeEnum.QD_PRINT.getType().equals(typeFlag) ? "2" : "1");
        sjd.put("splx", getTaxPlatType(invoiceDO));
        sjd.put("fplx", getInvoiceType(invoiceDO));
        sjd.put("qdbz", invoiceDO.getString("inventorymark"));

        // A null remark becomes empty so the contains checks and concatenation below work.
        String remark = invoiceDO.getString("remark");
        if (remark == null) {
            remark = "";
        }
        String redRemark = "\u5bf9\u5e94\u6b63\u6570\u53d1\u7968\u4ee3\u7801:" + invoiceDO.getString("originalinvoicecode") + " \u53f7\u7801:" + invoiceDO.getString("originalinvoiceno") + "\u3002";

        // For paper special invoices with issue type "1", the original-invoice reference is added
        // only when an original code exists and the remark lacks it, and the info-table number is
        // added only when the remark lacks it; the final remark is reference, then info-table
        // text, then the old remark, and when the info-table marker is already present the remark
        // is left unchanged.
        if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceDO.getString("invoicetype"))) {
            if ("1".equals(invoiceDO.getString("issuetype"))) {
                String tempRemark = "";
                if (StringUtils.isNotBlank(invoiceDO.getString("originalinvoicecode")) && !remark.contains("\u6b63\u6570\u53d1\u7968\u4ee3\u7801")) {
                    tempRemark = redRemark;
                }

                if (!remark.contains("\u4e13\u7528\u53d1\u7968\u4fe1\u606f\u8868\u7f16\u53f7")) {

                    String infocode = invoiceDO.getString("infocode");
                    String infocodeRemark = "";
                    // A blank info code on the invoice falls back to the sim_red_info record with
                    // the same invoice code and number; if neither has one, no info-table text is
                    // added.
                    if (StringUtils.isBlank(infocode)) {
                        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceDO.getString("invoicecode"),
                                invoiceDO.getString("invoiceno"));
                        DynamicObject vatRedObj = BusinessDataServiceHelper.loadSingle("sim_red_info",
                                "infocode", qFilter.toArray());
                        if (vatRedObj != null) {
                            infocode = vatRedObj.getString("infocode");
                        }
                    }
                    if (StringUtils.isNotEmpty(infocode)) {
                        infocodeRemark = String.format(ResManager.loadKDString("\u5f00\u5177\u7ea2\u5b57\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\u4fe1\u606f\u8868\u7f16\u53f7:%s",
                                "InvoicePwtPrintListPlugin_28", "imc-sim-formplugin", new Object[0]), infocode);
                    }
                    remark = tempRemark.concat(infocodeRemark).concat(remark);
                }
            }
        } else {
            // For every other invoice type with issue type "1", only the original-invoice
            // reference is added, once, in front of the remark.
            if ("1".equals(invoiceDO.getString("issuetype")) && StringUtils.isNotBlank(invoiceDO.getString("originalinvoicecode")) && !remark.contains("\u6b63\u6570\u53d1\u7968\u4ee3\u7801")) {
                remark = redRemark.concat(remark);
            }
        }
        sjd.put("bz", remark);
        sjd.put("fpdm", invoiceDO.getString("invoicecode"));
        sjd.put("fphm", invoiceDO.getString("invoiceno"));
        sjd.put("yfpdm", invoiceDO.getString("originalinvoicecode"));
        sjd.put("yfphm", invoiceDO.getString("originalinvoiceno"));

        sjd.put("mmq", invoiceDO.getString("skm"));
        // The issue time is sent as an eight-digit yyyyMMdd string.
        sjd.put("kprq", DateUtils.format(invoiceDO.getDate("issuetime"), "yyyyMMdd"));
        sjd.put("jqbh", invoiceDO.getString("jqbh"));
        sjd.put("kplx", invoiceDO.getString("issuetype"));
        sjd.put("bmbb", "");
        sjd.put("zfbz", dealWithZFBZ(invoiceDO.getString("invoicestatus")));
        sjd.put("tspz", invoiceDO.getString("specialtype"));
        sjd.put("zhsl", "");
        sjd.put("jym", invoiceDO.getString("checkcode"));
        sjd.put("hsbz", "0");

        sjd.put("xhf_nsrsbh", invoiceDO.getString("salertaxno"));
        sjd.put("xhf_mc", invoiceDO.getString("salername"));
        sjd.put("xhf_dzdh", invoiceDO.getString("saleraddr"));
        sjd.put("xhf_yhzh", invoiceDO.getString("salerbank"));
        sjd.put("ghf_nsrsbh", invoiceDO.getString("buyertaxno"));
        sjd.put("ghf_mc", invoiceDO.getString("buyername"));
        sjd.put("ghf_dzdh", invoiceDO.getString("buyeraddr"));
        sjd.put("ghf_yhzh", invoiceDO.getString("buyerbank"));

        sjd.put("kpy", invoiceDO.getString("drawer"));
        sjd.put("sky", invoiceDO.getString("payee"));
        sjd.put("fhr", invoiceDO.getString("reviewer"));

        // Totals pass through dealWithZeroBigDecial, so a zero amount is sent as "0" and others
        // keep their scale.
        sjd.put("hjje", dealWithZeroBigDecial(invoiceDO.getBigDecimal("invoiceamount")));
        sjd.put("hjse", dealWithZeroBigDecial(invoiceDO.getBigDecimal("totaltax")));
        sjd.put("jshj", dealWithZeroBigDecial(invoiceDO.getBigDecimal("totalamount")));

        JSONArray items = new JSONArray();

        DynamicObjectCollection itemsCollection = invoiceDO.getDynamicObjectCollection("items");
        // A blank row type is sent as "0", and a zero quantity or unit price is sent as an empty
        // string rather than "0".
        for (DynamicObject item : itemsCollection) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("xmlx", StringUtils.isBlank(item.getString("rowtype")) ? "0" : item.getString("rowtype"));
            itemJson.put("xmdw", item.getString("unit"));
            itemJson.put("xmmc", item.getString("goodsname"));
            BigDecimal numBig = item.getBigDecimal("num");
            if (BigDecimalUtil.compareZero(numBig)) {
                itemJson.put("xmsl", "");
            } else {
                itemJson.put("xmsl", item.getString("num"));
            }
            itemJson.put("xmje", dealWithZeroBigDecial(item.getBigDecimal("amount")));
            itemJson.put("ggxh", item.getString("specification"));
            itemJson.put("se", dealWithZeroBigDecial(item.getBigDecimal("tax")));
            itemJson.put("sl", item.getString("taxrate"));
            BigDecimal unitPriceBig = item.getBigDecimal("unitprice");
            if (BigDecimalUtil.compareZero(unitPriceBig)) {
                itemJson.put("xmdj", "");
            } else {
                itemJson.put("xmdj", item.getString("unitprice"));
            }

            JSONObject taxcode = new JSONObject();
            // The deduction comes from the invoice header, so every item carries the same value.
            taxcode.put("kce", dealWithZeroBigDecial(invoiceDO.getBigDecimal("deduction")));
            taxcode.put("lslvbs", getPrintZeroMark(item.getString("zerotaxmark")));
            taxcode.put("ssflbm", item.getString("goodscode"));
            taxcode.put("yhzc", item.getString("taxpremark"));
            taxcode.put("yhzcnr", "");
            itemJson.put("taxcode", taxcode);
            items.add(itemJson);
        }
        sjd.put("items", items);
        reqData.put("sjd", sjd);

        return reqData;
    }

    /**
     * Invoice status "6" gives the void mark "1"; any other status, null included, gives an empty
     * string.
     */
    public String dealWithZFBZ(String invoiceStatus) {
        if ("6".equals(invoiceStatus)) {
            return "1";
        } else {
            return "";
        }
    }

    /**
     * Gives "0" when BigDecimalUtil.compareZero reports zero, otherwise the plain toString, so
     * 12.30 is sent as "12.30".
     */
    public String dealWithZeroBigDecial(BigDecimal bigDecimal) {
        if (BigDecimalUtil.compareZero(bigDecimal)) {
            return "0";
        } else {
            return bigDecimal.toString();
        }
    }

    /**
     * Passes the zero-tax marks "0" to "3" through unchanged and maps any other string to empty.
     */
    public String getPrintZeroMark(String taxZeroMark) {
        String retTaxZeroMark;
        switch (taxZeroMark) {
            case "1":
                retTaxZeroMark = "1";
                break;
            case "2":
                retTaxZeroMark = "2";
                break;
            case "3":
                retTaxZeroMark = "3";
                break;
            case "0":
                retTaxZeroMark = "0";
                break;
            default:
                retTaxZeroMark = "";
                break;
        }
        return retTaxZeroMark;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("sim_print_success".equals(actionId)) {
            getView().returnDataToParent("colse");
            getView().close();
        }
    }
}
