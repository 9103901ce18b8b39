/*
 * Runs a dialog in which the user points each pending match bill, passed in as JSON records under
 * the "data" custom parameter, either at one blue invoice (match type "0") or at one or more red
 * confirmation bills (match type "1"). afterCreateNewData builds one grid row per record. Clicks
 * on the infocode and blueinvoiceno fields open chooser views, and the clicked row index is kept
 * in the page cache so closedCallBack can write the chosen value back into that row. On OK,
 * specifyDataProcess takes a per-org distributed lock, checks every row against the loaded
 * invoices or bills, and passes the records it found, keyed by match bill id, to saveSpecifyData.
 * saveSpecifyData marks those records occupied, saves them and returns newly built match bills to
 * the parent, after which the dialog closes.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;

/**
 * 原始单据查询指定蓝票、红确信息
 */
public class InvoiceSpecifyWorkbenchPlugin extends AbstractFormPlugin {
    /**
     * Grid field holding each row's choice: "0" means a blue invoice is specified and "1" means
     * red confirmation bills are specified; any other value skips both branches in validation and
     * in saving.
     */
    private static final String MATCH_TYPE = "matchtype";

    public void registerListener(EventObject event) {
        // Registers the two text-edit fields so that clicks on them reach click() with the keys
        // "infocode" and "blueinvoiceno".
        InvoiceOriginalFormControl.addTextEditClickListener(this, "infocode", "blueinvoiceno");
        this.addClickListeners("btn_ok");
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        EntryGrid entryEntity = (EntryGrid) this.getView().getControl("entryentity");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        switch (key) {
            case "infocode":
                // The chooser answers later in closedCallBack, so the clicked row index is stored
                // in the page cache as text for it to read back; only the first selected row is
                // used, so at least one row must be selected.
                this.getPageCache().put("selectRow", String.valueOf(entryEntity.getSelectRows()[0]));
                openRedConfirmBillView();
                break;
            case "blueinvoiceno":
                this.getPageCache().put("selectRow", String.valueOf(entryEntity.getSelectRows()[0]));
                // Passes the row itself so the invoice query can filter on its buyer name, amount,
                // tax and invoice type.
                openVatInvoiceListView((DynamicObject) entrys.get(entryEntity.getSelectRows()[0]));
                break;
            case "btn_ok":
                specifyDataProcess();
                break;
            default:
        }
    }

