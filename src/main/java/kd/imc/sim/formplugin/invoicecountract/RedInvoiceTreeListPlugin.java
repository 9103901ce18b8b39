/*
 * Lets users issue red (reversing) invoices against the blue invoices in the sim_vatinvoice list,
 * which setFilter limits to blue invoices in normal statuses. Clicking fulldashed runs
 * checkCounteract, then an optional special goods code remark confirm, then fullCounteract.
 * fullCounteract picks a route by invoice count and kind: a red info dialog, a red confirm bill
 * dialog, or a red reason dialog, either directly or after a confirm. Each dialog and confirm
 * reports back through closedCallBack or confirmCallBack, keyed by action or callback id, and
 * those drive batchRed, redOneNormalInvoice or redinfoSpecialInvoices. State between these steps
 * lives in the page cache: the AR bill keys, the red reason held while the AR write-off confirm is
 * open, and the org used to open the red info list.
 */
package kd.imc.sim.formplugin.invoicecountract;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBillListPlugin;

public class RedInvoiceTreeListPlugin extends AbstractListPlugin {

    /**
     * Shared logger; batchRed and redinfoSpecialInvoices log the red reason, the saved count and
     * failures through it.
     */
    private static Log LOGGER = LogFactory.getLog(RedInvoiceTreeListPlugin.class);
    /**
     * Callback id of the confirm shown for a batch of special invoices; confirmCallBack routes it
     * to redinfoSpecialInvoices instead of to the red reason dialog.
     */
    private static final String SPECIAL_RED = "SPECIAL_RED";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Restricts the list to blue invoices, so every row offered for reversal is a positive
        // invoice; checkCounteract still re-checks issuetype after reloading.
        e.getQFilters().add(new QFilter("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode()));
        // Only invoices in the normal status array are listed, while checkCounteract accepts
        // partly reversed ones through isNormalInvIncludePartRed.
        e.getQFilters().add(new QFilter("invoicestatus", "in", InvoiceStatus.NormalStatusArray));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides btn_close once the list data is created.
        HiddenButtonHelper.hideClose(this, "btn_close");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the fulldashed item is handled; its key is passed on and becomes the callback id of
        // the later batch confirm.
        if ("fulldashed".equals(evt.getItemKey())) {
            ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
            // A failed check has already shown its own tip, so the click simply ends here.
            if (!checkCounteract(rows)) {
                return;
            }
            checkBillPreviewSpecialCodeRemark(rows, evt.getItemKey());
        }
    }

    private void checkBillPreviewSpecialCodeRemark(ListSelectedRowCollection rows, String itemKey) {
        // A non-null DTO means the special goods code remark check failed and its failmsg is put
        // into the question; answering Yes comes back to confirmCallBack, which still continues
        // into fullCounteract with the current selection.
        ErrorMsgDTO errorMsgDTO = BillHelper.checkInvoiceSpecialGoodCodeRemark(rows);

        if (errorMsgDTO != null) {
            ViewUtil.openConfirm("SPECIAL_GOODSCODE_REMARK_CHECK",
                String.format(ResManager.loadKDString("%s,是否补充?", "RedInvoiceTreeListPlugin_31", "imc-sim-formplugin"), errorMsgDTO.getFailmsg()),
                this, ResManager.loadKDString("补充", "RedInvoiceTreeListPlugin_2", "imc-sim-formplugin"), ResManager.loadKDString("不补充", "RedInvoiceTreeListPlugin_3", "imc-sim-formplugin"));
        } else {
            fullCounteract(rows, itemKey);
        }

    }

    /**
     * 红冲前检验
     */
    private boolean checkCounteract(ListSelectedRowCollection rows) {
        // 判断选择了数据
        if (rows.size() == 0) {
            // With nothing selected the tip stays for 3000 ms and nothing is loaded.
            getView().showTipNotification(ResManager.loadKDString("请选择需要红冲的发票!",
                    "RedInvoiceTreeListPlugin_4", "imc-sim-formplugin"), 3000);
            return false;
        }
        // Reloads the selected rows with only the fields the checks below read, rather than using
        // the list row values.
        DynamicObject[] blueInvoiceDOs = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "id", "invoicetype", "invoicecode", "invoiceno", "issuetime", "issuetype",
                        "invoicestatus", "invoiceamount", "remainredamount", "totaltax", "canredtaxamount",
                        "buyertype", "orgid", "jqbh", "salertaxno", "iselepaper", "applicant"),
                (new QFilter("id", "in", rows.getPrimaryKeyValues())).toArray());
        // The permission and same-org check runs on the loaded invoices before any per-invoice
        // rule.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.SIM_RED, blueInvoiceDOs);
        TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceDOs[0].get("orgid")));
        if (blueInvoiceDOs.length > 1) {
            // The jqbh consistency check through EquipmentHelper runs only when more than one
            // invoice is loaded.
            EquipmentHelper.checkIssueJQBH(blueInvoiceDOs);
        }
        int primaryKeyLength = rows.getPrimaryKeyValues().length;
        String invoiceType = blueInvoiceDOs[0].getString("invoicetype");
        // A blank iselepaper is treated as "0", so blank and "0" invoices count as the same kind
        // in the comparison below.
        String isElePaper =
                StringUtils.isBlank(blueInvoiceDOs[0].getString("iselepaper")) ? "0" : blueInvoiceDOs[0].getString("iselepaper");
        // Each invoice must be blue, issued, and match the first invoice's type and ele-paper
        // flag; the first failing rule shows its tip and stops the whole check.
        for (DynamicObject obj : blueInvoiceDOs) {
            if (!IssueType.BLUE_INVOICE.getTypeCode().equals(obj.get("issuetype"))) {
                getView().showTipNotification(
                        ResManager.loadKDString("只能红冲正数发票！", "RedInvoiceTreeListPlugin_5", "imc-sim-formplugin"));
                return false;
            }
            if (!InvoiceStatus.isNormalInvIncludePartRed(obj.getString("invoicestatus"))) {
                getView().showTipNotification(
                        ResManager.loadKDString("只能红冲已开具的发票！", "RedInvoiceTreeListPlugin_6", "imc-sim-formplugin"));
                return false;
            }
            if (!obj.getString("invoicetype").equals(invoiceType)) {
                getView().showTipNotification(
                        ResManager.loadKDString("只能选择同一种发票种类进行红冲！", "RedInvoiceTreeListPlugin_7", "imc-sim-formplugin"));
                return false;
            }
            String objIsElePaper =
                    StringUtils.isBlank(obj.getString("iselepaper")) ? "0" : obj.getString("iselepaper");
            if (!isElePaper.equals(objIsElePaper)) {
                getView().showTipNotification(
                        ResManager.loadKDString("只能选择红冲数电纸票或者非数电纸票！", "RedInvoiceTreeListPlugin_9",
                                "imc-sim-formplugin"));
                return false;
            }
            // The partial-reversal rules apply only to batches; a single invoice may already be
            // partly reversed.
            if (blueInvoiceDOs.length > 1) {
                String buyerType = obj.getString("buyertype");
                // Buyer types "9" and "10" skip both amount comparisons.
                if ("9".equals(buyerType) || "10".equals(buyerType)) {
                    continue;
                }
                // compareTo ignores scale, so 100.00 equals 100.0; an invoice with amount 100 and
                // remaining red amount 60 has been partly reversed and blocks the batch.
                if (obj.getBigDecimal("invoiceamount").compareTo(obj.getBigDecimal("remainredamount")) != 0) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s已经部分红冲过，不能批量进行红冲",
                                    "RedInvoiceTreeListPlugin_32", "imc-sim-formplugin"), obj.get("invoicecode"), obj.get("invoiceno")));
                    return false;
                }
                // Same rule on tax: the reversible tax must still equal the total tax.
                if (obj.getBigDecimal("totaltax").compareTo(obj.getBigDecimal("canredtaxamount")) != 0) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s已经部分红冲过，不能批量进行红冲",
                                    "RedInvoiceTreeListPlugin_32", "imc-sim-formplugin"), obj.get("invoicecode"), obj.get("invoiceno")));
                    return false;
                }
            }

        }
        // Counts selected keys, not loaded invoices; a fully electronic invoice type allows
        // exactly one selection.
        if (InvoiceUtils.isAllEInvoice(invoiceType) && primaryKeyLength != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("数电票只能选择一张进行录入红字确认单！", "RedInvoiceTreeListPlugin_35",
                            "imc-sim-formplugin"));
            return false;
        }
        // The ele-paper flag of the first invoice, which the loop has shown all invoices share,
        // also limits the selection to one.
        if (AllEleAuthHelper.isElePaper(isElePaper) && primaryKeyLength != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("所选发票为数电纸票，只能选择一张进行录入红字确认单！", "RedInvoiceTreeListPlugin_36",
                            "imc-sim-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 全额红冲
     */
    public void fullCounteract(ListSelectedRowCollection rows, String itemKey) {
        // Loads again, now with extra fields such as systemsource and cancelredlable for the
        // helper checks and the AR handling below.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "id", "invoicetype", "invoicecode", "invoiceno", "issuetime", "issuetype",
                        "invoicestatus", "invoiceamount", "remainredamount", "totaltax", "canredtaxamount", "buyertype",
                        "systemsource", "orgid", "canredtaxamount", "cancelredlable", "iselepaper"),
                (new QFilter("id", "in", rows.getPrimaryKeyValues())).toArray());
        for (DynamicObject invoice : invoices) {
            // The first invoice with a non-blank error message aborts the action for the whole
            // selection.
            String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
            if (StringUtils.isNotBlank(errmsg)) {
                getView().showTipNotification(errmsg);
                return;
            }
        }
        String invoiceType = invoices[0].getString("invoicetype");
        String isElePaper = invoices[0].getString("iselepaper");
        if (invoices.length == 1) { // 选择的是一张红冲,按发票种类弹出红字信息表、红字确认单或红冲原因
            DynamicObject dynamicObject = invoices[0];
            HashMap<String, Object> map = new HashMap<>(2);
            map.put("data", dynamicObject);
            // Special invoices that are not ele-paper go to the red info dialog, whose result
            // returns to closedCallBack as sim_red_info_dialog.
            if (InvoiceUtils.isSpecialInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
                ViewUtil.openDialog(this, map, "sim_red_info_dialog", "sim_red_info_dialog");
            } else {
                // Fully electronic or ele-paper invoices open the red confirm bill dialog and skip
                // the AR handling done for ordinary invoices.
                if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
                    ViewUtil.openDialog(this, map, "sim_red_confirm_bill_add", "sim_red_confirm_bill_add");
                    return;
                }
                // 普票，处理应收开票申请的确认到账
                BotpHelper.cancelOrRedArInvoice(invoices, CancelRedEum.ISSUE_RED_NORMAL);
                //  弹红冲原因框
                ViewUtil.openDialog(this, null, "sim_red_reason", "sim_red_reason");
            }
            // The single-invoice path never reaches the org check or the cached AR bill keys
            // below; those belong to the batch path.
            return;
        }
        // Throws when the batch spans several orgs, before any AR handling or confirm happens.
        checkSelectOrg(invoices);
        // By default the callback id is the item key, whose Yes opens the red reason dialog;
        // special invoices switch to SPECIAL_RED, so Yes converts them to red info instead.
        String callBackId = itemKey;
        String confirmMsg = ResManager.loadKDString("是否红冲选中的发票数据？", "RedInvoiceTreeListPlugin_14", "imc-sim-formplugin");
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            callBackId = SPECIAL_RED;
            confirmMsg = ResManager.loadKDString("是否提交选中的发票数据到红字信息表？", "RedInvoiceTreeListPlugin_15",
                    "imc-sim-formplugin");
        }
        // 处理应收开票申请的确认到账
        JSONObject param = BotpHelper.cancelOrRedArInvoice(invoices, CancelRedEum.ISSUE_RED_NORMAL);
        // Bill keys are cached only when there are any; closedCallBack later reads and removes
        // them to decide whether to ask about writing off the AR bills.
        if (param.getInteger("billPksSize") > 0) {
            getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
        }
        // 确认框
        ViewUtil.openNormalConfirm(this, confirmMsg, callBackId);
    }

    /**
     * 判断选择的发票是否同一个组织
     */
    public static void checkSelectOrg(DynamicObject[] objs) {
        Set<String> orgSet = Sets.newHashSetWithExpectedSize(objs.length);
        for (DynamicObject obj : objs) {
            // Collects each invoice's org id; for example invoices under orgs 101, 101 and 202
            // give a set of size 2, so the method throws.
            orgSet.add(obj.getDynamicObject("orgid").getString("id"));
        }
        if (orgSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作",
                    "RedInvoiceTreeListPlugin_0", "imc-sim-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Dispatches on the callback id given when each confirm was opened; unknown ids are
        // ignored.
        switch (e.getCallBackId()) {
            case "sim_red_info_edit":
                if (e.getResult() == MessageBoxResult.Yes) {
                    Map<String, Object> map = new HashMap<>();
                    // The org comes from the page cache entry written by redinfoSpecialInvoices,
                    // so the red info list opens for that org.
                    map.put("org", getPageCache().get("org"));
                    ViewUtil.openListPageByMainPage(this, null, map, "sim_red_info", null, null);
                }
                break;
            case "fulldashed":
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 弹红冲原因框
                    ViewUtil.openDialog(this, null, "sim_red_reason", "sim_red_reason");
                }
                break;
            case SPECIAL_RED: // 专票的二次弹框
                redinfoSpecialInvoices(e);
                break;
            case "SPECIAL_GOODSCODE_REMARK_CHECK":
                if (e.getResult() == MessageBoxResult.Yes) {
                    ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
                    // Re-reads the current selection and passes fulldashed, so a later batch
                    // confirm routes exactly as after a direct click.
                    fullCounteract(rows, "fulldashed");
                }
                break;
            case "cancelOrRedArInvoice":
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 冲销关联的应收单
                    String paramStr = getPageCache().get("cancelOrRedArInvoiceBillPks");
                    if (StringUtils.isNotBlank(paramStr)) {
                        BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_vatinvoice");
                    }
                    // closedCallBack parked the reason here while this confirm was open; it is
                    // removed before use so a later batch cannot pick it up.
                    String redReason = getPageCache().get("cancelOrRedArInvoiceredReason");
                    getPageCache().remove("cancelOrRedArInvoiceredReason");
                    batchRed(redReason);
                }
                break;
            default:
                break;
        }
    }

    private void batchRed(String redReason) {
        // Loads the full sim_vatinvoice entities of the selection, since the red copies are built
        // from them.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        DynamicObject[] blueInvoiceList = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        LOGGER.info(String.format("批量红冲冲红原因：%s", redReason));
        List<DynamicObject> redInvoiceList = new ArrayList<>();
        List<DynamicObject> newRedInvoiceList = new ArrayList<>();
        for (DynamicObject blueDynamicObject : blueInvoiceList) {
            // A blue invoice that already has red invoices gets no new one; its existing reds are
            // resubmitted instead.
            DynamicObject[] redInvoiceListByBlueDO = getRedInvoiceListByBlueDO(blueDynamicObject);
            if (redInvoiceListByBlueDO.length == 0) {
                newRedInvoiceList.add(saveWaitRed(redReason, blueDynamicObject));
            } else {
                redInvoiceList.addAll(Arrays.asList(redInvoiceListByBlueDO));
            }
        }
        if (!newRedInvoiceList.isEmpty()) {
            // Only the newly built reds are saved, because the existing ones are already stored.
            Object[] save = ImcSaveServiceHelper.save(newRedInvoiceList);
            LOGGER.info(String.format("批量红冲保存红票成功：%s", save.length));
            redInvoiceList.addAll(newRedInvoiceList);
        }
        // Existing and new reds are all submitted to the message queue in a single call.
        IssueInvoiceMqHelper.submitInvoice2MQ(redInvoiceList.toArray(new DynamicObject[0]));
        getView().close();
        String fiInvoiceTip = "";
        HashSet<Long> billPks = new HashSet<>();
        for (DynamicObject dynamicObject : blueInvoiceList) {
            // Only blue invoices whose systemsource comes from AR add their source bill ids to the
            // tip check.
            if (BotpHelper.isFromAr(dynamicObject.getString("systemsource"))) {
                billPks.addAll(Arrays.stream(RelationHelper.getOriBillByInvoice(dynamicObject))
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toSet()));
            }
        }
        // The AR finance tip is added only when such bills exist and BotpHelper says a tip is
        // needed; otherwise the %s in the message is filled with an empty string.
        if (billPks.size() > 0 && BotpHelper.isArNeedShowTip(billPks)) {
            fiInvoiceTip = BotpHelper.getArFiTip();
        }
        String tip=String.format(ResManager.loadKDString("批量红冲提交到待开成功，请到发票查询查看红冲成功的发票。%s", "RedInvoiceTreeListPlugin_34", "imc-sim-formplugin"),fiInvoiceTip);
        IssueInvoiceHelper.jumpWaitInvoiceListPage(this, null,tip);
    }

    private DynamicObject saveWaitRed(String redReason, DynamicObject blueDynamicObject) {
        // Builds the red copy from the blue invoice with true as second argument, then sets the
        // reason and buyertype "0"; nothing is saved here, batchRed saves it.
        DynamicObject redDynamicObject =
                RedInvoiceUtil.blueInvoiceConvertToRed(blueDynamicObject, true);
        redDynamicObject.set("redreason", redReason);
        redDynamicObject.set("buyertype", "0");
        return redDynamicObject;
    }

    private void redinfoSpecialInvoices(MessageBoxClosedEvent e) {
        if (e.getResult() == MessageBoxResult.Yes) {
            try {
                ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
                // 将发票转换成 专票红字通知单
                DynamicObject[] objs = BusinessDataServiceHelper.load(
                        rows.getPrimaryKeyValues(),
                        EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                // The first invoice's org is used for all of them; this path only runs after
                // checkSelectOrg has ensured the batch shares one org. It is cached as "org" for
                // the later sim_red_info_edit confirm.
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(objs[0].get("orgid"));
                getPageCache().put("org", String.valueOf(orgId));
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
                // One red info per invoice, kept in load order.
                DynamicObject[] redInfoArray = new DynamicObject[objs.length];
                int index = 0;
                for (DynamicObject invoice : objs) {
                    DynamicObject redInfo = RedInfoHelper.convertInvoice2RedInfo(invoice, saleInfo);
                    redInfoArray[index] = redInfo;
                    index++;
                }
                // All red infos are saved together before the user is offered to go to the red
                // info page.
                SaveServiceHelper.save(redInfoArray);

                Map<Integer, String> btnNameMaps = new HashMap<>(4);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
                        "RedInvoiceTreeListPlugin_19", "imc-sim-formplugin"));

                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即前往",
                        "RedInvoiceTreeListPlugin_20", "imc-sim-formplugin"));
                // Yes in this confirm returns to confirmCallBack as sim_red_info_edit, which opens
                // the red info list with the cached org.
                getView().showConfirm(
                        ResManager.loadKDString("操作成功,请前往红字信息表页面进行红冲操作！",
                                "RedInvoiceTreeListPlugin_21", "imc-sim-formplugin"), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("sim_red_info_edit"), btnNameMaps);
            } catch (KDBizException e1) {
                // Business exceptions are logged and rethrown so their own message reaches the
                // user; any other failure is logged and only a generic error is shown.
                LOGGER.error("专票红冲:" + e1.getMessage(), e1);
                throw e1;
            } catch (Exception e1) {
                LOGGER.error("专票红冲:" + e1.getMessage(), e1);
                getView().showErrorNotification(ResManager.loadKDString("专票红冲失败",
                        "RedInvoiceTreeListPlugin_23", "imc-sim-formplugin"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Each action id matches the one given when the dialog or tab was opened.
        String actionId = event.getActionId();
        switch (actionId) {
            case "sim_red_info_dialog":
                // A null return means the dialog closed without a result, so nothing is opened.
                if (null != event.getReturnData()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) event.getReturnData();
                    ViewUtil.openMainNewTabPage(this, String.valueOf(map.get("id")), map,
                            "sim_red_info_edit", "sim_red_info_edit");
                }
                break;
            case "sim_red_confirm_bill_add":
                if (null != event.getReturnData()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) event.getReturnData();
                    // The returned map is handed to RedConfirmBillListPlugin to open the red
                    // confirm bill add page.
                    RedConfirmBillListPlugin.openRedConfirmAddPage(this, map);
                }
                break;
            case "sim_red_info_edit":
                if (event.getReturnData() != null) {
                    // When the red info edit page closes with data, the same go-to confirm as
                    // after a batch conversion is shown.
                    Map<Integer, String> btnNameMaps = new HashMap<>(4);
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
                            "RedInvoiceTreeListPlugin_19", "imc-sim-formplugin"));

                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即前往",
                            "RedInvoiceTreeListPlugin_20", "imc-sim-formplugin"));
                    getView().showConfirm(
                            ResManager.loadKDString("操作成功,请前往红字信息表页面进行红冲操作！",
                                    "RedInvoiceTreeListPlugin_21", "imc-sim-formplugin"), "",
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("sim_red_info_edit"), btnNameMaps);
                }
                break;
            case "sim_red_reason":
                // The selection's key count decides between the one-invoice path and the batch
                // path.
                ListSelectedRowCollection rows = getSelectedRows();
	            if (event.getReturnData() != null) {
		            // 1、单张红冲
		            Object[] primaryKeyValues = rows.getPrimaryKeyValues();
		            if (primaryKeyValues.length == 1) {
			            // break only leaves the switch, so the approval notices and the refresh
			            // below still run.
			            redOneNormalInvoice(event, rows);
			            break;
		            }
		            // 2、多张红冲,
		            String paramStr = getPageCache().get("cancelOrRedArInvoiceBillPks");
		            // The keys are removed as soon as they are read, so a stale value cannot
		            // affect a later batch.
		            getPageCache().remove("cancelOrRedArInvoiceBillPks");
		            if (StringUtils.isNotBlank(paramStr)) {
			            // The reason is parked until the AR write-off confirm is answered; the
			            // return skips the notices and the refresh below for now.
			            getPageCache().put("cancelOrRedArInvoiceredReason", String.valueOf(event.getReturnData()));
			            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "RedInvoiceTreeListPlugin_37", "imc-sim-formplugin"),
					            "cancelOrRedArInvoice");
			            return;
		            }
		            batchRed(String.valueOf(event.getReturnData()));
	            }
	            break;
            case "waitRed":
                // Only a returned text containing "成功" shows the success notice, for 5000 ms.
                if (event.getReturnData() != null && event.getReturnData().toString().contains("成功")) {
                    getView().showSuccessNotification(event.getReturnData().toString(), 5000);
                }
                break;
            default:
                break;
        }
        // Runs after any action: these two return values from the opened pages become notices
        // about invoice approval.
        if ("needApproval".equals(event.getReturnData())) {
            getView().showSuccessNotification(ResManager.loadKDString("已开启开票审核，请进入待开发票列表提交审核后，进行红冲",
                    "RedInvoiceTreeListPlugin_25", "imc-sim-formplugin"), 6000);
        } else if ("redHasWait".equals(event.getReturnData())) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("该蓝票红冲已提交开票审核，请进入待开发票列表提交审核后，进行红冲",
                            "RedInvoiceTreeListPlugin_26", "imc-sim-formplugin"), 6000);
        }
        // The list is refreshed after every close except on the batch path that returned above.
        getView().invokeOperation("refresh");
    }

    private void redOneNormalInvoice(ClosedCallBackEvent event, ListSelectedRowCollection rows) {
        // Uses the first selected row; closedCallBack only calls this when exactly one key is
        // selected.
        Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
        // Loads every property of the blue invoice, since the whole object is handed to the new
        // red invoice page.
        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                (new QFilter("id", "=", primaryKeyValue)).toArray());
        DynamicObject[] redInvoiceDOS = getRedInvoiceListByBlueDO(blueInvoiceDO);
        if (redInvoiceDOS.length > 0) {
            existRedInvoice(redInvoiceDOS);
        } else {
            jumNewSingleRedInvoicePage((String) event.getReturnData(), blueInvoiceDO);
        }
    }

    /**
     * 查询蓝票已生成的红票
     */
    private DynamicObject[] getRedInvoiceListByBlueDO(DynamicObject blueInvoiceDO) {
        // A red belongs to this blue when it has the same org and its original code and number
        // equal the blue's code and number; statuses "0" and "6" are left out.
        QFilter qFilter = new QFilter("orgid", "=",
                DynamicObjectUtil.getDynamicObjectLongValue(blueInvoiceDO.get("orgid")))
                .and("originalinvoicecode", "=", blueInvoiceDO.getString("invoicecode"))
                .and("originalinvoiceno", "=", blueInvoiceDO.getString("invoiceno"))
                .and("invoicestatus", "not in", new String[]{ "0", "6" });
        // Only the fields needed to open or resubmit the reds are loaded.
        return BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "issuesource", "issuestatus", "result", "id", "invoiceamount", "salertaxno", "jqbh", "orderno"), qFilter.toArray());
    }

    private void existRedInvoice(DynamicObject[] redInvoiceDOS) {
        // Several pending reds cannot be shown in one tab, so the user is sent to the wait invoice
        // list with a message.
        if (redInvoiceDOS.length > 1) {
            IssueInvoiceHelper.jumpWaitInvoiceListPage(this, ResManager.loadKDString("存在多张蓝票红冲生成的红票，请到待开发票进行红冲",
                    "RedInvoiceTreeListPlugin_27", "imc-sim-formplugin"), null);
        } else {
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("invoiceBatchShowFid", redInvoiceDOS[0].getPkValue());
            // The page id is the current page id plus the red's key, so opening the same red again
            // targets the same id; closing the tab returns to closedCallBack as waitRed.
            ViewUtil.openMainNewTabPage(this, this.getView().getPageId() + redInvoiceDOS[0].getPkValue(),
                    customParams, "sim_create_invoice_inh", "waitRed", ResManager.loadKDString("待开红票查看",
                            "RedInvoiceTreeListPlugin_28", "imc-sim-formplugin"));
        }
    }

    /**
     * 跳转到蓝票的新增红票页面，携带 REDREASON
     */
    private void jumNewSingleRedInvoicePage(String redInvoiceReason, DynamicObject blueInvoiceDO) {
        HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(4);
        map.put("data", blueInvoiceDO);
        map.put("redInvoiceFid", blueInvoiceDO.getPkValue());
        // A blank reason throws before anything is cached or opened, and the map built above is
        // discarded.
        if (StringUtils.isBlank(redInvoiceReason)) {
            throw new KDBizException(ResManager.loadKDString("请重新选择红冲原因",
                    "RedInvoiceTreeListPlugin_29", "imc-sim-formplugin"));
        }
        String invoiceCode = blueInvoiceDO.getString("invoicecode");
        String invoiceNo = blueInvoiceDO.getString("invoiceno");
        // Caches the reason under invoice code plus number plus "redreason" with a timeout
        // argument of 60, and also passes it in the map for the red invoice page.
        CacheHelper.put(invoiceCode + invoiceNo + "redreason", redInvoiceReason, 60);
        LOGGER.info(String.format("redInvoiceReason：%s", redInvoiceReason));
        map.put("redreason", redInvoiceReason);
        // Opens the red invoice page with action red_invoice, which closedCallBack handles only
        // through its default branch, the approval notices and the refresh.
        ViewUtil.openMainNewTabPage(this, null, map, "sim_create_invoice_red", "red_invoice",
                ResManager.loadKDString("发票红冲", "RedInvoiceTreeListPlugin_30", "imc-sim-formplugin"));
    }

}
