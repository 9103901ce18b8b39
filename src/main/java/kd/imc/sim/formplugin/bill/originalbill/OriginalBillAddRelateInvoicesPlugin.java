/*
 * Backs a dialog that links issued VAT invoices to one or more original bills in one of two modes:
 * by invoice (editType 1, the same invoice rows apply to every selected bill) or by detail
 * (editType 2, one row per bill item). The opener passes comma-joined bill ids, an edit flag, the
 * mode and an org id. afterCreateNewData keeps these in the page cache for the later handlers.
 * Field-change handlers fill amounts and keep discount rows in step with the row above. Confirm
 * validates every row and asks for confirmation. Only a Yes reply runs save, which does all its
 * writing in one new transaction.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.dto.CallBackProcessVo;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.bill.BillHelper;
import kd.imc.bdm.common.helper.callback.CallBackLogHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.FillInInvoiceRequestDTO;
import kd.imc.sim.common.dto.FillInInvoiceResponseDTO;
import kd.imc.sim.common.helper.FillInInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;

/**
 * description 单据关联发票插件类：支持按发票回填和按明细回填
 */
public class OriginalBillAddRelateInvoicesPlugin extends AbstractFormPlugin {

    /**
     * Builds the initial dialog. It checks the mode sent by the opener, caches the org and bill
     * ids, and shows the summed bill totals. When permitEdit is the string false it fills the grid
     * read-only from the saved relations. On the valid-mode path it ends by setting field and
     * button visibility from the mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Label notice = this.getView().getControl("notice");
        notice.setText(ResManager.loadKDString("勾选多个单据时，默认为多个单据合并开票。点击【确认】视为开票结束，开票结束后不可再次回填发票。",
                "OriginalBillAddRelateInvoicesPlugin_0", "imc-sim-formplugin"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object primaryKey = customParams.get("primaryKey");
        Object permitEdit = customParams.get("permitEdit");
        String billEditType = customParams.get("editType").toString();
        // 校验从按钮透传过来的回填方式参数
        if (!checkBillEditType(billEditType)) {
            this.getView().showMessage(String.format(ResManager.loadKDString("回填方式:%s,不存在",
                    "OriginalBillAddRelateInvoicesPlugin_1", "imc-sim-formplugin"), billEditType));
            // An unknown mode stops setup here, before the org or bill ids are cached and before
            // any bill is loaded.
            return;
        }
        this.getModel().setValue("billedittype", billEditType);
        String orgId = String.valueOf(customParams.get(ORG_ID_KEY));
        // The org id is cached only when non-blank; otherwise getOrgId falls back to the request
        // context's org.
        if (StringUtils.isNotBlank(orgId)) {
            this.getPageCache().put(ORG_ID_KEY, orgId);
        }
        // The raw comma-joined id string is kept so that confirm, initBillGoods and save can
        // reload the bills through getBillByPk.
        this.getPageCache().put(ORIGINAL_BILL_PRIMARY_KEY, String.valueOf(primaryKey));
        Object[] pkList = getPkList(primaryKey);
        DynamicObject[] billDynamicObjects = BusinessDataServiceHelper.load(pkList,
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // Gives an id-to-bill lookup. Detail mode uses it to find the bill behind each saved
        // relation's originalbillid, taking the first bill of each list.
        Map<Object, List<DynamicObject>> originalBillMapById = Stream.of(billDynamicObjects)
                .collect(Collectors.groupingBy(DataEntityBase::getPkValue));

        // 增加原始单据的含税金额合计等提示信息
        BigDecimal oriTotalAmount = BigDecimal.ZERO;
        BigDecimal oriTotalTax = BigDecimal.ZERO;
        BigDecimal oriInvoiceAmount = BigDecimal.ZERO;
        // Sums over all selected bills and rounds HALF_UP to two places for display. Example:
        // bills with totalamount 113 and 226 show a total of 339.00.
        for (DynamicObject oriBill : billDynamicObjects) {
            oriTotalAmount = oriTotalAmount.add(oriBill.getBigDecimal("totalamount"));
            oriTotalTax = oriTotalTax.add(oriBill.getBigDecimal("totaltax"));
            oriInvoiceAmount = oriInvoiceAmount.add(oriBill.getBigDecimal("invoiceamount"));
        }
        Label billTips = this.getView().getControl("billtips");
        billTips.setText(String.format(
                ResManager.loadKDString("本批次单据不含税金额合计：%1$s元，税额合计：%2$s元，价税合计：%3$s元",
                        "OriginalBillAddRelateInvoicesPlugin_39", "imc-sim-formplugin"), oriInvoiceAmount.setScale(2, RoundingMode.HALF_UP),
                oriTotalTax.setScale(2, RoundingMode.HALF_UP), oriTotalAmount.setScale(2, RoundingMode.HALF_UP)));

        // permitEdit may arrive as any object, so it is compared as text. Only the exact value
        // false switches to read-only view; anything else, including a missing flag (which prints
        // as null), leaves the dialog editable.
        if ("false".equals(String.valueOf(permitEdit))) {
            // 不允许编辑时只展示已回填的发票
            this.getView().setVisible(Boolean.FALSE, "cancel", "cofirmaddrelateinvs");
            this.getView().setEnable(Boolean.FALSE, "billedittype");
            // In by-invoice mode only the first bill's relations are loaded, because saveByInvoice
            // writes the same invoice rows for every bill in the batch and the other bills would
            // only repeat them.
            DynamicObject[] dbRelate = getDbRelate(pkList, billEditType);
            int index = 0;
            // index follows the grid row just created, so each saved relation becomes one locked
            // row, in load order.
            for (DynamicObject invoiceDynamicObject : dbRelate) {
                this.getModel().createNewEntryRow("entryentity");
                this.getView().setEnable(Boolean.FALSE, index,
                        new String[]{"invoicetype", "invoicecode", "invoiceno", "issuetime", "invoiceamount", "totaltax", "totalamount"});
                this.getModel().setValue("invoicetype", invoiceDynamicObject.get("invoicetype"), index);
                this.getModel().setValue("invoicecode", invoiceDynamicObject.get("invoicecode"), index);
                this.getModel().setValue("invoiceno", invoiceDynamicObject.get("invoiceno"), index);
                this.getModel().setValue("invoiceamount", trimEndZero(invoiceDynamicObject.get("invoiceamount")), index);
                this.getModel().setValue("totaltax", trimEndZero(invoiceDynamicObject.get("totaltax")), index);
                this.getModel().setValue("totalamount", trimEndZero(invoiceDynamicObject.get("totalamount")), index);
                this.getModel().setValue("issuetime", invoiceDynamicObject.get("issuetime"), index);
                // 回填方式为明细回填，需要增加原始单据信息的关联展示
                if ("2".equals(billEditType)) {
                    // Detail mode uses the relation's originalbillid to pick the bill and its
                    // billdetailid to pick the bill item. That item's name, specification,
                    // quantity and item amount are then shown beside the invoice.
                    DynamicObject originalBill = originalBillMapById.get(invoiceDynamicObject.getLong("originalbillid")).get(0);
                    DynamicObjectCollection originalBillItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                    this.getModel().setValue("billno", originalBill.getString("billno"), index);
                    Map<String, List<DynamicObject>> billItemMapById = originalBillItems.stream()
                            .collect(Collectors.groupingBy(item -> item.get("id").toString()));
                    String billDetailId = invoiceDynamicObject.getString("billdetailid");
                    this.getModel().setValue("billdetailid", billDetailId, index);
                    List<DynamicObject> dynamicObjects = billItemMapById.get(billDetailId);
                    // A relation whose detail id matches no current item of the bill keeps only
                    // its invoice columns, bill number and detail id.
                    if (dynamicObjects != null) {
                        DynamicObject billItem = dynamicObjects.get(0);
                        Object goodsName = billItem.get("goodsname");
                        String num = billItem.getString("num");
                        this.getModel().setValue("num", trimEndZero(num), index);
                        Object specification = billItem.get("specification");
                        Object taxAmount = billItem.get("taxamount");
                        this.getModel().setValue("goodsname", goodsName, index);
                        this.getModel().setValue("specification", specification, index);
                        this.getModel().setValue("taxamount", trimEndZero(taxAmount), index);
                    }
                }
                index++;
            }
        }
        // Reached in both editable and read-only modes. Detail mode shows the item columns and
        // hides the new and delete buttons; by-invoice mode does the reverse.
        updateFieldVisableByEditType(billEditType);
        updateButtonVisableByEditType(billEditType);
    }

    /**
     * 校验回填方式参数
     *
     * @param billEditType 按钮透传过来的类型
     * @return true or false
     */
    private boolean checkBillEditType(String billEditType) {
        // Only 1 (by invoice) and 2 (by detail) are accepted. A null argument yields false because
        // the literal is the receiver of equals.
        return "1".equals(billEditType) ||
                "2".equals(billEditType);
    }

