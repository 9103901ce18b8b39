/*
 * Drives the issuing page sim_create_invoice and its HTML control customcontrolap. Page data comes
 * either from a stored invoice (waiting or reissued) through bindInvoice, or from defaults for a
 * new blue invoice. Messages to the control go through ViewUtil.bindDataToHtml as a map whose
 * eventkey names the action, such as initItems, openinvoice, flush, changezsfs or querylikegoods.
 * changeInvoiceType reconfigures the drop-downs through CreateInvoiceBaseControl, then either
 * clears the code and number or asks the device stock service for the next ones. State between
 * requests lives in the page cache under keys such as ITEMS_CACHE, batchOrderNo and
 * has_change_zsfs.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.DeviceUtil;

/**
 * 开票页面（sim_create_invoice）的数据初始化与页面控件（customcontrolap）交互
 */
public final class CreateInvoiceControl {

    /**
     * Key of the custom control that every bindDataToHtml call in this class targets.
     */
    static final String CUSTOM_CONTROL = "customcontrolap";
    /** 带到开票页面的发票头字段 */
    private static final String[] HEAD_FIELDS = {"invoicetype", "iselepaper", "specialtype", "hsbz", "taxedtype", "buyername",
        "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "buyerproperty", "salername", "salertaxno", "saleraddr",
        "salerbank", "invoiceremark", "drawer", "payee", "reviewer", "jqbh", "terminalno", "account", "deduction", "orgid",
        "originalinvoicecode", "originalinvoiceno", "infocode", "redreason"};

    private CreateInvoiceControl() {
    }

    /**
     * 从待开发票进入：待开发票的内容带到页面，记下其流水号与设备
     */
    public static void batchJumpShowView(Object invoiceBatchFid, AbstractFormPlugin plugin) {
        // The id arrives as an Object and is parsed through its string form, so any value whose
        // text is a long works, for example "123456".
        DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(Long.valueOf(invoiceBatchFid.toString()), "sim_vatinvoice");
        bindInvoice(plugin, waitInvoice);
        // The waiting invoice's order number is kept under batchOrderNo. The jqbh and terminalno
        // entries are written only when non-blank, so an absent key means no value was recorded on
        // the invoice.
        plugin.getPageCache().put("batchOrderNo", waitInvoice.getString("orderno"));
        if (StringUtils.isNotBlank(waitInvoice.getString("jqbh"))) {
            plugin.getPageCache().put("waitInvoiceJQBH", waitInvoice.getString("jqbh"));
        }
        if (StringUtils.isNotBlank(waitInvoice.getString("terminalno"))) {
            plugin.getPageCache().put("waitInvoiceTerminalNo", waitInvoice.getString("terminalno"));
        }
    }

    /**
     * 作废重开：被作废发票的内容带到页面，用给定的流水号
     */
    public static void bindViewFromReIssue(String orderNo, Object invalidInvoiceId, AbstractFormPlugin plugin) {
        // Loads the invalidated invoice the same way as a waiting invoice; the order number that
        // bindInvoice sets is then replaced.
        DynamicObject invalid = BusinessDataServiceHelper.loadSingle(Long.valueOf(invalidInvoiceId.toString()), "sim_vatinvoice");
        bindInvoice(plugin, invalid);
        // Runs after bindInvoice, so the given order number, or a fresh UUID when it is blank,
        // wins over the invalidated invoice's own number.
        plugin.getModel().setValue("orderno", StringUtils.isNotBlank(orderNo) ? orderNo : UUID.next());
        // A null reorderno is cached as "".
        plugin.getPageCache().put("singleIssueReOrderNo", StringUtils.defaultString(invalid.getString("reorderno")));
    }

