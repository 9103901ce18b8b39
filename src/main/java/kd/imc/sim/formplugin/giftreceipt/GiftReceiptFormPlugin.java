/*
 * Drives a receipt bill form whose goods entry grid "items" holds goods rows (rowtype "0") and
 * discount rows (rowtype "1"); a discount row is treated as belonging to the goods row directly
 * above it. A new bill can be filled from a bill-center record when the form is opened with a
 * "billcenterId" parameter, and seller fields are then filled from the bill's org. Binding fills
 * the device and drawer-account dropdowns. Operation hooks guard adding and deleting discount
 * rows, require mobile cloud settings and a saved bill before print preview, and check the bill
 * number on save. Field changes recompute amount, unit price, quantity and tax, and copy goods
 * fields down to a following discount row.
 */
package kd.imc.sim.formplugin.giftreceipt;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.SimGiftReceiptService;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 小票信息
 */
public class GiftReceiptFormPlugin extends AbstractFormPlugin implements SimFormPluginConstellationUntrans {

    /**
     * Written to only inside initGiftFromBillCenter, to record the grouped items and each row's
     * resolved tax code.
     */
    private static final Log LOGGER = LogFactory.getLog(GiftReceiptFormPlugin.class);

    /**
     * The bill-center fill must run before the seller block, because it sets "org", which is then
     * read back to choose the seller.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // 如果是由账单中心生成过来
        Long billcenterId = (Long) this.getView().getFormShowParameter().getCustomParam("billcenterId");
        if (billcenterId != null) {
            initGiftFromBillCenter(billcenterId);
        }
        DynamicObject bosOrg = (DynamicObject) model.getValue("org");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bosOrg);
        // A zero org id skips the seller fill and leaves the seller fields and "topremark" as they
        // were.
        if (orgId != 0L) {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            // The invoice address and bank come from the seller's default address-and-payee
            // record; the org name goes to "topremark".
            SaleAddrAndPayeeDTO defaultAddrAndPayee =
                    TaxUtils.getDefaultAddrAndPayee(saleInfo);
            model.setValue("salername", saleInfo.getSaleName());
            model.setValue("salertaxno", saleInfo.getSaleTaxNo());
            model.setValue("saleraddr", defaultAddrAndPayee.getInvoiceAddr());
            model.setValue("salerbank", defaultAddrAndPayee.getOpenUserBank());
            model.setValue("topremark", bosOrg.getString("name"));
        }

    }

    /**
     * 初始化小票单
     *
     * @param billcenterId 数据源：账单中心
     */
    private void initGiftFromBillCenter(Long billcenterId) {
        // 账单中心
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data", "",
            new QFilter[]{new QFilter("id", "=", billcenterId)});

        // The first load passes an empty field list and only proves the record exists; a missing
        // record throws, which aborts filling the new bill.
        if (bill == null) {
            throw new KDBizException(
                ResManager.loadKDString("未查询到账单中心数据，无法生成小票码。",
                    "GiftReceiptFormPlugin_9", "imc-sim-formplugin", new Object[0]));
        }

        IDataModel model = this.getModel();
        // The record is loaded again by primary key to read billno, org, remark and the item
        // entries used below.
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_isomerism_bill_data");
        model.setValue("billcenterbillno", bill.getString("billno"));
        model.setValue("billcenterid", bill.getPkValue());

        // The drawer lookup uses the org just copied from the bill and whatever "jqbh" device
        // number the new bill currently holds, so payee, reviewer and drawer follow that org.
        model.setValue("source", "billcenter");
        model.setValue("org", bill.get("org"));

        DrawerInfo drawerInfo =
                DrawerStrategyHelper.getDrawerInfoNonOriginalBill(null, null,
                        null, DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")),
                        getModel().getValue("jqbh"));
        this.getModel().setValue("payee", drawerInfo.getPayee());
        this.getModel().setValue("reviewer", drawerInfo.getReviewer());
        this.getModel().setValue("drawer", drawerInfo.getDrawer());