    /**
     * 根据原始账单id以及回填方式查询已经关联的发票
     *
     * @param pkList       原始账单id列表
     * @param billEditType 回填方式
     * @return 关联情况
     */
    private DynamicObject[] getDbRelate(Object[] pkList, String billEditType) {
        List<Object> billIds = new ArrayList<>();
        // 按发票回填仅查询第一张单据的关联记录
        if ("1".equals(billEditType)) {
            billIds.add(pkList[0]);
        } else {
            billIds = Arrays.asList(pkList);
        }
        // Relations are matched by originalbillid and limited by BillHelper.notCancelFilter, so
        // cancelled links are not shown.
        return BusinessDataServiceHelper.load("sim_bill_add_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false),
                new QFilter("originalbillid", "in", billIds).and(BillHelper.notCancelFilter()).toArray());
    }

    /**
     * 去掉数字末尾多余的零
     *
     * @param num 需要处理的数字
     * @return 去掉末尾零后的数字文本
     */
    private String trimEndZero(Object num) {
        // Null or empty input gives an empty string, so grid cells are left blank rather than
        // showing zero. Non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        if (null == num || StringUtils.isEmpty(num.toString())) {
            return "";
        }
        // stripTrailingZeros plus toPlainString turns 12.500 into 12.5 and 100.00 into 100.
        // toPlainString avoids the 1E+2 form that toString would give after stripping.
        BigDecimal result = new BigDecimal(num.toString()).stripTrailingZeros();
        return result.toPlainString();

    }

    /**
     * 根据原始单据id值获取单据
     *
     * @param primaryKey 逗号拼接的原始单据id
     * @return 原始单据
     */
    private DynamicObject[] getBillByPk(Object primaryKey) {
        // Loads the bills from the database on each call through BusinessDataServiceHelper.load,
        // using the ids parsed by getPkList.
        Object[] pkList = getPkList(primaryKey);
        return BusinessDataServiceHelper.load(pkList,
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
    }

    /**
     * 根据原始单据id值拼接的字符串拆分成多个id值
     *
     * @param primaryKey 逗号拼接的原始单据id
     * @return id列表
     */
    private Object[] getPkList(Object primaryKey) {
        // Example: 101,102 becomes [101, 102] as Long values. A blank or non-numeric part throws
        // NumberFormatException, and duplicate ids are kept.
        String[] originalBillIdArr = String.valueOf(primaryKey).split(",");
        return Arrays.stream(originalBillIdArr).map(Long::parseLong).toArray();
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar for the confirm and cancel items. Click listeners on the invoice
        // number and code editors make clicking either field open the invoice picker.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap1");
        TextEdit invoiceNoEdit = this.getView().getControl("invoiceno");
        invoiceNoEdit.addClickListener(this);
        TextEdit invoiceCodeNoEdit = this.getView().getControl("invoicecode");
        invoiceCodeNoEdit.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {

        // The code field and the number field both open the same picker; clicks on other controls
        // are ignored.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (INVOICENO.equals(key) || INVOICECODE.equals(key)) {
            openVatInvoiceListView();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Confirm only validates and asks for confirmation. The actual save runs from
        // confirmCallBack under callback id add.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "cofirmaddrelateinvs":
                LOGGER.info("发票回填开始");
                cofirmAddRelateInvs();
                break;
            case "cancel":
                this.getView().close();
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first change-set entry is read, so each handler works on a single row per
        // event.
        ChangeData changeData = e.getChangeSet()[0];
        int editIndex = changeData.getRowIndex();
        switch (name) {
            case "invoicetype":
                autoWriteDiscountInvoiceType(editIndex);
                break;
            // Edits to the number and to the code both go to autoWriteAmount. It receives the
            // changed field name and uses it to decide which format check to run.
            case INVOICENO:
                autoWriteAmount(editIndex, name);
                break;
            case INVOICECODE:
                autoWriteAmount(editIndex, name);
                break;
            // Editing the amount or the tax recomputes the row's total through writeTotalAmount.
            case "invoiceamount":
                writeTotalAmount(editIndex);
                break;
            case "totaltax":
                writeTotalAmount(editIndex);
                break;
            case "billedittype":
                // Switching the mode may ask to clear the grid; changeEditType decides whether to
                // prompt.
                changeEditType(changeData);
                break;
            default:
        }
    }

    /**
     * @description 发票回填方式切换
     */
    private void changeEditType(ChangeData changeData) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeEditType", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("否", "OriginalBillAddRelateInvoicesPlugin_7", "imc-sim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("是", "OriginalBillAddRelateInvoicesPlugin_8", "imc-sim-formplugin"));
        // The old mode is cached before any prompt. A No reply in confirmCallBack restores it from
        // here, and the row handlers read this key to know which mode the grid rows belong to.
        String oldValue = changeData.getOldValue().toString();
        this.getPageCache().put("billedittypeoldValue", oldValue);
        String newValue = changeData.getNewValue().toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // An empty grid needs no warning and is filled straight away. With rows present the user
        // must confirm, and the prompt names the mode whose rows would be cleared.
        if (entryEntity.size() != 0) {
            String content = ResManager.loadKDString("切换后，本次按%s的数据将被清空，是否继续？", "OriginalBillAddRelateInvoicesPlugin_9", "imc-sim-formplugin");
            if ("1".equals(oldValue)
                    && "2".equals(newValue)) {
                content = String.format(content, ResManager.loadKDString("\"发票回填\"", "OriginalBillAddRelateInvoicesPlugin_10", "imc-sim-formplugin"));
            } else if ("2".equals(oldValue)
                    && "1".equals(newValue)) {
                content = String.format(content, ResManager.loadKDString("\"明细回填\"", "OriginalBillAddRelateInvoicesPlugin_11", "imc-sim-formplugin"));
            } else {
                this.getView()
                        .showMessage(ResManager.loadKDString("切换回填方式异常", "OriginalBillAddRelateInvoicesPlugin_12", "imc-sim-formplugin"));
                return;
            }
            this.getView().showConfirm(content, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        } else {
            initBillGoods();
        }
    }

    /**
     * @description 写金额
     */
    private void writeTotalAmount(int editIndex) {
        BigDecimal invoiceAmount = (BigDecimal) this.getView().getModel().getValue("invoiceamount", editIndex);
        BigDecimal totalTax = (BigDecimal) this.getView().getModel().getValue("totaltax", editIndex);
        BigDecimal totalAmount;

        // A missing part counts as zero, and the sum is rounded HALF_UP to two places. Example:
        // 100 and 13.005 give 113.01. When both parts are missing the total is cleared to null.
        if (null == invoiceAmount) {
            if (null == totalTax) {
                totalAmount = null;
            } else {
                totalAmount = totalTax.setScale(2, RoundingMode.HALF_UP);
            }
        } else {
            if (null == totalTax) {
                totalAmount = invoiceAmount.setScale(2, RoundingMode.HALF_UP);
            } else {
                totalAmount = invoiceAmount.add(totalTax).setScale(2, RoundingMode.HALF_UP);
            }
        }
        this.getView().getModel().setValue("totalamount", totalAmount, editIndex);
    }

    /**
     * @description 自动切换折扣行发票类型
     */
    private void autoWriteDiscountInvoiceType(int editIndex) {
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        String invoiceNo = (String) this.getView().getModel().getValue("invoiceno", editIndex);
        // The mode comes from the page cache key written by changeEditType and initBillGoods, not
        // from the form field.
        String billEditType = this.getPageCache().get("billedittypeoldValue");
        // For types accepted by InvoiceUtils.isAllEInvoice, the code is cleared and locked, and a
        // number that fails RegexUtil.isAllElectricInvoiceNo is cleared. Any other type unlocks
        // the code field again.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            updateTableField(editIndex, "invoicecode", "");
            if (StringUtils.isNotEmpty(invoiceNo)) {
                // 号码不符合数电票格式时清空
                if (!RegexUtil.isAllElectricInvoiceNo(invoiceNo)) {
                    updateTableField(editIndex, "invoiceno", "");
                }
            }
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"invoicecode"});
        } else {
            this.getView().setEnable(Boolean.TRUE, editIndex, new String[]{"invoicecode"});
        }
        // In detail mode a discount row (rowtype 1) directly after the edited row copies the new
        // type, and its code is cleared for all-electric types, so the pair stays on one invoice.
        if ("2".equals(billEditType)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            // 如果正数行后无折扣行，无需自动切换折扣行发票类型和发票代码
            if (editIndex < size - 1) {
                int nextIndex = editIndex + 1;
                DynamicObject nextObject = entryEntity.get(nextIndex);
                if ("1".equals(nextObject.getString("rowtype"))) {
                    // 如果后方有折扣行，同步发票类型，数电类型时清空折扣行发票代码
                    updateTableField(nextIndex, "invoicetype", invoiceType);
                    if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                        updateTableField(nextIndex, INVOICECODE, "");
                    }
                }
            }
        }
    }

    /**
     * Sets the value between beginInit and endInit so the change does not raise propertyChanged
     * again; updateView then refreshes that cell so the display matches the model.
     */
    private void updateTableField(int editIndex, String fieldName, String value) {
        this.getModel().beginInit();
        this.getModel().setValue(fieldName, value, editIndex);
        this.getModel().endInit();
        this.getView().updateView(fieldName, editIndex);
    }

    /**
     * @param editIndex 发票关联界面修改的行下标
     * @description 根据发票代码发票号自动填写数据
     */
    private void autoWriteAmount(int editIndex, String name) {
        String invoiceCode = (String) this.getView().getModel().getValue("invoicecode", editIndex);
        String invoiceNo = (String) this.getView().getModel().getValue(INVOICENO, editIndex);
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        DynamicObject invoice = null;
        // 开票日期可能已被置灰，修改发票号码/代码时变回可以输入状态，如果查到发票信息，重新置灰
        this.getView().setEnable(Boolean.TRUE, editIndex, new String[]{"issuetime"});
        // All-electric types are looked up by number alone. Other types need both code and number
        // before any lookup, so a row with only one of them filled skips the lookup and goes
        // straight to the discount sync.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // 数电场景下只校验发票号码
            if (checkInvoiceNo(name, invoiceNo)) {
                return;
            }
            // The invoice lookup filters only on number, or on code and number, without org or
            // status conditions.
            QFilter filter = new QFilter(INVOICENO, "=", invoiceNo);
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        } else if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNo)) {
            // 发票代码发票号码长度校验
            if (checkInvoiceCodeAndNo(name, invoiceCode, invoiceNo, invoiceType)) {
                return;
            }
            // 纸票电票根据代码号码查询
            QFilter filter = new QFilter(INVOICECODE, "=", invoiceCode)
                    .and(INVOICENO, "=", invoiceNo);
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        }

        // When no invoice is found, the typed values stay and issue time remains editable for
        // manual entry.
        if (invoice != null) {
            this.getModel().setValue("invoiceamount", trimEndZero(invoice.get("invoiceamount")), editIndex);
            this.getModel().setValue("totalamount", trimEndZero(invoice.get("totalamount")), editIndex);
            this.getModel().setValue("totaltax", trimEndZero(invoice.get("totaltax")), editIndex);
            // 自动填入发票类型和开票日期，并置灰
            this.getModel().setValue("invoicetype", invoice.getString("invoicetype"), editIndex);
            this.getModel().setValue("issuetime", invoice.getString("issuetime"), editIndex);
            // Caches the invoice id under the key code+number. createNewDynamicObj reads the same
            // key at save time, so the relation record carries invoiceid.
            this.getPageCache().put(invoiceCode.concat(invoiceNo), String.valueOf(invoice.getPkValue()));
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"issuetime"});
        }

        // Detail mode discount sync: if the next row has rowtype 1, it receives the same type,
        // code and number in init mode. Its own propertyChanged handlers therefore do not run, and
        // its amounts stay untouched.
        String billEditType = this.getPageCache().get("billedittypeoldValue");
        if ("2".equals(billEditType)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            // 如果正数行后无折扣行，无需自动切换折扣行发票类型和发票代码
            if (editIndex < size - 1) {
                int nextIndex = editIndex + 1;
                DynamicObject nextObject = entryEntity.get(nextIndex);
                if ("1".equals(nextObject.getString("rowtype"))) {
                    // 如果后方有折扣行，修改后与之发票信息一致
                    this.getModel().beginInit();
                    this.getModel().setValue("invoicetype", invoiceType, nextIndex);
                    this.getModel().setValue(INVOICECODE, invoiceCode, nextIndex);
                    this.getModel().setValue(INVOICENO, invoiceNo, nextIndex);
                    this.getModel().endInit();
                    this.getView().updateView("invoicetype", nextIndex);
                    this.getView().updateView(INVOICECODE, nextIndex);
                    this.getView().updateView(INVOICENO, nextIndex);
                }
            }
        }
    }

    /**
     * @param name      当前修改的字段名
     * @param invoiceNo 发票号码
     * @description 如果是数电票校验发票号码输入格式
     */
    private boolean checkInvoiceNo(String name, String invoiceNo) {
        // Returns true (stop) only when the edited field is the number and it fails
        // RegexUtil.isAllElectricInvoiceNo. Edits to other fields are never blocked here.
        if (INVOICENO.equals(name) && !RegexUtil.isAllElectricInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("数电票号码只允许输入20位数字", "OriginalBillAddRelateInvoicesPlugin_13", "imc-sim-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Same contract as checkInvoiceNo: true stops autoWriteAmount. When the number field changed,
     * the number is checked. When the code field changed, the code is checked by type: types 028
     * and 026 against isEtcInvoiceCode, and 004 and 007 against isPaperInvoiceCode. Other types
     * pass without a code check.
     */
    private boolean checkInvoiceCodeAndNo(String name, String invoiceCode, String invoiceNo, String invoiceType) {
        // 发票号码输入长度校验
        if (INVOICENO.equals(name) && !RegexUtil.isInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票号码只允许输入8位数字", "OriginalBillAddRelateInvoicesPlugin_14", "imc-sim-formplugin"));
            return true;
        }

        // 发票代码输入长度校验
        if (INVOICECODE.equals(name)) {
            if (("028".equals(invoiceType) || "026".equals(invoiceType)) && !RegexUtil.isEtcInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("电票发票号码只允许输入12位数字", "OriginalBillAddRelateInvoicesPlugin_15", "imc-sim-formplugin"));
                return true;
            }

            if (("004".equals(invoiceType)
                    || "007".equals(invoiceType)) &&
                    !RegexUtil.isPaperInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("纸票发票号码只允许输入10位数字", "OriginalBillAddRelateInvoicesPlugin_16", "imc-sim-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * @description 打开可选发票的列表界面
     */
    private void openVatInvoiceListView() {
        // Collects the invoice ids of every non-cancelled relation created in the last two months,
        // for any bill, so those invoices can be hidden from the picker.
        DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false),
                new QFilter("createtime", ">=", DateUtils.addMonth(new Date(), -2))
                        .and(BillHelper.notCancelFilter()).toArray());
        List<Long> invoiceIdList = new ArrayList<>(4);
        for (DynamicObject invoice : dbRelate) {
            String invoiceId = invoice.getString("invoiceid");
            if (StringUtils.isNotBlank(invoiceId)) {
                invoiceIdList.add(Long.parseLong(invoiceId));
            }
        }
        Long org = getOrgId();
        // Base filter: the current org from getOrgId and a status within
        // InvoiceStatus.NormalStatusArray.
        QFilter qFilter1 = new QFilter("orgid", "=", org)
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        // When the current row already has a type, the picker is limited to its family: normal,
        // special or all-electric. Any other type stops with an error asking for manual entry. A
        // blank type leaves types unrestricted.
        if (StringUtils.isNotBlank(invoiceType)) {
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
            } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("不支持的发票类型, 请手工输入", "OriginalBillAddRelateInvoicesPlugin_17", "imc-sim-formplugin"));
                return;
            }
        }
        // Detail mode looks up the bill of the first selected grid row by bill number. A bill with
        // billproperties -1 only accepts red-issue invoices; any other bill only accepts blue
        // ones.
        Object editType = this.getModel().getValue("billedittype");
        if ("2".equals(editType)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            String billNo = (String) this.getModel().getValue("billno", rows[0]);
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                    "billproperties",
                    new QFilter("billno", "=", billNo).toArray()
            );
            QFilter issueTypeFilter = new QFilter("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
            // 正数单据只能回填蓝票，负数单据只能回填红票
            if ("-1".equals(bills[0].getString("billproperties"))) {
                issueTypeFilter = new QFilter("issuetype", "=", IssueType.RED_INVOICE.getTypeCode());
            }
            qFilter1 = qFilter1.and(issueTypeFilter);
        }
        QFilter qFilter2 = new QFilter("id", "not in", invoiceIdList.toArray());
        QFilter qFilter;
        // With config SIM_RELATE_INV_SIMPLE_FILTER set to 1, the recently-linked exclusion is
        // dropped and reused invoices are caught only by the check in closedCallBack. buyertype 4
        // is excluded in both branches.
        if ("1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_RELATE_INV_SIMPLE_FILTER))) {
            qFilter = qFilter1.and("buyertype", "!=", "4");
        } else {
            qFilter = qFilter1.and(qFilter2)
                    .and("buyertype", "!=", "4");
        }

        // The list opens with action id invoicechoose, which closedCallBack uses to recognise the
        // returned selection.
        ViewUtil.openListPage(this, qFilter, "sim_vatinvoice", "invoicechoose", true, true, null);
    }

    /**
     * 按商品维度回填选择回填发票table中发票信息
     *
     * @param invoiceObjs 回填发票table中发票信息
     */
    private void setChooseInvoiceForEditByGoods(DynamicObjectCollection invoiceObjs) {
        // 按商品维度同一时刻只允许回填1张发票
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Fills the first selected grid row from the single chosen invoice; closedCallBack refuses
        // multi-selection before calling this in detail mode.
        int[] rows = entryGrid.getSelectRows();
        this.getModel().setValue("invoicetype", invoiceObjs.get(0).get("invoicetype"), rows[0]);
        String invoiceCode = invoiceObjs.get(0).getString(INVOICECODE);
        String invoiceNo = invoiceObjs.get(0).getString(INVOICENO);
        // The invoice id is reloaded by code and number and cached under code+number for
        // createNewDynamicObj at save time.
        QFilter filter = new QFilter(INVOICECODE, "=", invoiceCode);
        filter.and(new QFilter(INVOICENO, "=", invoiceNo));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", filter.toArray());
        this.getPageCache().put(invoiceCode + invoiceNo, String.valueOf(invoice.get("id")));
        this.getModel().setValue(INVOICECODE, invoiceCode, rows[0]);
        this.getModel().setValue(INVOICENO, invoiceNo, rows[0]);
        this.getModel().setValue("invoiceamount", invoiceObjs.get(0).get("invoiceamount"), rows[0]);
        this.getModel().setValue("totaltax", invoiceObjs.get(0).get("totaltax"), rows[0]);
        this.getModel().setValue("totalamount", invoiceObjs.get(0).get("totalamount"), rows[0]);
        this.getModel().setValue("issuetime", invoiceObjs.get(0).get("issuetime"), rows[0]);

    }

    /**
     * 按发票信息回填选择回填发票table中发票信息
     *
     * @param invoiceObjs 回填发票table中发票信息
     */
    private void setChooseInvoiceForEditByInvoice(DynamicObjectCollection invoiceObjs) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int size = entryEntity.size();
        Map<String, DynamicObject> map = new HashMap<>(size);
        // 先保存已有的关联发票信息
        if (size > 0) {
            for (DynamicObject object : entryEntity) {
                String invoiceCode = object.getString(INVOICECODE);
                String invoiceNo = object.getString(INVOICENO);
                if (InvoiceUtils.isAllEInvoice(object.getString("invoicetype"))) {
                    // 数电票发票号码必须输入
                    if (StringUtils.isBlank(invoiceNo)) {
                        continue;
                    }
                } else {
                    // 普票发票代码，发票号码都必须输入
                    if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)) {
                        continue;
                    }
                }
                if (!map.containsKey(invoiceCode + invoiceNo)) {
                    map.put(invoiceCode + invoiceNo, object);
                }
            }
        }

        // 然后保存选择的发票信息,如果有重复的不处理
        for (DynamicObject invoiceObj : invoiceObjs) {
            String invoiceCode = String.valueOf(invoiceObj.get(INVOICECODE));
            String invoiceNo = String.valueOf(invoiceObj.get(INVOICENO));
            if (map.containsKey(invoiceCode + invoiceNo)) {
                continue;
            }
            DynamicObject invoiceDynamicObject = BusinessDataServiceHelper
                    .newDynamicObject("sim_vatinvoice");
            invoiceDynamicObject.set("invoicetype", invoiceObj.get("invoicetype"));
            invoiceDynamicObject.set("invoiceamount", invoiceObj.get("invoiceamount"));
            invoiceDynamicObject.set("totaltax", invoiceObj.get("totaltax"));
            invoiceDynamicObject.set("totalamount", invoiceObj.get("totalamount"));
            invoiceDynamicObject.set(INVOICECODE, invoiceCode);
            invoiceDynamicObject.set(INVOICENO, invoiceNo);
            invoiceDynamicObject.set("issuetime", invoiceObj.get("issuetime"));
            this.getPageCache().put(invoiceCode + invoiceNo, String.valueOf(invoiceObj.get("id")));
            // 以发票代码和号码为key
            map.put(invoiceCode + invoiceNo, invoiceDynamicObject);
        }
        // 清空表格后重新添加数据
        this.getModel().deleteEntryData("entryentity");
        this.getModel().createNewEntryRow("entryentity");
        int index = 0;
        for (Map.Entry<String, DynamicObject> entry : map.entrySet()) {
            DynamicObject invoiceDynamicObject = entry.getValue();
            this.getModel().setValue("invoicetype", invoiceDynamicObject.get("invoicetype"), index);
            String invoiceCode = invoiceDynamicObject.getString(INVOICECODE);
            String invoiceNo = invoiceDynamicObject.getString(INVOICENO);
            this.getModel().setValue(INVOICECODE, invoiceCode, index);
            this.getModel().setValue(INVOICENO, invoiceNo, index);
            this.getModel().setValue("invoiceamount", invoiceDynamicObject.get("invoiceamount"), index);
            this.getModel().setValue("totaltax", invoiceDynamicObject.get("totaltax"), index);
            this.getModel().setValue("totalamount", invoiceDynamicObject.get("totalamount"), index);
            this.getModel().setValue("issuetime", invoiceDynamicObject.get("issuetime"), index);

            if (index < (map.size() - 1)) {
                this.getModel().createNewEntryRow("entryentity");
            }
            index++;
        }
    }

    /**
     * @description 检查关联发票界面数据合法性
     */
    private void cofirmAddRelateInvs() {
        // Validation failures are raised as KDBizException and shown as a three-second tip by the
        // catch below. Any other exception is logged and shown as a generic save failure.
        try {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            if (0 == size) {
                this.getView().showMessage(ResManager.loadKDString("请先填写发票信息",
                        "OriginalBillAddRelateInvoicesPlugin_18", "imc-sim-formplugin"));
                return;
            }
            String originalBillIds = String.valueOf(this.getPageCache().get(ORIGINAL_BILL_PRIMARY_KEY));
            if (StringUtils.isBlank(originalBillIds)) {
                throw new KDBizException(ResManager.loadKDString("保存失败请稍后再试",
                        "OriginalBillAddRelateInvoicesPlugin_19", "imc-sim-formplugin"));
            }
            long currentOrgId = getOrgId();
            String userId = RequestContext.get().getUserId();
            // 获取选中的原始单据信息
            DynamicObject[] billDynamicObjects = getBillByPk(originalBillIds);
            // 获取已关联的发票关联记录
            DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false),
                    new QFilter("originalbillid", "in", getPkList(originalBillIds))
                            .and(BillHelper.notCancelFilter()).toArray());

            // The bill total used for the sign and difference checks is the tax-inclusive
            // totalamount summed over all selected bills.
            BigDecimal oriTotalAmount = BigDecimal.ZERO;
            for (DynamicObject oriBill : billDynamicObjects) {
                oriTotalAmount = oriTotalAmount.add(oriBill.getBigDecimal("totalamount"));
            }
            // Maps invoice number to code for rows already checked in this submission, so
            // checkRepeatAdd can catch repeats within the grid.
            HashMap<String, String> addInvoices = new HashMap<>();
            BigDecimal addTotalAmount = BigDecimal.ZERO;
            String editType = (String) this.getModel().getValue("billedittype");
            // isItemFillIn turns on the per-item amount check further down.
            boolean isItemFillIn = "2".equalsIgnoreCase(editType);
            for (int i = 0; i < size; i++) {
                DynamicObject relateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_bill_add_invoice");
                DynamicObject object = entryEntity.get(i);
                // 折扣行不再校验
                if ("1".equals(object.getString("rowtype"))) {
                    // A discount row is skipped entirely, so its invoice amounts never enter
                    // addTotalAmount; in detail mode its item amount is counted through the
                    // preceding row instead.
                    continue;
                }
                Object invoiceType = object.get("invoicetype");
                checkInvoiceType(invoiceType, i);
                relateInvoice.set("invoicetype", invoiceType);
                String invoiceNo = object.getString(INVOICENO);
                String invoiceCode = object.getString(INVOICECODE);
                boolean isInvoiceNo;
                boolean isInvoiceCode;
                // For non-all-electric types, both code and number must match their RegexUtil
                // patterns. The number is reported before the code, and the first failure throws
                // with the 1-based row number.
                if (InvoiceUtils.isAllEInvoice(invoiceType.toString())) {
                    // 数电票仅判断发票号码
                    isInvoiceNo = RegexUtil.isAllElectricInvoiceNo(invoiceNo);
                    isInvoiceCode = true;
                } else {
                    isInvoiceNo = RegexUtil.isInvoiceNo(invoiceNo);
                    isInvoiceCode = RegexUtil.isInvoiceCode(invoiceCode);
                }
                showCheckTip(isInvoiceNo, ResManager.loadKDString("发票号码",
                        "OriginalBillAddRelateInvoicesPlugin_20", "imc-sim-formplugin"), i);
                showCheckTip(isInvoiceCode, ResManager.loadKDString("发票代码",
                        "OriginalBillAddRelateInvoicesPlugin_21", "imc-sim-formplugin"), i);
                relateInvoice.set(INVOICENO, invoiceNo);
                // The repeat check runs before the amount checks, so a repeated invoice is
                // reported even if its amounts are also wrong.
                checkRepeatAdd(invoiceCode, invoiceNo, dbRelate, addInvoices, i);
                relateInvoice.set(INVOICECODE, invoiceCode);
                // Tax, amount and total must all be filled. They are checked in that order, and
                // each error names the 1-based row.
                BigDecimal totalTax = object.getBigDecimal("totaltax");
                relateInvoice.set("totaltax", totalTax);
                // 检查发票金额
                if (null == totalTax) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行%2$s不能为空", "OriginalBillAddRelateInvoicesPlugin_40", "imc-sim-formplugin"), i + 1, ResManager.loadKDString("税额", "OriginalBillAddRelateInvoicesPlugin_23", "imc-sim-formplugin")));
                }
                BigDecimal invoiceAmount = object.getBigDecimal("invoiceamount");
                if (null == invoiceAmount) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行%2$s不能为空", "OriginalBillAddRelateInvoicesPlugin_40", "imc-sim-formplugin"), i + 1, ResManager.loadKDString("发票金额", "OriginalBillAddRelateInvoicesPlugin_24", "imc-sim-formplugin")));
                }
                BigDecimal totalAmount = object.getBigDecimal("totalamount");
                if (null == totalAmount) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行%2$s不能为空", "OriginalBillAddRelateInvoicesPlugin_40", "imc-sim-formplugin"), i + 1, ResManager.loadKDString("价税合计", "OriginalBillAddRelateInvoicesPlugin_25", "imc-sim-formplugin")));
                }
                // compareTo ignores scale, so 100.00 + 13.00 matches a total of 113. The sum must
                // be exact, with no rounding tolerance.
                if (totalTax.add(invoiceAmount).compareTo(totalAmount) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行\"价税合计\"不等于\"发票金额\"加\"税额\"", "OriginalBillAddRelateInvoicesPlugin_26", "imc-sim-formplugin"), i + 1));
                }
                // taxamount is the bill item's tax-inclusive amount that initBillGoods copied into
                // the row.
                BigDecimal taxAmount = (BigDecimal) object.get("taxamount");
                // 校验商品行金额之和
                if (i + 1 < size && "1".equals(entryEntity.get(i + 1).getString("rowtype"))) {
                    // 存在折扣行，需要计算正数行与折扣行加起来进行比较
                    BigDecimal nextRowTaxAmount = entryEntity.get(i + 1).getBigDecimal("taxamount");
                    // Example: an item of 113 followed by a discount row of -13 gives 100, which
                    // must equal this row's invoice total. Config FORCE_CHECK_ITEM_AMOUNT set to 1
                    // turns the check off, and by-invoice mode never runs it.
                    taxAmount = taxAmount.add(nextRowTaxAmount);
                }
                if (isItemFillIn &&
                        taxAmount.compareTo(totalAmount) != 0 &&
                        !"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.FORCE_CHECK_ITEM_AMOUNT))) {
                    // 明细回填时发票价税合计需要跟明细行价税合计一致
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行回填的发票价税合计必须等于该明细行的价税合计(若下一行为折扣行，则该行回填的发票价税合计必须等同于该行和折扣行的价税合计之和)",
                            "OriginalBillAddRelateInvoicesPlugin_43", "imc-sim-formplugin"), i + 1));
                }

                relateInvoice.set("invoiceamount", invoiceAmount);
                relateInvoice.set("org", currentOrgId);
                relateInvoice.set("creator", userId);
                // Adding tax and amount equals the row total already checked, so addTotalAmount is
                // the sum of the row totals.
                addTotalAmount = addTotalAmount.add(totalTax);
                addTotalAmount = addTotalAmount.add(invoiceAmount);
            }

            // Mixed signs between the bill total and the invoice total are rejected; a zero on
            // either side passes.
            checkOriAmountAndAddAmount(oriTotalAmount, addTotalAmount);
            String content;

            // Absolute values let negative batches compare too. Example: a bill total of -500 with
            // invoices of -450 shows a gap of 50.00 in the prompt; equal totals show the plain
            // end-of-invoicing prompt.
            if (oriTotalAmount.abs().compareTo(addTotalAmount.abs()) != 0) {
                BigDecimal sub = oriTotalAmount.abs().subtract(addTotalAmount.abs()).abs();
                // 提示单据总金额和已填写发票价税合计的差额
                content = String.format(ResManager.loadKDString("单据总金额和已填写发票价税合计相差%s元，是否确认开票结束？",
                        "OriginalBillAddRelateInvoicesPlugin_41", "imc-sim-formplugin"), sub.setScale(2, BigDecimal.ROUND_HALF_UP));
            } else {
                content = ResManager.loadKDString("开票结束后不可再次回填发票，是否确认开票结束？",
                        "OriginalBillAddRelateInvoicesPlugin_29", "imc-sim-formplugin");
            }

            // A Yes reply leads to confirmCallBack case add, which saves and closes the dialog.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("add", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("否", "OriginalBillAddRelateInvoicesPlugin_7", "imc-sim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("是", "OriginalBillAddRelateInvoicesPlugin_8", "imc-sim-formplugin"));
            this.getView().showConfirm(content, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBacks, btnNameMaps);
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage(), 3000);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("保存失败", "OriginalBillAddRelateInvoicesPlugin_30", "imc-sim-formplugin"));
        }
    }

    /**
     * 检查单据总金额正负以及要开票的金额正负
     *
     * @param oriTotalAmount 单据总金额
     * @param addTotalAmount 要开票的发票金额总和
     */
    private void checkOriAmountAndAddAmount(BigDecimal oriTotalAmount, BigDecimal addTotalAmount) {
        // Example: a bill total of 500 with invoices summing to -500 throws the positive-bill
        // message, and -500 with 500 throws the negative one.
        int oriFlag = oriTotalAmount.signum();
        int addFlag = addTotalAmount.signum();
        if (oriFlag != 0 && addFlag != 0 && oriFlag != addFlag) {
            throw new KDBizException(oriFlag == 1 ? ResManager.loadKDString("单据合计为正，请填写正数发票及正数金额",
                    "OriginalBillAddRelateInvoicesPlugin_31", "imc-sim-formplugin") : ResManager.loadKDString("单据合计为负，请填写负数发票及负数金额",
                    "OriginalBillAddRelateInvoicesPlugin_32", "imc-sim-formplugin"));
        }
    }

    /**
     * 检查发票类型是否为空
     *
     * @param invoiceType 发票类型
     * @param rowIndex    行数
     */
    private void checkInvoiceType(Object invoiceType, int rowIndex) {
        // Only null is rejected here; the format checks that follow deal with anything else.
        if (null == invoiceType) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行发票类型不能为空", "OriginalBillAddRelateInvoicesPlugin_33", "imc-sim-formplugin"), rowIndex + 1));
        }
    }

    /**
     * @param success   true 发票代码or发票号码合法 或者为数电票，只校验发票号码
     * @param fieldName 校验的字段名称
     * @description 发票代码 发票号码校验提示
     */
    private void showCheckTip(boolean success, String fieldName, int rowIndex) {
        // Turns a failed format check into a KDBizException naming the 1-based row and the field.
        if (success) {
            return;
        }
        throw new KDBizException(
                String.format(ResManager.loadKDString("第%1$s行%2$s有误",
                        "OriginalBillAddRelateInvoicesPlugin_42", "imc-sim-formplugin"), rowIndex + 1, fieldName));
    }

    /**
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     * @param dbRelate    数据库已关联记录
     * @param addInvoices 本次回填发票批量回填时防止重复
     * @param rowIndex    行号
     * @description 检查发票关联是否重复添加
     */
    private void checkRepeatAdd(String invoiceCode, String invoiceNo, DynamicObject[] dbRelate,
                                HashMap<String, String> addInvoices, int rowIndex) {
        // Any non-cancelled relation of the selected bills with the same code and number blocks
        // the row, whichever selected bill holds it.
        for (DynamicObject object : dbRelate) {
            if (object.getString("invoicecode").equals(invoiceCode)
                    && object.getString("invoiceno").equals(invoiceNo)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("第%s行发票数据已经关联过该原始单据", "OriginalBillAddRelateInvoicesPlugin_35", "imc-sim-formplugin"),
                                rowIndex + 1));
            }
        }

        // Keyed by number only: a repeat is reported when the number was already seen with the
        // same code. Example: rows 1 and 3 both carrying number 00000001 with the same code fail
        // on row 3. In detail mode this also means one invoice cannot be entered on two
        // non-discount rows.
        if (addInvoices.containsKey(invoiceNo) && invoiceCode.equals(addInvoices.get(invoiceNo))) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行发票代码号码重复",
                    "OriginalBillAddRelateInvoicesPlugin_36", "imc-sim-formplugin"), rowIndex + 1));
        }
        // put overwrites any code stored earlier for the same number, so only the latest code is
        // remembered for each number.
        addInvoices.put(invoiceNo, invoiceCode);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "add":
                // save runs in its own transaction and rethrows on failure. returnDataToParent and
                // close are therefore reached only after a successful save, and the parent then
                // receives SUCCESS.
                if (MessageBoxResult.Yes.equals(result)) {
                    save();
                    this.getView().returnDataToParent("SUCCESS");
                    this.getView().close();
                }
                break;
            case "changeEditType":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes clears the grid and rebuilds it for the new mode; initBillGoods also
                    // records that mode in the page cache.
                    this.getModel().deleteEntryData("entryentity");
                    initBillGoods();
                } else {
                    // 不切换回填方式
                    this.getModel().beginInit();
                    String oldValue = this.getPageCache().get("billedittypeoldValue");
                    // The old value is restored in init mode so propertyChanged does not start
                    // another mode switch. The field, columns and buttons are then refreshed to
                    // match.
                    this.getModel().setValue("billedittype", oldValue);
                    this.getModel().endInit();
                    this.getView().updateView("billedittype");
                    updateFieldVisableByEditType(oldValue);
                    updateButtonVisableByEditType(oldValue);
                }
                break;
            default:
        }
    }

    private void updateFieldVisableByEditType(String billEditType) {
        // The item columns only apply to detail mode; any value other than 1 or 2 leaves
        // visibility unchanged.
        if ("2".equals(billEditType)) {
            this.getView().setVisible(Boolean.TRUE, "billno", "goodsname", "specification", "num", "taxamount");
        } else if ("1".equals(billEditType)) {
            this.getView().setVisible(Boolean.FALSE, "billno", "goodsname", "specification", "num", "taxamount");
        }
    }

    private void updateButtonVisableByEditType(String billEditType) {
        // Detail mode rows come from bill items, so adding and deleting rows is hidden. By-invoice
        // mode allows free rows.
        if ("2".equals(billEditType)) {
            this.getView().setVisible(Boolean.FALSE, "new", "delete");
        } else if ("1".equals(billEditType)) {
            this.getView().setVisible(Boolean.TRUE, "new", "delete");
        }
    }

    /**
     * @description 将原始单据商品填写到发票回填中
     */
    private void initBillGoods() {
        // Reads the mode from the model rather than the cache, refreshes visibility and records
        // the mode in the page cache that the row handlers consult.
        String billEditType = this.getModel().getDataEntity().get("billedittype").toString();
        updateFieldVisableByEditType(billEditType);
        updateButtonVisableByEditType(billEditType);
        this.getPageCache().put("billedittypeoldValue", billEditType);
        // Only detail mode pre-fills rows: one per item of each selected bill, keeping each bill's
        // item order. The discount handlers rely on that order when they look at the next row.
        if ("2".equals(billEditType)) {
            String primaryKey = this.getPageCache().get(ORIGINAL_BILL_PRIMARY_KEY);
            DynamicObject[] originalBills = getBillByPk(primaryKey);
            int index = 0;
            for (DynamicObject originalBill : originalBills) {
                DynamicObjectCollection billItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject billItem : billItems) {
                    this.getModel().createNewEntryRow("entryentity");
                    String rowType = billItem.getString("rowtype");
                    // rowtype and billdetailid are stored on the row so that confirm can skip
                    // discount rows and save can tie each relation to its item.
                    this.getModel().setValue("rowtype", rowType, index);
                    this.getModel().setValue("billno", originalBill.getString("billno"), index);
                    String billDetailId = billItem.get("id").toString();
                    this.getModel().setValue("billdetailid", billDetailId, index);
                    this.getModel().setValue("goodsname", billItem.getString("goodsname"), index);
                    String num = billItem.getString("num");
                    this.getModel().setValue("num", trimEndZero(num), index);
                    this.getModel().setValue("specification", billItem.getString("specification"), index);
                    this.getModel().setValue("taxamount", trimEndZero(billItem.getString("taxamount")), index);
                    // 折扣行不允许编辑发票信息
                    if ("1".equals(rowType)) {
                        this.getView().setEnable(Boolean.FALSE, index,
                                new String[]{"invoicetype", "invoicecode", "invoiceno", "issuetime", "invoiceamount", "totaltax", "totalamount"});
                    }
                    index++;
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Handles only the picker opened by openVatInvoiceListView; other close events are
        // ignored.
        if ("invoicechoose".equals(actionId)) {
            ListSelectedRowCollection list = checkReturnData(returnData);
            if (null == list) {
                return;
            }
            Object[] pks = list.getPrimaryKeyValues();
            Set<String> pkStrSet = Arrays.stream(pks)
                    .map(pk -> String.valueOf(pk))
                    .collect(Collectors.toSet());
            // invoiceid is matched as text, so the picked primary keys are converted to strings.
            // Any non-cancelled relation, on any bill, blocks the whole selection and lists its
            // invoice numbers in a seven-second tip.
            QFilter filter = new QFilter("invoiceid", "in", pkStrSet)
                    .and(BillHelper.notCancelFilter());
            DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false),
                            filter.toArray());
            StringBuilder invoiceNoBuilder = new StringBuilder();
            invoiceNoBuilder.append(ResManager.loadKDString("发票:",
                    "OriginalBillAddRelateInvoicesPlugin_44", "imc-sim-formplugin"));
            for (DynamicObject dynamicObject : dbRelate) {
                invoiceNoBuilder.append("[").append(dynamicObject.getString("invoiceno")).append("]");
            }
            invoiceNoBuilder.append(ResManager.loadKDString(
                    "已回填其他单据，请重新选择",
                    "OriginalBillAddRelateInvoicesPlugin_45", "imc-sim-formplugin"));
            if (dbRelate.length > 0) {
                // 已回填其他单据，请重新选择
                this.getView().showTipNotification(invoiceNoBuilder.toString(), 7000);
                return;
            }
            QFilter invoiceFilter = new QFilter("id", "in", list.getPrimaryKeyValues());
            // Full invoice rows are queried so the grid can be filled with type, code, number,
            // amounts and issue time.
            DynamicObjectCollection invoiceObjs = QueryServiceHelper.query("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), invoiceFilter.toArray());
            if (null == invoiceObjs || invoiceObjs.isEmpty()) {
                return;
            }
            // Any mode value other than 1 is handled as detail mode here.
            String billEditType = this.getModel().getDataEntity().getString("billedittype");
            if ("1".equals(billEditType)) {
                setChooseInvoiceForEditByInvoice(invoiceObjs);
            } else {
                // Detail mode fills one row at a time, so a multi-selection is refused before
                // anything in the grid changes.
                if (list.size() > 1) {
                    // 按商品维度回填1次只能回填1张发票
                    this.getView().showMessage(
                            ResManager.loadKDString("按\"明细回填\"每次只能选择一张发票", "OriginalBillAddRelateInvoicesPlugin_37", "imc-sim-formplugin"));
                    return;
                }
                setChooseInvoiceForEditByGoods(invoiceObjs);
            }
        }
    }

    /**
     * 检查列表返回值是否为空
     *
     * @param returnData 列表返回值
     * @return 列表返回值
     */
    private ListSelectedRowCollection checkReturnData(Object returnData) {
        // Null and empty selections both return null so the caller stops. The cast expects the
        // list page to return a ListSelectedRowCollection.
        if (null == returnData) {
            return null;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            return null;
        }
        return list;
    }

    /**
     * Stores the confirmed grid. Relation records, the bill write-back, callback logs and bill
     * center calls all run inside TX.requiresNew. On any exception the transaction is marked for
     * rollback, the message is shown, and it is rethrown as KDBizException, so confirmCallBack
     * neither returns data nor closes.
     */
    private void save() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        long currentOrgId = getOrgId();
        // 当前登录用户
        String userId = RequestContext.get().getUserId();
        String originalBillIds = String.valueOf(this.getPageCache().get(ORIGINAL_BILL_PRIMARY_KEY));
        DynamicObject[] billDynamicObjects = getBillByPk(originalBillIds);
        String billEditType = this.getModel().getDataEntity().getString("billedittype");
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 回填批次号
                String randomStr = RandomString.nextString(3, true, false);
                // The batch number is FillIn, then the current time as yyyyMMddHHmmss, then the
                // suffix from RandomString. It becomes the serialno of every relation and the
                // callback number of every log.
                String fillInBatchNo = "FillIn" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + randomStr;
                // 回填记录列表
                List<DynamicObject> callbackLogs;
                FillInInvoiceResponseDTO response;
                // 数据处理
                if ("1".equals(billEditType)) {
                    callbackLogs = saveByInvoice(entryEntity, currentOrgId, userId, billDynamicObjects, fillInBatchNo);
                    FillInInvoiceRequestDTO request = FillInInvoiceHelper.generateInvoiceFillInRequest(entryEntity, billDynamicObjects);
                    response = FillInInvoiceHelper.fillInvoice(request);
                } else if ("2".equals(billEditType)) {
                    callbackLogs = saveByGoods(entryEntity, currentOrgId, userId, billDynamicObjects, fillInBatchNo);
                    response = FillInInvoiceHelper.getDetailFillInInvoiceResponse(entryEntity, billDynamicObjects);
                } else {
                    throw new KDBizException(ResManager.loadKDString("不存在该回填方式",
                            "OriginalBillAddRelateInvoicesPlugin_38", "imc-sim-formplugin"));
                }
                // 回填结果回写原始单据
                IssuedInvoiceWriteBackHelper.fillInInvoiceWriteBack2OriginalBill(billDynamicObjects, response,
                        fillInBatchNo, false);
                // saveByInvoice changes the bills only in memory, so this update is what stores
                // its validstate and issuetime along with the write-back results.
                SaveServiceHelper.update(billDynamicObjects);
                // 保存回填回调记录并发送消息
                if (!CollectionUtils.isEmpty(callbackLogs)) {
                    ImcSaveServiceHelper.save(callbackLogs);
                    for (DynamicObject callbackLog : callbackLogs) {
                        CallbackLogVo callbackLogVo = (CallbackLogVo) DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, callbackLog);
                        MqPublishUtils.publish("imc", "imc.sim.api_queue", JSONObject.toJSONString(callbackLogVo));
                    }
                }
                // 回写到账单中心
                invokeBillCenter(originalBillIds, entryEntity);
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 回写到账单中心
     */
    private void invokeBillCenter(String originalBillIds, DynamicObjectCollection invoiceObjectCollection) {
        // A blank id list is logged and skipped rather than failing the save.
        if (StringUtils.isBlank(originalBillIds)) {
            LOGGER.error("invokeBillCenter, 反写账单中心时开票申请单的主键id值列表为空！");
            return;
        }
        // 获取选中的原始单据信息
        DynamicObject[] billDynamicObjects = getBillByPk(originalBillIds);
        // Only bills whose systemsource is BILL_CENTER and whose textfield1 is non-blank are
        // reported. For each grid row the invoice is looked up by number, plus code when present,
        // and callbackByOpType is dispatched with the invoice id, the bill id and
        // callbackByFillIn. Rows without a matching invoice are skipped.
        for (DynamicObject originalBillObject : billDynamicObjects) {
            Long originalId = originalBillObject.getLong("id");
            String systemSource = originalBillObject.getString("systemsource");
            String systemCode = originalBillObject.getString("textfield1");
            LOGGER.info("invokeBillCenter, originalId:{}, systemSource:{}, systemCode:{}",
                    originalId, systemSource, systemCode);
            if (!"BILL_CENTER".equals(systemSource) || StringUtils.isBlank(systemCode)) {
                continue;
            }
            for (DynamicObject invoiceItemObject : invoiceObjectCollection) {
                String invoiceNo = invoiceItemObject.getString(INVOICENO);
                String invoiceCode = invoiceItemObject.getString(INVOICECODE);
                QFilter qFilter = new QFilter(INVOICENO, "=", invoiceNo);
                if (StringUtils.isNotBlank(invoiceCode)) {
                    qFilter = qFilter.and(INVOICECODE, "=", invoiceCode);
                }
                DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", qFilter.toArray());
                if (invoiceObject != null) {
                    // 回写账单中心
                    DispatchServiceHelper.invokeBizService("imc", "sim", "BillCenterCallBackServiceImpl", "callbackByOpType", new Object[]{invoiceObject.getPkValue(), originalId, "callbackByFillIn"});
                    LOGGER.info("invokeBillCenter, invoiceNo:{}, invoiceCode:{}, 回写账单中心完成!", invoiceNo, invoiceCode);
                }
            }
        }
    }

    /**
     * @description 按明细保存回填发票关联信息，同时更新原始单据状态
     */
    private List<DynamicObject> saveByGoods(DynamicObjectCollection entryEntity, long currentOrgId, String userId,
                                            DynamicObject[] billDynamicObjects, String serialno) {
        // Groups grid rows by billno so each bill gets relation records only for its own rows,
        // discount rows included.
        Map<String, List<DynamicObject>> entryEntityMapByBillNo = entryEntity.stream()
                .collect(Collectors.groupingBy(entry -> entry.getString("billno")));
        List<DynamicObject> objs = new ArrayList<>();
        // Shared across all bills of the batch so each invoice id gets callback logs at most once,
        // even when it is linked to several bills.
        Set<String> createCallbackBusinessFids = new HashSet<>(entryEntity.size());
        List<DynamicObject> callbackLogs = new ArrayList<>(objs.size());
        for (DynamicObject originalBill : billDynamicObjects) {
            // objs is reused for each bill and cleared first. A bill with no rows saves an empty
            // list but is still set to validstate 2.
            objs.clear();
            if (entryEntityMapByBillNo.containsKey(originalBill.getString("billno"))) {
                List<DynamicObject> entryEntityByBillNo = entryEntityMapByBillNo.get(originalBill.getString("billno"));
                for (DynamicObject entryObj : entryEntityByBillNo) {
                    DynamicObject relateInvoice = createNewDynamicObj(entryObj, originalBill, serialno,
                            currentOrgId, userId);
                    String billDetailId = entryObj.getString("billdetailid");
                    // billdetailid ties the relation to the bill item; afterCreateNewData uses it
                    // to show that item again in read-only mode.
                    if (StringUtils.isNotEmpty(billDetailId)) {
                        relateInvoice.set("billdetailid", billDetailId);
                    }
                    objs.add(relateInvoice);
                }
                setOriginalBillIssueTime(originalBill, entryEntityByBillNo);
            }
            ImcSaveServiceHelper.save(objs);
            callbackLogs.addAll(addFillinCallBackRecords(originalBill, objs, createCallbackBusinessFids, serialno));
            originalBill.set("validstate", "2");
            // Each bill is updated here, and updated again along with all the others in save after
            // the write-back.
            SaveServiceHelper.update(originalBill);
        }
        return callbackLogs;
    }

    /**
     * @param originalBill 原始单据
     * @param entryEntityByBillNo 发票明细
     * @description 将回填的发票中开票日期最晚的日期设置为原始单据的开票日期
     */
    private void setOriginalBillIssueTime(DynamicObject originalBill, List<DynamicObject> entryEntityByBillNo) {
        // Dates are sorted ascending, so the last element is the latest. Example: rows dated on
        // two different days set the bill to the later day. Rows without a date are ignored, and
        // if no row has a date the bill's issuetime is left as it was.
        Object[] objects = entryEntityByBillNo.stream()
                .filter(entry -> null != entry.getDate("issuetime"))
                .map(entry -> entry.getDate("issuetime"))
                .sorted()
                .toArray();
        if (0 != objects.length) {
            Object issueTime = objects[objects.length - 1];
            originalBill.set("issuetime", issueTime);
        }
    }

    /**
     * @param entryEntity       填充信息存储dyo集合
     * @param currentOrgId      组织
     * @param userId            用户
     * @param billDynamicObject 原始单据dyo数组
     * @param fillInBatchNo     回填批次
     * @return 需要保存的回调记录dyo集合
     * @description 将原始账单回填发票条目逐一进行填充
     */
    private List<DynamicObject> saveByInvoice(DynamicObjectCollection entryEntity, long currentOrgId,
                                              String userId, DynamicObject[] billDynamicObject, String fillInBatchNo) {
        // Every grid row becomes a relation on every selected bill. Example: two bills and three
        // rows give six records, all sharing the batch number.
        List<DynamicObject> objs = new ArrayList<>();
        // Shared across bills so callback logs for an invoice are built only for the first bill
        // that carries it.
        Set<String> createCallbackBusinessFids = new HashSet<>(entryEntity.size());
        List<DynamicObject> callbackLogs = new ArrayList<>(objs.size());
        for (DynamicObject originalBill : billDynamicObject) {
            objs.clear();
            for (DynamicObject entryObj : entryEntity) {
                DynamicObject relateInvoice = createNewDynamicObj(entryObj, originalBill, fillInBatchNo,
                        currentOrgId, userId);
                objs.add(relateInvoice);
            }
            ImcSaveServiceHelper.save(objs);
            callbackLogs.addAll(addFillinCallBackRecords(originalBill, objs, createCallbackBusinessFids, fillInBatchNo));
            originalBill.set("validstate", "2");
            // Unlike saveByGoods, the bills are not updated here; save stores them after the
            // write-back.
            setOriginalBillIssueTime(originalBill, entryEntity);
        }
        return callbackLogs;
    }

    /**
     * @param originalBill               原始单据
     * @param objs                       新增的回填数据行
     * @param createCallbackBusinessFids 发票id列表
     * @param fillInBatchNo              回填批次号
     * @return 新增回调日志的Dyo集合
     * @description 添加发票回填回调记录
     */
    private List<DynamicObject> addFillinCallBackRecords(DynamicObject originalBill,
                                                         List<DynamicObject> objs,
                                                         Set<String> createCallbackBusinessFids,
                                                         String fillInBatchNo) {
        List<DynamicObject> callbackLogs = new ArrayList<>(objs.size());
        String systemSource = originalBill.getString("systemsource");
        String billSource = originalBill.getString("billsource");
        List<String> urls = new ArrayList<>(4);
        // 非应收来源时，仅对配置了回调地址的业务系统的单据回调
        if (!BotpHelper.isFromAr(systemSource)) {
            if (systemSource == null
                    || CallbackHelperUtil.isSystemSourceFi(systemSource)
                    || !"2".equals(billSource)) {
                return callbackLogs;
            }
            DynamicObject businessSystem = CallbackHelperUtil.getBusinessSystemByCode(systemSource);
            if (businessSystem == null) {
                return callbackLogs;
            }
            urls.add(businessSystem.getString("callback_url"));
            urls.add(businessSystem.getString("callback_url_two"));
            urls.add(businessSystem.getString("callback_url_thr"));
            // Up to three URLs come from the business system. Blank ones are dropped, and one log
            // is built for each remaining URL and each invoice.
            urls.removeIf(StringUtils::isBlank);
            if (CollectionUtils.isEmpty(urls)) {
                return callbackLogs;
            }
        }

        for (DynamicObject obj : objs) {
            String invoiceId = obj.getString("invoiceid");
            // Skipped are relations without an invoice id (an invoice typed in without a lookup
            // match) and invoices that already got logs in this batch.
            if (StringUtils.isBlank(invoiceId) || createCallbackBusinessFids.contains(invoiceId)) {
                continue;
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(Long.parseLong(invoiceId), "sim_vatinvoice");
            // Red-issue invoices use the INVOICE_RED code and all others use INVOICE_OPEN. Each
            // log built below is then marked as a fill-in callback with business_type
            // INVOICE_FILL_IN.
            String businessCode = IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))
                    ? OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode()
                    : OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
            if (BotpHelper.isFromAr(systemSource)) {
                CallBackProcessVo vo = new CallBackProcessVo(invoice, systemSource, businessCode, "");
                vo.setCallbackno(fillInBatchNo);
                DynamicObject callbackLog = CallBackLogHelper.createCallBackObj(vo, invoice.getString("issuetype"), true);
                // createCallBackObj may return null, and then no log is added for that invoice.
                if (callbackLog != null) {
                    callbackLog.set("callbacktype", CallBackLogTypeEnum.fillin.getValue());
                    callbackLog.set("business_type", OpenApiCallbackInterfaceCodeEnum.INVOICE_FILL_IN.getCode());
                    callbackLogs.add(callbackLog);
                }
            } else {
                for (String url : urls) {
                    CallBackProcessVo vo = new CallBackProcessVo(invoice, systemSource, businessCode, url);
                    vo.setCallbackno(fillInBatchNo);
                    DynamicObject callbackLog = CallBackLogHelper.createCallBackObj(vo, invoice.getString("issuetype"), true);
                    if (callbackLog != null) {
                        callbackLog.set("callbacktype", CallBackLogTypeEnum.fillin.getValue());
                        callbackLog.set("business_type", OpenApiCallbackInterfaceCodeEnum.INVOICE_FILL_IN.getCode());
                        callbackLogs.add(callbackLog);
                    }
                }
            }
            // The invoice is marked as done once its logs are built, whether or not any were
            // created.
            createCallbackBusinessFids.add(invoiceId);
        }
        return callbackLogs;
    }

    /**
     * Builds one unsaved relation record from a grid row and a bill. invoiceid comes from the page
     * cache under code+number, put there by autoWriteAmount or the picker handlers, so an invoice
     * typed in without a match gets none. New records start as not written back and not cancelled.
     */
    private DynamicObject createNewDynamicObj(DynamicObject entryObj, DynamicObject originalBill, String serialno,
                                              long currentOrgId, String userId) {
        DynamicObject relateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_bill_add_invoice");
        relateInvoice.set("serialno", serialno);
        Object invoiceType = entryObj.get("invoicetype");
        relateInvoice.set("invoicetype", invoiceType);
        String invoiceNo = entryObj.getString("invoiceno");
        relateInvoice.set("invoiceno", invoiceNo);
        String invoiceCode = entryObj.getString("invoicecode");
        relateInvoice.set("invoicecode", invoiceCode);
        BigDecimal totalTax = entryObj.getBigDecimal("totaltax");
        relateInvoice.set("totaltax", totalTax);
        BigDecimal invoiceAmount = entryObj.getBigDecimal("invoiceamount");
        relateInvoice.set("invoiceamount", invoiceAmount);
        BigDecimal totalAmount = entryObj.getBigDecimal("totalamount");
        relateInvoice.set("totalamount", totalAmount);
        relateInvoice.set("org", currentOrgId);
        relateInvoice.set("originalbillid", originalBill.getPkValue());
        relateInvoice.set("billno", originalBill.getString("billno"));
        relateInvoice.set("creator", userId);
        relateInvoice.set("createtime", new Date());
        relateInvoice.set("invoiceid",
                this.getPageCache().get(invoiceCode.concat(invoiceNo)));
        relateInvoice.set("issuetime", entryObj.get("issuetime"));
        relateInvoice.set("writebacklable", BillRelateInvoicesConstant.WriteBackEnum.NO);
        relateInvoice.set("iscancel", BillRelateInvoicesConstant.IsCancelEnum.NO);
        return relateInvoice;
    }

    /**
     * Uses the org passed by the opener when it was cached, otherwise the request context's org.
     * This org filters the picker and is stamped on every relation record.
     */
    private long getOrgId() {
        return (StringUtils.isBlank(this.getPageCache().get(ORG_ID_KEY)) ? RequestContext.get().getOrgId()
                : DynamicObjectUtil.getDynamicObjectLongValue(this.getPageCache().get(ORG_ID_KEY)));
    }

    /**
     * Page cache key for the comma-joined bill ids from the opener; confirm, initBillGoods and
     * save read it back.
     */
    private static final String ORIGINAL_BILL_PRIMARY_KEY = "originalBillPrimaryKey";
    private final static String INVOICENO = "invoiceno";
    private final static String INVOICECODE = "invoicecode";
    private final static String INVOICECHOOSE = "invoicechoose";
    private final static Log LOGGER = LogFactory.getLog(OriginalBillAddRelateInvoicesPlugin.class);
    /**
     * Key shared by the opener's custom parameters and the page cache for the org id.
     */
    public static final String ORG_ID_KEY = "orgId";
}