    /**
     * Validates every grid row in order and builds a map from match bill id to the invoice or
     * bills found for that row; any failed check shows a notification naming the row's seq and
     * returns at once, so nothing is saved unless all rows pass.
     */
    private void specifyDataProcess() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String orgId = params.get("orgid").toString();
        // The lock name includes the org id, so specify runs for the same org happen one at a time
        // and the occupied checks below cannot interleave with another run's occupy writes;
        // try-with-resources releases the lock on every return path.
        try (DLock lock = DLock.create("SpecifyMatch:" + orgId)) {
            // If the lock is not obtained within the wait given, the method returns without any
            // message and the dialog stays open.
            boolean isLocked = lock.tryLock(1000);
            if (!isLocked) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // The sets gather numbers across all rows while the counters count every use; a
            // smaller set at the end means a duplicate, e.g. two rows both naming invoice A give
            // set size 1 against blueNum 2 and are rejected.
            Set<String> blueInvoice = Sets.newHashSetWithExpectedSize(0);
            Set<String> redConfirm = Sets.newHashSetWithExpectedSize(0);
            int blueNum = 0;
            int redNum = 0;
            DynamicObjectCollection objects;
            Map<String, DynamicObjectCollection> specifyDataMap = Maps.newHashMapWithExpectedSize(0);
            for (DynamicObject entry : entryEntity) {
                // A fresh collection per row keeps each match bill id mapped only to its own
                // records.
                objects = new DynamicObjectCollection();
                if ("0".equals(entry.getString(MATCH_TYPE))) {
                    if (StringUtils.isEmpty(entry.getString("blueinvoiceno")) || StringUtils.isEmpty(entry.getString("redreason"))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定蓝票与红冲原因不能为空", "InvoiceSpecifyWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                    String invoiceNo = entry.getString("blueinvoiceno");
                    // Looks up the invoice by number alone, loading all properties so the same
                    // object can be marked occupied and saved later.
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("invoiceno", "=", invoiceNo).toArray());
                    if (invoice == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，发票号码填写有误", "InvoiceSpecifyWorkbenchPlugin_4", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                    if ("1".equals(invoice.getString("occupystatus"))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%1$s]行，发票[%2$s]已被占用，请重新选择", "InvoiceSpecifyWorkbenchPlugin_10", "imc-sim-formplugin", new Object[0]), entry.getString("seq"), invoiceNo));
                        return;
                    }
                    // Compared as absolute values, so a row amount of -100.00 matches a remaining
                    // red amount of 100.00; compareTo ignores scale, so 100.0 also equals 100.00.
                    if (entry.getBigDecimal("amount").abs().compareTo(invoice.getBigDecimal("remainredamount").abs()) != 0) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定蓝票金额与填写金额不匹配", "InvoiceSpecifyWorkbenchPlugin_5", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                    if (entry.getBigDecimal("tax").abs().compareTo(invoice.getBigDecimal("canredtaxamount").abs()) != 0) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定蓝票税额与填写税额不匹配", "InvoiceSpecifyWorkbenchPlugin_8", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                    objects.add(invoice);
                    blueInvoice.add(entry.getString("blueinvoiceno"));
                    blueNum++;
                }
                if ("1".equals(entry.getString(MATCH_TYPE))) {
                    if (StringUtils.isEmpty(entry.getString("infocode"))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定红字确认单不能为空", "InvoiceSpecifyWorkbenchPlugin_1", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                    // The field holds comma-separated bill numbers; each is trimmed and counted,
                    // e.g. "A, B" adds A and B to redConfirm and 2 to redNum.
                    String[] billNos = entry.getString("infocode").split(",");
                    for (int i = 0; i < billNos.length; i++) {
                        billNos[i] = billNos[i].trim();
                        redConfirm.add(billNos[i]);
                        redNum++;
                    }
                    // Numbers with no matching bill are simply absent from the result and add
                    // nothing to the sums below.
                    DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter("number", "in", billNos).toArray());
                    if (redConfirmBills == null) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，红字确认单填写有误", "InvoiceSpecifyWorkbenchPlugin_2", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                    BigDecimal amount = BigDecimal.ZERO;
                    BigDecimal tax = BigDecimal.ZERO;
                    BigDecimal needAmount = entry.getBigDecimal("amount");
                    // Sums invoice amount and total tax over every listed bill; unlike the blue
                    // branch these sums are compared without abs, so signs must agree, e.g. bills
                    // of 60 and 40 pass a row amount of 100.
                    for (DynamicObject redConfirmBill : redConfirmBills) {
                        if ("1".equals(redConfirmBill.getString("occupystatus"))) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%1$s]行，红字确认单[%2$s]已被占用，请重新选择", "InvoiceSpecifyWorkbenchPlugin_11", "imc-sim-formplugin", new Object[0]), entry.getString("seq"), redConfirmBill.getString("number")));
                            return;
                        }
                        amount = amount.add(redConfirmBill.getBigDecimal("invoiceamount"));
                        tax = tax.add(redConfirmBill.getBigDecimal("totaltax"));
                        objects.add(redConfirmBill);
                    }
                    if (amount.compareTo(needAmount) != 0) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定红字确认单金额与填写金额不匹配", "InvoiceSpecifyWorkbenchPlugin_3", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                    if (tax.compareTo(entry.getBigDecimal("tax")) != 0) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定红字确认单税额与填写税额不匹配", "InvoiceSpecifyWorkbenchPlugin_9", "imc-sim-formplugin", new Object[0]), entry.getString("seq")));
                        return;
                    }
                }
                // Rows of either type, and rows of neither type with an empty collection, are
                // stored under their match bill id; a repeated id would replace the earlier entry.
                specifyDataMap.put(entry.getString("matchbillid"), objects);
            }
            if (blueInvoice.size() != blueNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("不可重复选择同一张蓝票", "InvoiceSpecifyWorkbenchPlugin_6", "imc-sim-formplugin", new Object[0]));
                return;
            }
            if (redConfirm.size() != redNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("不可重复选择同一张红字确认单", "InvoiceSpecifyWorkbenchPlugin_7", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // Saving happens only after every row and both duplicate checks pass; the view closes
            // after saveSpecifyData has already returned its data to the parent.
            saveSpecifyData(entryEntity, specifyDataMap);
            this.getView().close();
        }
    }

    /**
     * 保存指定的蓝票或者红确信息
     */
    private void saveSpecifyData(DynamicObjectCollection entryEntity, Map<String, DynamicObjectCollection> specifyDataMap) {
        // Builds one new sim_match_bill per grid row, collects the invoices and red confirmation
        // bills to mark occupied, saves those records, and returns the match bills to the parent
        // form rather than saving them here.
        List<DynamicObject> matchBillList = Lists.newArrayListWithCapacity(0);
        DynamicObjectCollection redConfirmBillCollection = new DynamicObjectCollection();
        DynamicObjectCollection invoiceCollection = new DynamicObjectCollection();
        for (DynamicObject entry : entryEntity) {
            Set<String> invoiceNo = Sets.newHashSetWithExpectedSize(0);
            Set<String> redConfirmBillNo = Sets.newHashSetWithExpectedSize(0);
            // Finds the original JSON record whose id equals the row's matchbillid and copies its
            // fields, including items, into a fresh match bill object.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            List<JSONObject> jsonArray = (List<JSONObject>) params.get("data");
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            for (JSONObject jsonObject : jsonArray) {
                if (jsonObject.getString("id").equals(entry.getString("matchbillid"))) {
                    DynamicObjectUtil.json2DynamicObjectContainItems(jsonObject, matchBill, true);
                    break;
                }
            }
            // When no record matched, no billno was copied, and the method returns at once:
            // nothing is saved and nothing is returned to the parent, even for rows already
            // processed.
            if (null == matchBill.get("billno")) {
                return;
            }
            DynamicObjectCollection specifyDataCollection = specifyDataMap.get(entry.getString("matchbillid"));
            DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            if ("0".equals(entry.getString(MATCH_TYPE))) {
                matchBill.set("matchtarget", "3");
                // For type "0", validation put exactly one invoice into this row's collection.
                DynamicObject invoice = (DynamicObject) specifyDataCollection.get(0);
                invoice.set("occupystatus", "1");
                invoiceCollection.add(invoice);
                // The set holds the invoice primary key, so matchinvoicenum below is 1 for this
                // row.
                invoiceNo.add(invoice.getPkValue().toString());
                // Every item of the match bill gets one sub-entry pointing at the whole invoice,
                // carrying the invoice's full amount and tax rather than a per-item share.
                for (DynamicObject item : items) {
                    item.set("itemmatchstatus", "1");
                    DynamicObjectCollection subEntryEntity = item.getDynamicObjectCollection("subentryentity");
                    DynamicObject entryData = subEntryEntity.addNew();
                    entryData.set("oriinvoiceid", invoice.getPkValue());
                    entryData.set("oriitemseq", -1);
                    entryData.set("oriinvoicecode", invoice.getString("invoicecode"));
                    entryData.set("oriinvoiceno", invoice.getString("invoiceno"));
                    entryData.set("pushstatus", "-1");
                    entryData.set("oriitemamount", invoice.getBigDecimal("invoiceamount"));
                    entryData.set("oriitemtax", invoice.getBigDecimal("totaltax"));
                }
                matchBill.set("matchstatus", "1");
                matchBill.set("redreason", entry.getString("redreason"));
                matchBill.set(MATCH_TYPE, "0");
                matchBill.set("matchamount", entry.getBigDecimal("amount"));
                matchBill.set("matchtax", entry.getBigDecimal("tax"));
                matchBill.set("matchinvoicenum", invoiceNo.size());
                // Total is tax plus amount, e.g. amount 100 and tax 13 give 113.
                matchBill.set("matchtotalamount", entry.getBigDecimal("tax").add(entry.getBigDecimal("amount")));
            }
            if ("1".equals(entry.getString(MATCH_TYPE))) {
                matchBill.set("matchtarget", "2");
                for (DynamicObject item : items) {
                    item.set("itemmatchstatus", "1");
                    DynamicObjectCollection redConfirmEntryEntity = item.getDynamicObjectCollection("confirmsubentryentity");
                    // Every bill is linked to every item, e.g. 2 items and 2 bills give 4
                    // sub-entries; the same bill is added to the save collection once per item,
                    // while redConfirmBillNo removes repeats so matchinvoicenum counts distinct
                    // bill numbers (2 here); with no items, no bill is marked or collected.
                    for (DynamicObject redConfirmBill : specifyDataCollection) {
                        redConfirmBill.set("occupystatus", "1");
                        redConfirmBillCollection.add(redConfirmBill);
                        redConfirmBillNo.add(redConfirmBill.getString("number"));
                        DynamicObject entryData = redConfirmEntryEntity.addNew();
                        entryData.set("confirminfocode", redConfirmBill.getString("number"));
                        entryData.set("redconfirmpk", redConfirmBill.getPkValue());
                        entryData.set("confirmoriinvoicecode", redConfirmBill.getString("originalinvoicecode"));
                        entryData.set("confirmoriinvoiceno", redConfirmBill.getString("originalinvoiceno"));
                    }
                }
                matchBill.set("matchstatus", "1");
                matchBill.set("matchamount", entry.getBigDecimal("amount"));
                matchBill.set(MATCH_TYPE, "0");
                matchBill.set("matchinvoicenum", redConfirmBillNo.size());
                matchBill.set("matchtax", entry.getBigDecimal("tax"));
                matchBill.set("matchtotalamount", entry.getBigDecimal("tax").add(entry.getBigDecimal("amount")));
            }
            matchBillList.add(matchBill);
        }
        // Only the occupied status of the chosen bills and invoices is persisted here; the match
        // bills reach the parent through returnDataToParent.
        SaveServiceHelper.save(redConfirmBillCollection.toArray(new DynamicObject[redConfirmBillCollection.size()]));
        SaveServiceHelper.save(invoiceCollection.toArray(new DynamicObject[invoiceCollection.size()]));
        this.getView().returnDataToParent(matchBillList);
    }

    /**
     * 打开红字确认单选择页
     **/
    private void openRedConfirmBillView() {
        // Sends the buyer and seller fields and the bill numbers already entered, trimmed, to the
        // chooser; the orgid custom parameter must be numeric text because it is parsed to a long.
        Object org;
        Map<String, Object> fatherParams = this.getView().getFormShowParameter().getCustomParams();
        org = fatherParams.get("orgid");
        HashMap<String, Object> params = new HashMap();
        params.put("buyername", this.getModel().getValue("buyername"));
        params.put("buyertaxno", this.getModel().getValue("buyertaxno"));
        params.put("salertaxno", this.getModel().getValue("salertaxno"));
        String[] split = this.getModel().getValue("infocode").toString().split(",");
        for (int i = 0; i < split.length; i++) {
            split[i] = StringUtils.trim(split[i]);
        }
        params.put("infocode", split);
        params.put("org", Long.parseLong(String.valueOf(org)));
        // The action id "infocode" is what routes the chooser's result to the matching case in
        // closedCallBack.
        ViewUtil.openDialog(this, null, params, "sim_redconfirmbill_choose", "infocode", true);
    }

    /**
     * 打开蓝票查询
     **/
    private void openVatInvoiceListView(DynamicObject dynamicObject) {
        // The filters mirror the OK-time checks: same buyer name, not occupied, status "0" or "2",
        // issue type "0", the current org, and remaining amount and tax equal to the row's
        // absolute values, so a picked invoice passes the amount and tax comparisons.
        QFilter buyerNameFilter = new QFilter("buyername", "=", dynamicObject.getString("buyername"));
        QFilter occupyStatusFilter = new QFilter("occupystatus", "!=", "1");
        QFilter statusFilter = new QFilter("invoicestatus", "in", new String[]{"0", "2"});
        QFilter blueFilter = new QFilter("issuetype", "=", "0");
        QFilter orgFilter = new QFilter("orgid", "=", RequestContext.get().getOrgId());
        QFilter amountFilter = new QFilter("remainredamount", "=", dynamicObject.getBigDecimal("amount").abs()).and("canredtaxamount", "=", dynamicObject.getBigDecimal("tax").abs());
        QFilter invoiceTypeFilter = null;
        // Each of the two row invoice types widens to a fixed group of codes; for any other type
        // invoiceTypeFilter stays null.
        if ("08xdp".equals(dynamicObject.getString("invoicetype"))) {
            invoiceTypeFilter = new QFilter("invoicetype", "in", new String[]{"028", "004", "08xdp"});
        }
        if ("10xdp".equals(dynamicObject.getString("invoicetype"))) {
            invoiceTypeFilter = new QFilter("invoicetype", "in", new String[]{"026", "007", "10xdp", "025"});
        }
        // The action id "blueinvoiceno" routes the chosen row to the matching case in
        // closedCallBack.
        ViewUtil.openListPage(this, buyerNameFilter.and(invoiceTypeFilter).and(statusFilter).and(occupyStatusFilter).and(blueFilter).and(orgFilter).and(amountFilter), "sim_choose_vatinvoice", "blueinvoiceno");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        DynamicObject dynamicObject;
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A chooser closed without a choice returns null, and the grid is left unchanged.
        if (null == returnData) {
            return;
        }
        int selectRow = Integer.parseInt(this.getPageCache().get("selectRow"));
        switch (actionId) {
            case "infocode":
                // Drops the first and last characters of the returned value's text, e.g. a text of
                // "[A, B]" becomes "A, B", which specifyDataProcess later splits on commas into
                // two bill numbers.
                this.getModel().setValue("infocode", returnData.toString().substring(1, returnData.toString().length() - 1), selectRow);
                break;
            case "blueinvoiceno":
                // Loads the chosen invoice by primary key but stores only its number;
                // specifyDataProcess reloads the invoice by that number.
                dynamicObject = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue(), "sim_vatinvoice");
                this.getModel().setValue("blueinvoiceno", dynamicObject.getString("invoiceno"), selectRow);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject event) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Creates one grid row per JSON record; the record id stored in matchbillid is the key
        // saveSpecifyData uses to find the record again, and the record's red reason is kept in
        // oriredreason so propertyChanged can restore it.
        List<JSONObject> jsonArray = (List<JSONObject>) params.get("data");
        for (JSONObject object : jsonArray) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("billno", object.getString("billno"), row);
            this.getModel().setValue("matchbillid", object.getString("id"), row);
            this.getModel().setValue("buyername", object.getString("buyername"), row);
            this.getModel().setValue("buyertaxno", object.getString("buyertaxno"), row);
            this.getModel().setValue("salertaxno", object.getString("salertaxno"), row);
            this.getModel().setValue("amount", object.getString("applyamount"), row);
            this.getModel().setValue("tax", object.getString("applytax"), row);
            this.getModel().setValue("invoicetype", object.getString("invoicetype"), row);
            this.getModel().setValue("oriredreason", object.getString("redreason"), row);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String eventName = event.getProperty().getName();
        EntryGrid entryEntity = (EntryGrid) this.getView().getControl("entryentity");
        // Switching a row to "0" clears its bill numbers and, when an original red reason exists,
        // fills redreason with it and disables that cell; switching to anything else clears the
        // invoice number and the reason, so a row never carries values for both match types.
        if (MATCH_TYPE.equals(eventName)) {
            if ("0".equals(this.getModel().getValue(MATCH_TYPE))) {
                this.getModel().setValue("infocode", "", entryEntity.getSelectRows()[0]);

                if (StringUtils.isNotBlank(this.getModel().getValue("oriredreason"))) {
                    this.getModel().setValue("redreason", this.getModel().getValue("oriredreason"), entryEntity.getSelectRows()[0]);
                    this.getView().setEnable(false, entryEntity.getSelectRows()[0], "redreason");
                }
            } else {
                this.getModel().setValue("blueinvoiceno", "", entryEntity.getSelectRows()[0]);
                this.getModel().setValue("redreason", "", entryEntity.getSelectRows()[0]);
            }
        }
    }
}