    /**
     * Copies every HEAD_FIELDS entry and orderno one to one into the model. Each item row is
     * converted to a map with TaxInvoiceServiceClient.toJson, and the list is stored in the page
     * cache as JSON. The same list is sent to the control as initItems together with hsbz, so the
     * cache and the control start with identical item data.
     */
    static void bindInvoice(AbstractFormPlugin plugin, DynamicObject invoice) {
        IDataModel model = plugin.getModel();
        for (String field : HEAD_FIELDS) {
            model.setValue(field, invoice.get(field));
        }
        model.setValue("orderno", invoice.getString("orderno"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            items.add(TaxInvoiceServiceClient.toJson(item));
        }
        plugin.getPageCache().put(CreateInvoiceBaseControl.ITEMS_CACHE, JSON.toJSONString(items));
        Map<String, Object> show = new HashMap<>(4);
        show.put("eventkey", "initItems");
        show.put("items", items);
        show.put("hsbz", invoice.getString("hsbz"));
        ViewUtil.bindDataToHtml(plugin, show, CUSTOM_CONTROL);
    }

    /**
     * 新的蓝票：新流水号、开票日期，默认含税、普通征税、非特殊票种、企业购方
     */
    public static void normalBlueInvoiceInitData(AbstractFormPlugin plugin) {
        // Each call issues a fresh orderno, so calling it again yields a different order number.
        IDataModel model = plugin.getModel();
        model.setValue("orderno", UUID.next());
        model.setValue("issuetype", "0");
        model.setValue("billdate", new Date());
        // hsbz "1", taxedtype normal and specialtype "00" overwrite whatever the page held.
        // buyerproperty and orgid are filled only when empty.
        model.setValue("hsbz", "1");
        model.setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        model.setValue("specialtype", "00");
        if (StringUtils.isBlank((String) model.getValue("buyerproperty"))) {
            model.setValue("buyerproperty", "0");
        }
        if (model.getValue("orgid") == null) {
            // getOrgIdByView falls back to the request's organization, so orgid is not left null
            // here.
            model.setValue("orgid", CreateInvoiceBaseControl.getOrgIdByView(plugin));
        }
    }

    /**
     * 开票人、收款人、复核人：按组织与设备的开票人策略带出（已填的保留）
     */
    public static void initDrawer(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // The current drawer, payee and reviewer, the page organization and jqbh are passed in. A
        // null result leaves all three fields unchanged; otherwise all three are overwritten with
        // the returned values.
        DrawerInfo info = DrawerStrategyHelper.getDrawerInfoNonOriginalBill((String) model.getValue("drawer"),
                (String) model.getValue("payee"), (String) model.getValue("reviewer"), CreateInvoiceBaseControl.getOrgIdByView(plugin),
                model.getValue("jqbh"));
        if (info != null) {
            model.setValue("drawer", info.getDrawer());
            model.setValue("payee", info.getPayee());
            model.setValue("reviewer", info.getReviewer());
        }
    }

    /**
     * 让页面控件收集明细后发起开票（控件回发 openinvoice 事件）
     */
    public static void doIssueInvoice(AbstractFormPlugin plugin, Map<String, Object> showDataMap) {
        // The caller's map is copied, so adding eventkey does not change it. Any eventkey already
        // in the map is replaced by openinvoice.
        Map<String, Object> show = new HashMap<>(showDataMap);
        show.put("eventkey", "openinvoice");
        ViewUtil.bindDataToHtml(plugin, show, CUSTOM_CONTROL);
    }

    /**
     * 开下一张：新流水号，清空购方与明细
     */
    public static void flushPageData(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // Only the listed buyer and reference fields are cleared, the cached items removed and the
        // control told to flush. Seller fields, invoice type and jqbh stay as they are.
        model.setValue("orderno", UUID.next());
        for (String field : new String[]{"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "invoiceremark",
            "originalinvoicecode", "originalinvoiceno", "infocode"}) {
            model.setValue(field, null);
        }
        plugin.getPageCache().remove(CreateInvoiceBaseControl.ITEMS_CACHE);
        Map<String, Object> show = new HashMap<>(2);
        show.put("eventkey", "flush");
        ViewUtil.bindDataToHtml(plugin, show, CUSTOM_CONTROL);
    }

    /**
     * 切换发票种类：数电票（含数电纸票）不用设备，税控票重新取下一张号码
     */
    public static void changeInvoiceType(String invoiceType, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        // Buyer property, taxation style, special type and inventory mark are refreshed first.
        // iselepaper is derived only after that, from the seller tax number and the type.
        CreateInvoiceBaseControl.updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType), invoiceType, view);
        CreateInvoiceBaseControl.initInvoiceTaxationStyle(plugin, invoiceType);
        CreateInvoiceBaseControl.initSpecialTypeView(plugin, (String) plugin.getModel().getValue("salertaxno"), invoiceType);
        CreateInvoiceBaseControl.enableInventoryMark(plugin);
        boolean elePaper = AllEleAuthHelper.elePaperSetValue(plugin.getModel().getValue("salertaxno"), invoiceType);
        plugin.getModel().setValue("iselepaper", elePaper ? "1" : "0");
        // The type counts as all-electronic when InvoiceUtils says so or when it is issued as
        // electronic paper. In that case jqbh is hidden and account is shown; otherwise the
        // reverse.
        boolean allEle = InvoiceUtils.isAllEInvoice(invoiceType) || elePaper;
        view.setVisible(!allEle, "jqbh");
        view.setVisible(allEle, "account");
        if (allEle) {
            // In the all-electronic branch, jqbh is cleared and the code and number are nulled.
            // The other branch asks the device stock service using the jqbh still on the page.
            plugin.getModel().setValue("jqbh", null);
            setNextInvoiceCodeNoNull(view);
        } else {
            setNextInvoiceCodeNo(view);
        }
    }

    /**
     * 确认切换征税方式后：写入新的征税方式并通知控件清空明细
     */
    public static void changeZsff(String taxedType, AbstractFormPlugin plugin, IFormView view) {
        // Writes the value, sets has_change_zsfs to "yes" in the page cache and sends changezsfs
        // with the new value to the control.
        view.getModel().setValue("taxedtype", taxedType);
        plugin.getPageCache().put("has_change_zsfs", "yes");
        Map<String, Object> show = new HashMap<>(2);
        show.put("eventkey", "changezsfs");
        show.put("taxedtype", taxedType);
        ViewUtil.bindDataToHtml(plugin, show, CUSTOM_CONTROL);
    }

    /**
     * 页面切回蓝票：给定的发票种类，明细控件按蓝票重新初始化
     */
    public static void selectBlueInvoice(String invoiceType, AbstractFormPlugin plugin, IFormView view) {
        // has_change_issue_type is "yes" only while issuetype is being set to "0"; afterwards it
        // is "".
        plugin.getPageCache().put("has_change_issue_type", "yes");
        view.getModel().setValue("issuetype", "0");
        plugin.getPageCache().put("has_change_issue_type", "");
        // redreason is cleared and the given type is set before the custom view is reinitialised
        // with "0", "0" and null.
        view.getModel().setValue("redreason", null);
        view.getModel().setValue("invoicetype", invoiceType);
        CreateInvoiceCustomViewControl.initCustomViewData(plugin, "0", "0", null);
    }

    /**
     * 选择的发票卷：设备选用该卷（税控组件选择发票卷），下一张发票代码号码
     */
    public static void handleSelectInvoiceVolumn(ClosedCallBackEvent event, AbstractFormPlugin plugin) {
        Object data = event.getReturnData();
        // The dialog may return a Map or JSON text; both are turned into a JSONObject.
        JSONObject volume = data instanceof Map ? new JSONObject((Map<String, Object>) data) : JSON.parseObject(String.valueOf(data));
        // The keys invoice_code and invoice_num take precedence; invoicecode and invoiceno are
        // used when those are blank.
        String invoiceCode = StringUtils.defaultIfBlank(volume.getString("invoice_code"), volume.getString("invoicecode"));
        String invoiceNo = StringUtils.defaultIfBlank(volume.getString("invoice_num"), volume.getString("invoiceno"));
        Map<String, String> sjd = new HashMap<>(4);
        sjd.put("fpdm", invoiceCode);
        sjd.put("fphm", invoiceNo);
        sjd.put("kpzl", InvoiceType.getTypeCodeHx((String) plugin.getModel().getValue("invoicetype")));
        // The volume choice is posted as SETINVOICEVOLUME to the component address for the page's
        // jqbh, with the page's terminalno.
        ComponentResponse<Map> response = ComponentServiceHelper.doPost(
                ComponentServiceHelper.getComponentRequestUrl((String) plugin.getModel().getValue("jqbh")),
                JSON.toJSONString(new ComponentRequest(ComponentInterfaceTypeEnum.SETINVOICEVOLUME.getCzlx(), sjd, null,
                        (String) plugin.getModel().getValue("terminalno"))), Map.class);
        // Any errcode other than "0" throws with the component's description, leaving the page
        // code and number unchanged. They are written only on success.
        if (!"0".equals(response.getErrcode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("选择发票卷异常(%s)", "CreateInvoiceControl_0",
                    "imc-sim-formplugin", new Object[0]), response.getDescription()));
        }
        plugin.getModel().setValue("invoicecode", invoiceCode);
        plugin.getModel().setValue("invoiceno", invoiceNo);
    }

    /**
     * 按名称模糊查询发票抬头，结果送给控件（eventKey 为控件的事件标识）
     */
    public static void queryBuyerTitle(String name, String eventKey, AbstractFormPlugin plugin, String pageId) {
        List<Map<String, Object>> titles = new ArrayList<>();
        // A blank name still sends an empty data list, so the control gets an answer for its
        // eventKey and pageId.
        if (StringUtils.isNotBlank(name)) {
            // Titles are limited by the page organization's title filter and matched on names
            // containing the trimmed text; "abc" becomes %abc%.
            QFilter filter = ImcBaseDataHelper.getInvTitleFilter(CreateInvoiceBaseControl.getOrgIdByView(plugin))
                    .and("name", "like", "%" + name.trim() + "%");
            for (DynamicObject title : BusinessDataServiceHelper.load("bdm_invice_title_strate",
                    "name,taxno,addr,openingbank,mobilephone,email,buyertype", filter.toArray())) {
                Map<String, Object> row = new HashMap<>(8);
                row.put("name", title.getString("name"));
                row.put("taxno", title.getString("taxno"));
                row.put("addr", title.getString("addr"));
                // openingbank and mobilephone are sent to the control under the keys bank and
                // phone.
                row.put("bank", title.getString("openingbank"));
                row.put("phone", title.getString("mobilephone"));
                row.put("email", title.getString("email"));
                row.put("buyertype", title.getString("buyertype"));
                titles.add(row);
            }
        }
        Map<String, Object> show = new HashMap<>(4);
        show.put("eventkey", eventKey);
        show.put("pageid", pageId);
        show.put("data", titles);
        ViewUtil.bindDataToHtml(plugin, show, CUSTOM_CONTROL);
    }

    /**
     * 数电票没有发票代码号码
     */
    public static void setNextInvoiceCodeNoNull(IFormView view) {
        // Also used as the fallback whenever setNextInvoiceCodeNo cannot get a stock answer.
        view.getModel().setValue("invoicecode", null);
        view.getModel().setValue("invoiceno", null);
    }

    /**
     * 由开票设备的发票库存取下一张发票代码号码
     */
    public static void setNextInvoiceCodeNo(IFormView view) {
        IDataModel model = view.getModel();
        String jqbh = (String) model.getValue("jqbh");
        // Without a jqbh there is no device to ask, so the code and number are cleared.
        if (StringUtils.isBlank(jqbh)) {
            setNextInvoiceCodeNoNull(view);
            return;
        }
        JSONObject data = new JSONObject();
        data.put("salertaxno", model.getValue("salertaxno"));
        data.put("invoicetype", model.getValue("invoicetype"));
        data.put("jqbh", jqbh);
        // The channel is chosen from the device type of jqbh. getInvoiceStock receives the seller
        // tax number, the invoice type and jqbh.
        MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.channelOf(DeviceUtil.getDevType(jqbh), false),
                "getInvoiceStock", data);
        // A failed stock query clears the code and number and shows the message as a tip instead
        // of throwing, so changeInvoiceType still completes.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            setNextInvoiceCodeNoNull(view);
            view.showTipNotification(response.getErrorMsg());
            return;
        }
        // On success, invoice_code and invoice_num from the response data become the page's code
        // and number.
        JSONObject stock = JSON.parseObject(response.getRespData());
        model.setValue("invoicecode", stock.getString("invoice_code"));
        model.setValue("invoiceno", stock.getString("invoice_num"));
    }

    /**
     * 数电授信额度
     */
    public static void setCreditQuota(AbstractFormPlugin plugin) {
        // The quota is fetched for the seller tax number currently on the page.
        plugin.getModel().setValue("creditquota",
                CreditQuotaHelper.getCreditQuota(plugin, (String) plugin.getModel().getValue("salertaxno")));
    }

    /**
     * 选了开票项（商品）后，把商品信息送回控件
     */
    public static Map<String, Object> handleGoodsCodeCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin plugin) {
        Map<String, Object> show = new HashMap<>(4);
        show.put("eventkey", "goodscode");
        Object data = event.getReturnData();
        // If nothing is selected, or the return value is of another type, the result is a map
        // holding only eventkey.
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return show;
        }
        // Only the first selected row is used, even when several are selected.
        ListSelectedRow row = ((ListSelectedRowCollection) data).get(0);
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bdm_goods_info");
        Map<String, Object> item = new HashMap<>(12);
        item.put("goodsid", goods.getPkValue());
        item.put("goodsname", goods.getString("name"));
        item.put("spbm", goods.getString("number"));
        // Goods fields are renamed for the control: number becomes spbm, taxcode.mergecode becomes
        // goodscode, privilegeflag becomes taxpremark and privilegetype becomes taxprecon.
        item.put("goodscode", goods.getString("taxcode.mergecode"));
        item.put("taxrate", goods.getString("taxrate"));
        item.put("specification", goods.getString("specifications"));
        item.put("unit", goods.getString("unit"));
        item.put("taxpremark", goods.getString("privilegeflag"));
        item.put("taxprecon", goods.getString("privilegetype"));
        show.put("data", item);
        // The map is returned, not sent; the caller passes it on to the control.
        return show;
    }

    /**
     * 控件选了抬头（{name, taxno}）后写入页面的税号与名称字段
     */
    public static void updateBuyerTaxNo(String eventArgs, AbstractFormPlugin plugin, String taxNoField, String nameField) {
        // Blank arguments change nothing.
        if (StringUtils.isBlank(eventArgs)) {
            return;
        }
        JSONObject title = JSON.parseObject(eventArgs);
        // taxno is always written, so a title without taxno clears that field. name is written
        // only when non-blank, so otherwise the existing name is kept.
        plugin.getModel().setValue(taxNoField, title.getString("taxno"));
        if (StringUtils.isNotBlank(title.getString("name"))) {
            plugin.getModel().setValue(nameField, title.getString("name"));
        }
    }

    /**
     * 打开本组织可用的开票项列表（回调 goodscode）
     */
    public static void queryGoods(String eventArgs, AbstractFormPlugin plugin) {
        // Goods are limited by the organization's filter. Text that is not a JSON object narrows
        // the list by name ("pen" becomes %pen%), while JSON arguments open the list without a
        // name filter.
        QFilter filter = ImcBaseDataHelper.getGoodsInfoFilter(CreateInvoiceBaseControl.getOrgIdByView(plugin));
        if (StringUtils.isNotBlank(eventArgs) && !eventArgs.trim().startsWith("{")) {
            filter.and("name", "like", "%" + eventArgs.trim() + "%");
        }
        // The list page is opened with "goodscode" as its callback, the same key that
        // handleGoodsCodeCloseCallBack puts in its result.
        ViewUtil.openListPage(plugin, filter, "bdm_goods_info", "goodscode");
    }

    /**
     * 按名称模糊查询开票项，结果送给控件
     */
    public static void queryLikeGoodsByName(AbstractFormPlugin plugin, String eventArgs) {
        String name = eventArgs;
        // Arguments may be plain text or a JSON object with a name field. A blank name sends an
        // empty list.
        if (StringUtils.isNotBlank(eventArgs) && eventArgs.trim().startsWith("{")) {
            name = JSON.parseObject(eventArgs).getString("name");
        }
        List<Map<String, Object>> goodsList = new ArrayList<>();
        if (StringUtils.isNotBlank(name)) {
            QFilter filter = ImcBaseDataHelper.getGoodsInfoFilter(CreateInvoiceBaseControl.getOrgIdByView(plugin))
                    .and("name", "like", "%" + name.trim() + "%");
            // Each match is sent with the same keys as handleGoodsCodeCloseCallBack, except the
            // two tax preference fields.
            for (DynamicObject goods : BusinessDataServiceHelper.load("bdm_goods_info", "name,number,taxrate,specifications,unit,taxcode",
                    filter.toArray())) {
                Map<String, Object> item = new HashMap<>(8);
                item.put("goodsid", goods.getPkValue());
                item.put("goodsname", goods.getString("name"));
                item.put("spbm", goods.getString("number"));
                item.put("goodscode", goods.getString("taxcode.mergecode"));
                item.put("taxrate", goods.getString("taxrate"));
                item.put("specification", goods.getString("specifications"));
                item.put("unit", goods.getString("unit"));
                goodsList.add(item);
            }
        }
        Map<String, Object> show = new HashMap<>(4);
        show.put("eventkey", "querylikegoods");
        show.put("data", goodsList);
        ViewUtil.bindDataToHtml(plugin, show, CUSTOM_CONTROL);
    }
}