        String remark = bill.getString("remark");
        // 备注为空时使用账单单号
        if (StringUtils.isBlank(remark)) {
            remark = bill.getString("billno");
        }
        model.setValue("remark", remark);
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_isomerism_item_data");
        // The service groups the bill items into this map; each map value yields at most one entry
        // row. Because it is a HashMap, the row order follows map iteration rather than the bill's
        // item order.
        Map<String, DynamicObject> groupItemMap = new HashMap<>(items.size());
        String systemCode = bill.getString("system_code");
        DynamicObject orgObject = bill.getDynamicObject("org");
        SimGiftReceiptService simGiftReceiptService = new SimGiftReceiptService();
        simGiftReceiptService.dealGroupGoodsItemMethod(systemCode, orgObject, groupItemMap, items);
        LOGGER.info("initGiftFromBillCenter, groupItemMap:{}", groupItemMap);
        // Clears any existing rows so the grid holds only rows built from this bill.
        model.deleteEntryData("items");
        for (Map.Entry<String, DynamicObject> entryObject : groupItemMap.entrySet()) {
            DynamicObject item = entryObject.getValue();
            // 仅可开票且未推送的行才转开票
            if (!"1".equals(item.getString("invoicable_switch")) || !"-1".equals(item.getString("rowpushstatus"))) {
                continue;
            }
            // A row with nothing left to push, that is an unpushed amount of zero or less, is
            // skipped, so no empty goods row is created.
            BigDecimal unPushAmount = item.getBigDecimal("unpushamount");
            if (unPushAmount.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // The returned index is used for every value set on this row.
            int i = model.createNewEntryRow("items");

            // Looks up the goods record in the org's goods range by the item's product code. If
            // none is found, goodsid is set to null and the tax code falls back to the item's own
            // "tax_code".
            DynamicObject goodsInfo = BusinessDataServiceHelper.loadSingleFromCache("bdm_goods_info",
                String.join(",", "id", "name", "unit", "specifications", "taxcode", "privilegeflag", "privilegetype", "filter_tag"),
                ImcBaseDataHelper.getGoodsInfoFilter(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("org")))
                    .and("number", "=", item.get("product_code")).toArray());
            // 填充商品信息
            model.setValue("goodsid", goodsInfo, i);
            String taxCodeNo;
            if (goodsInfo != null && goodsInfo.getDynamicObject("taxcode") != null) {
                taxCodeNo = goodsInfo.getDynamicObject("taxcode").getString("number");
                // A goods tax-class number is right-padded to 19 characters before it is stored as
                // the goods code.
                taxCodeNo = fillInTaxCode(taxCodeNo);

            } else {
                taxCodeNo = item.getString("tax_code");
            }
            LOGGER.info("initGiftFromBillCenter, taxCodeNo:{}", taxCodeNo);
            model.setValue("goodscode", taxCodeNo, i);

            model.setValue("goodsname", item.get("product_name"), i);
            String rowType = item.getString("line_property");
            // Maps the source line property to a row type: "2" and any unknown value become "0"
            // (goods); "1" stays "1" (discount).
            String lineProperty = dealConvertLineProperty(rowType);
            model.setValue("rowtype", lineProperty, i);
            // 规格
            model.setValue("specification", item.getString("specification"), i);
            model.setValue("unit", item.get("product_unit"), i);
            model.setValue("num", item.get("unpushnum"), i);
            model.setValue("taxunitprice", item.get("product_price"), i);
            model.setValue("taxamount", unPushAmount, i);
            // Trailing zeros are stripped before conversion, so a rate of 0.130 is passed as
            // "0.13".
            model.setValue("taxrate", TaxRateUtil
                    .convertTaxRate(item.getBigDecimal("tax_rate").stripTrailingZeros().toPlainString()), i);
            model.setValue("tax", item.get("unpushtax"), i);
        }
    }

    /**
     * Right-pads the code with '0' up to 19 characters; a code of 19 or more characters is
     * returned unchanged. For example, a 7-character code gets 12 zeros appended.
     */
    private String fillInTaxCode(String mergeCode) {
        int length = mergeCode.length();
        if (length >= 19) {
            return mergeCode;
        }
        StringBuilder mergeCodeSb = new StringBuilder(mergeCode);
        for (int i = 0; i < 19 - length; i++) {
            mergeCodeSb.append('0');
        }
        return mergeCodeSb.toString();
    }

    /**
     * Any value other than "1", including null, maps to the goods row type "0".
     */
    private String dealConvertLineProperty(String rowType) {
        if ("2".equals(rowType)) {
            return "0";
        }
        if ("1".equals(rowType)) {
            return "1";
        }
        return "0";
    }

    /**
     * A copied bill keeps its valid-days count, so the expiry date is recomputed from "createtime"
     * plus that many days. For example, 7 days gives createtime + 7. Zero days clears the expiry
     * date.
     */
    @Override
    public void afterCopyData(EventObject e) {
        IDataModel model = this.getModel();
        // 复制带出本单据的有效天数
        int date = (Integer) model.getValue("validdate");
        if (date != 0) {
            // 设置到期日期
            Date createtime = (Date) model.getValue("createtime");
            model.setValue("expiringdate", DateUtils.addDay(createtime, date));
        } else {
            model.setValue("expiringdate", null);
        }
    }

    /**
     * Values set here are program defaults, so the dirty flag is reset at the end; otherwise
     * opening the bill alone would mark it as changed.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("org"));
        // Fills the "jqbh" device choices for the bill's org.
        EquipmentUtil.bindDevNoByOrg(this, "jqbh", orgId, null);

        // 设置开票人账号下拉框
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo((String) model.getValue("salertaxno"));
        // The pair's key is the default account, and its value is the option map shown in the
        // "account" dropdown.
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
        ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
        // 开票人账号为空且有默认账号时带出默认账号
        String account = (String) model.getValue("account");
        // A user-chosen account is kept; the default is applied only when the field is blank and a
        // default exists.
        if (StringUtils.isBlank(account) && StringUtils.isNotBlank(accountList.getKey())) {
            model.setValue("account", accountList.getKey());
        }

        // 重新置脏标识
        this.getModel().setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Dispatches on the operate key; setting cancel on args stops the operation.
        FormOperate oprate = (FormOperate) args.getSource();
        if ("newdiscount".equals(oprate.getOperateKey())) {
            DynamicObjectCollection items = this.getModel().getEntryEntity("items");
            // A discount needs a goods row to attach to. The new row itself is typed and filled in
            // afterDoOperation.
            if (items.size() == 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("没有商品行，请先添加商品行再添加折扣行",
                        "GiftReceiptFormPlugin_0", "imc-sim-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 末行为折扣行时不允许再添加折扣行
            DynamicObject item = items.get(items.size() - 1);
            if ("1".equals(item.getString("rowtype"))) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("最后一行为折扣行，不能进行添加折扣行",
                        "GiftReceiptFormPlugin_1", "imc-sim-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("deleteentry".equals(oprate.getOperateKey())) {
            EntryGrid entry = this.getControl("items");
            // Only the first selected row is considered. If a discount row follows it, that row is
            // deleted here first, before the platform deletes the selected row, so the discount is
            // not left attached to a different goods row.
            int selectRow = entry.getSelectRows()[0];
            if (isNextDiscountRow(selectRow)) {
                this.getModel().deleteEntryRow("items", selectRow + 1);
            }
        } else if ("printpreview".equals(oprate.getOperateKey())) {
            // Preview requires both the mobile cloud URL and the account id in the
            // "bdm_ismc_config_move" settings; either one blank cancels the preview.
            Map<String, String> moveConfig = ImcConfigUtil.getValue("bdm_ismc_config_move");
            // 移动云地址
            if (StringUtils.isBlank(moveConfig.get("bdm_ismc_config_move_cloud_url"))
                    || StringUtils.isBlank(moveConfig.get("bdm_ismc_config_move_cloud_accountid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("未配置移动云信息，无法预览打印。",
                        "GiftReceiptFormPlugin_8", "imc-sim-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 如果还没保存,先保存一下
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // A primary key of 0 means the bill has never been saved, so a save runs first, and a
            // failed save cancels the preview.
            if (Objects.equal(pkValue, 0L)) {
                OperationResult operationResult = this.getView().invokeOperation("save", OperateOption.create());
                if (!operationResult.isSuccess()) {
                    args.setCancel(true);
                }
            }
        } else if ("save".equals(oprate.getOperateKey())) {
            // 校验小票流水号：不超过1024个字符，不包含中文和全角字符
            String billNo = (String) this.getModel().getValue("billno");
            if (StringUtils.isNotBlank(billNo) && billNo.length() > 1024) {
                throw new KDBizException(
                    ResManager.loadKDString("小票流水号不能超过1024个字符",
                        "GiftReceiptFormPlugin_10", "imc-sim-formplugin", new Object[0]));
            } else {
                boolean flag = StringUtils.isNotBlank(billNo)
                        && (containsChineseSymbol(billNo) || containsChineseSpecialSymbol(billNo));
                if (flag) {
                    throw new KDBizException(
                        ResManager.loadKDString("小票流水号存在非法的中文或特殊字符，可参考规则:只支持数字，大小写英文以及部分特殊字符：!#$&'()*+,/:;=?@-._~%`",
                            "GiftReceiptFormPlugin_11", "imc-sim-formplugin", new Object[0]));

                }
            }


        }
    }

    /**
     * 判断字符串是否包含中文字符
     */
    public static boolean containsChineseSymbol(String str) {
        // Scans characters one by one and returns on the first one in U+4E00 to U+9FA5, part of
        // the CJK Unified Ideographs block. An empty string returns false.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '\u4E00' && c <= '\u9FA5') {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断小票流水号是否存在unicode中的中文全角字符，或者是部分特殊字符
     */
    public static boolean containsChineseSpecialSymbol(String input) {
        // Alternation of Unicode ranges covering general punctuation and symbols from U+2000, CJK
        // radicals, CJK symbols and punctuation, Bopomofo, enclosed and compatibility CJK, CJK
        // ideographs including Extension A, CJK compatibility ideographs, vertical forms and
        // halfwidth/fullwidth forms.
        String regex =
            "[\u2000-\u2bff]|[\u2e00-\u2e7f]|[\u3000-\u303f]|[\u3100-\u312f]|[\u3200-\u32ff]|[\u3300-\u33ff]|[\u3400-\u4dbf]|[\u4dc0-\u4dff]|[\u4e00-\u9fff]|[\uf900-\ufaff]|[\ufe30-\ufe4f]|[\uff00-\uffef]";
        // String.matches must match the whole input, so the pattern is wrapped in ".*(...).*" to
        // turn it into a "contains any" test.
        return input.matches(".*(" + regex + ").*");
    }


    /**
     * Runs after "newdiscount" has added a row; the grid's first selected row is taken to be that
     * new row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 点新增折扣行的时候 后台设置新增的单据体行类别为折扣，并且字段初始化
        if ("newdiscount".equals(afterDoOperationEventArgs.getOperateKey())) {
            EntryGrid entry = this.getControl("items");
            int selectRow = entry.getSelectRows()[0];
            IDataModel model = this.getModel();
            // rowtype is set before the init block so the row counts as a discount row from this
            // point on.
            model.setValue("rowtype", "1", selectRow);
            int preSelect = selectRow - 1;
            // 当前选中行即新增的折扣行，从上一行带出商品信息
            if (selectRow >= 0) {
                // Copying name, goods, code and rate from the goods row above inside
                // beginInit/endInit keeps these writes from running the change handling in
                // propertyChanged; the updateView calls then refresh the grid cells.
                model.beginInit();
                model.setValue("goodsname", model.getValue("goodsname", preSelect), selectRow);
                model.setValue("goodsid", model.getValue("goodsid", preSelect), selectRow);
                model.setValue("goodscode", model.getValue("goodscode", preSelect), selectRow);
                model.setValue("taxrate", model.getValue("taxrate", preSelect), selectRow);
                model.endInit();
                this.getView().updateView("goodsname", selectRow);
                this.getView().updateView("goodscode", selectRow);
                this.getView().updateView("taxrate", selectRow);
                this.getView().updateView("goodsid", selectRow);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is handled, so each call deals with one row.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        switch (e.getProperty().getName()) {
            case "goodsname":
                // Keeps a following discount row's name equal to its goods row.
                updateNextDiscountRow(propertyName, changeData.getRowIndex());
                break;
            case "goodsid":
                // Clearing the goods (a null new value) leaves the row's other fields as they are.
                DynamicObject goodsInfo = (DynamicObject) changeData.getNewValue();
                if (goodsInfo != null) {
                    String goodsName;
                    DynamicObject taxCode = goodsInfo.getDynamicObject("taxcode");
                    if (taxCode != null) {
                        taxCode = BusinessDataServiceHelper.loadSingle(taxCode.getPkValue(), "er_taxclasscode");
                        // With a tax class, the name becomes "*simplename*name", e.g. simple name
                        // "X" and goods "Y" give "*X*Y", and the goods code becomes the class's
                        // merge code.
                        goodsName = String.format("*%s*%s", taxCode.getString("simplename"), goodsInfo.getString("name"));
                        model.setValue("goodscode", taxCode.getString("mergecode"), changeData.getRowIndex());
                    } else {
                        goodsName = goodsInfo.getString("name");
                    }
                    model.setValue("goodsname", goodsName, changeData.getRowIndex());
                    model.setValue("unit", goodsInfo.getString("unit"), changeData.getRowIndex());
                    model.setValue("specification", goodsInfo.getString("specifications"), changeData.getRowIndex());
                    model.setValue("taxrate", goodsInfo.getString("taxrate"), changeData.getRowIndex());
                    BigDecimal taxUntiPrice = (BigDecimal) model.getValue("taxunitprice", changeData.getRowIndex());
                    // A price already entered is kept. Only an empty or zero price is filled, from
                    // "price" when the goods is tax-inclusive ("1") and otherwise from "prices".
                    if (MathUtils.isNullOrZero(taxUntiPrice)) {
                        String isTaxInclusive = goodsInfo.getString("isinclusive");
                        model.setValue("taxunitprice", goodsInfo.get("1".equals(isTaxInclusive) ? "price" : "prices"), changeData.getRowIndex());
                    }
                    updateNextDiscountRow(propertyName, changeData.getRowIndex());
                }
                break;
            case "taxunitprice":
            case "num":
                int rowIndex = changeData.getRowIndex();
                BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
                // An empty or zero value is ignored; a negative one shows a tip and restores the
                // old value.
                if (MathUtils.isNullOrZero(newValue)) {
                    return;
                }
                if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("商品行单价数量不能小于0",
                            "GiftReceiptFormPlugin_2", "imc-sim-formplugin", new Object[0]));
                    model.setValue(propertyName, e.getChangeSet()[0].getOldValue(), rowIndex);
                    return;
                }
                // The fully electronic flag is also true for the electronic-paper case, and it is
                // passed to PriceHelper to choose how the unit price is derived.
                boolean isElePaper = AllEleAuthHelper.elePaperSetValue(getModel().getValue("salertaxno"),
                        getModel().getValue("invoicetype"));
                boolean isAllEle = InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype"))
                        || isElePaper;
                // The entered value is normalised through UnitPriceHelper with a label for
                // quantity or unit price before any derived value is computed.
                model.setValue(propertyName,
                    UnitPriceHelper.getNumValue(newValue, "num".equals(propertyName) ? "数量" : "单价"), rowIndex);
                BigDecimal taxunitprice = (BigDecimal) model.getValue("taxunitprice", rowIndex);
                BigDecimal num = (BigDecimal) model.getValue("num", rowIndex);
                // With both price and quantity present, the amount is their product rounded
                // half-up to 2 decimals, e.g. 3.333 × 3 = 9.999 → 10.00. With only one present,
                // the missing one is derived from the current amount.
                if (!MathUtils.isNullOrZero(taxunitprice) && !MathUtils.isNullOrZero(num)) {
                    model.setValue("taxamount", taxunitprice.multiply(num)
                        .setScale(2, BigDecimal.ROUND_HALF_UP), rowIndex);
                } else if (MathUtils.isNullOrZero(taxunitprice) && !(MathUtils.isNullOrZero(num))) {
                    BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
                    model.setValue("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle), rowIndex);
                } else if (!MathUtils.isNullOrZero(taxunitprice) && MathUtils.isNullOrZero(num)) {
                    BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex);
                    model.setValue("num", UnitPriceHelper.calcNum(taxAmount, taxunitprice), rowIndex);
                }
                break;
            case "taxrate":
                // A rate change recomputes unit price and tax from the current amount, then copies
                // the rate to a following discount row.
                calcTax(changeData.getRowIndex());
                updateNextDiscountRow(propertyName, changeData.getRowIndex());
                break;
            case "taxamount":
                if ("taxamount".equals(propertyName)) {
                    BigDecimal taxAmount = (BigDecimal) e.getChangeSet()[0].getNewValue();
                    // A zero or empty amount is ignored, leaving price and tax untouched.
                    if (MathUtils.isNullOrZero(taxAmount)) {
                        return;
                    }
                    // A goods row may not go negative. A discount row may not be positive, and its
                    // size may not exceed the row above. For example, with a goods amount of
                    // 100.00, −120.00 is reverted and −30.00 is accepted. Each rejection restores
                    // the old value.
                    if (taxAmount.compareTo(BigDecimal.ZERO) < 0 && "0".equals(model.getValue("rowtype", changeData.getRowIndex()))) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("商品行金额不能小于0",
                                "GiftReceiptFormPlugin_5", "imc-sim-formplugin", new Object[0]));
                        model.setValue(propertyName, e.getChangeSet()[0].getOldValue(), changeData.getRowIndex());
                        return;
                    }
                    if ("1".equals(model.getValue("rowtype", changeData.getRowIndex()))) {
                        if (taxAmount.compareTo(BigDecimal.ZERO) > 0) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("折扣行金额不能小于0",
                                    "GiftReceiptFormPlugin_6", "imc-sim-formplugin", new Object[0]));
                            model.setValue(propertyName, e.getChangeSet()[0].getOldValue(), changeData.getRowIndex());
                            return;
                        }
                        BigDecimal preAmount = (BigDecimal) model.getValue("taxamount", changeData.getRowIndex() - 1);
                        if (preAmount.compareTo(taxAmount.abs()) < 0) {
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("折扣行金额不能大于商品行",
                                    "GiftReceiptFormPlugin_7", "imc-sim-formplugin", new Object[0]));
                            model.setValue(propertyName, e.getChangeSet()[0].getOldValue(), changeData.getRowIndex());
                            return;
                        }
                    }
                }

                calcTax(changeData.getRowIndex());
                break;
            default:
                break;
        }
    }

    /**
     * 计算税额和单价
     *
     * @param rowIndex 当前行
     */
    private void calcTax(int rowIndex) {
        // Derives the unit price from amount and quantity, then the tax from amount and rate. It
        // does nothing when the amount is empty or zero.
        IDataModel model = this.getModel();
        // 金额改变时候计算单价
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        if (MathUtils.isNullOrZero(taxAmount)) {
            return;
        }
        BigDecimal num = (BigDecimal) model.getValue("num", rowIndex);
        // beginInit keeps this unit-price write from running the price/quantity change handling,
        // which would recompute the amount from price times quantity; updateView then shows the
        // value.
        model.beginInit();
        boolean isElePaper = AllEleAuthHelper.elePaperSetValue(getModel().getValue("salertaxno"),
                getModel().getValue("invoicetype"));
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype"))
                || isElePaper;
        model.setValue("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle), rowIndex);
        model.endInit();
        this.getView().updateView("taxunitprice", rowIndex);

        // 计算税额
        String taxRate = (String) model.getValue("taxrate", rowIndex);
        // With no rate set, the price is still updated but the tax keeps its previous value.
        if (StringUtils.isBlank(taxRate)) {
            return;
        }
        model.setValue("tax", TaxCalcUtil.calTax(taxAmount, BigDecimal.ZERO, taxRate, true), rowIndex);
    }

    /**
     * 若下一行为折扣行，则将当前行的属性值同步到下一行
     */
    private void updateNextDiscountRow(String name, int rowIndex) {
        // Copies the named field's value from this row to the row below, only when that row is a
        // discount row.
        if (isNextDiscountRow(rowIndex)) {
            IDataModel model = this.getModel();
            model.setValue(name, model.getValue(name, rowIndex), rowIndex + 1);
        }
    }

    /**
     * 判断下一行是否为折扣行
     *
     * @param rowIndex 当前行
     * @return true 是, false 否
     */
    private boolean isNextDiscountRow(int rowIndex) {
        DynamicObjectCollection items = this.getModel().getEntryEntity("items");
        // 判断是否最后一行
        if (rowIndex == items.getRowCount() - 1) {
            return false;
        }
        DynamicObject nextRow = items.get(rowIndex + 1);
        return "1".equals(nextRow.getString("rowtype"));
    }

}
