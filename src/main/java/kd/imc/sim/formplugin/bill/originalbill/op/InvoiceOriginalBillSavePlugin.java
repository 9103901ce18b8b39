/*
 * Checks and normalizes original bills when they are saved, and rejects an invalid bill by
 * throwing KDBizException. In the validator-registration hook each bill is tidied up: it gets a
 * bill number if needed, its item count is recorded, detail collections that don't fit its
 * taxation style or special business type are emptied, and real-estate rows are checked. The
 * pre-transaction hook then rejects bills that are not in an editable status. For complete bills
 * under forced goods matching, it also runs a chain of checks on totals, lengths, buyer fields,
 * currency, discount rates and issuing rules before writing back the tax organization. The public
 * static checks can be called on their own and only read the bill, except checkTotalAmount, which
 * also strips spaces from the buyer phone.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * 原始单据保存校验
 */
public class InvoiceOriginalBillSavePlugin extends AbstractOriginalBillSavePlugin implements SimFormPluginConstellationUntrans {

    /**
     * Shared logger for the pass and fail trace of the issuing check and for the header-total
     * mismatch in checkTotalAmount.
     */
    private static final Log LOG = LogFactory.getLog(InvoiceOriginalBillSavePlugin.class);

    /**
     * Runs before validators exist, so it changes the data entities in place, and those changes
     * are what later validators and the transaction see. A null entity array is skipped. Each bill
     * is handled on its own, in order. The only exception raised here comes from the real-estate
     * row-count and co-buyer checks.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                if(StringUtils.isBlank(obj.getString("billno")) && OriginalBillConstant.isSpecialSourcType(obj.getString("billsourcetype"))){
                    // A bill number is generated only when it is blank and the source type counts
                    // as special. Bills of other source types keep a blank number at this stage.
                    obj.set("billno", "INV_" + UUID.getBatchNumber());//生成单据号
                }
                // 记录明细行数
                obj.set("itemcount", obj.getDynamicObjectCollection("sim_original_bill_item").size());
                // 非差额扣除征税方式，清理扣除明细
                if(!TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxationstyle"))) {
                    // Deduction rows survive only for the all-electronic deduction taxation style.
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("deductions");
                    items.clear();
                }
                // Even under the deduction style, deductions are dropped when the invoice amount
                // is negative or billproperties is "-1". So a bill with invoiceamount -100 loses
                // its deduction rows here even though the style matches.
                if(TaxedTypeEnum.all_e_deduction.getValue().equals(obj.getString("taxationstyle")) &&
                        ((obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO)) < 0 || "-1".equals(obj.getString("billproperties")))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("deductions");
                    items.clear();
                }
                //非货运专票业务,清理货运服务费用明细
                if (!"E04".equals(obj.getString("specialtype"))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("freights");
                    items.clear();
                }
                //非旅客运输专票业务,清理旅客运输明细
                if (!"E09".equals(obj.getString("specialtype"))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("travelers");
                    items.clear();
                }

                // 不动产销售
                if ("E05".equals(obj.getString("specialtype"))) {
                    // The real-estate row check applies only when billproperties is "1". Other
                    // values of billproperties under E05 keep their estate and co-buyer rows
                    // unchecked.
                    if ("1".equals(obj.getString("billproperties"))) {
                        //行数、不动产明细的行数必须相等（按非折扣行去除）
                        int size = 0;
                        // Rows with rowtype 1 are discount rows and are not counted. For example,
                        // 3 goods rows of which 1 is a discount need exactly 2 estate-sale rows,
                        // or the save fails.
                        for (DynamicObject dynamicObject : obj.getDynamicObjectCollection("sim_original_bill_item")) {
                            if (dynamicObject.getInt("rowtype") != 1)
                                size++;
                        }
                        if (obj.getDynamicObjectCollection("estatesales").size() != size)
                            throw new KDBizException(ResManager.loadKDString("不动产销售税种：商品明细行数不等于不动产销售明细行数", "InvoiceOriginalBillSavePlugin_67", "imc-sim-formplugin"));
                        // 勾选共同购买方时校验明细
                        if (obj.getBoolean("cobuyerflag")) {
                            // checkCoBuyer returns an empty string when all co-buyer rows pass, so
                            // only a non-blank result aborts the save.
                            String msg = checkCoBuyer((DynamicObjectCollection) obj.get("cobuyers"));
                            if (StringUtils.isNotBlank(msg)) {
                                throw new KDBizException(msg);
                            }
                        }
                    }
                } else {
                    // The field-existence check guards bill layouts that may lack these
                    // collections, so getDynamicObjectCollection is not asked for an absent
                    // property.
                    if (DynamicObjectUtil.checkDynamicObjectHasField(obj, "estatesales")) {
                        clearCollection(obj.getDynamicObjectCollection("estatesales"));
                    }
                    if (DynamicObjectUtil.checkDynamicObjectHasField(obj, "cobuyers")) {
                        clearCollection(obj.getDynamicObjectCollection("cobuyers"));
                    }
                }

                //非E07特殊业务,清理车船明细
                if (!"E07".equals(obj.getString("specialtype"))) {
                    // Vehicle and vessel rows are kept only for specialtype E07. Every other type
                    // loses them before the save.
                    DynamicObjectCollection itemObjectCollection = obj.getDynamicObjectCollection("vehichevesselships");
                    itemObjectCollection.clear();
                }
            }
        }
    }

    /**
     * Checks each bill in order and stops at the first failure with a KDBizException.
     * billStatusMap starts as null and is passed to and reassigned by the close-status check for
     * each bill from AR, so it can carry state from one bill to the next. The precision check runs
     * for any BOTP-sourced bill. Most other checks run only when the bill is not flagged
     * incomplete and forced goods matching is on.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        HashMap<Object, String> billStatusMap = null;
        if (arr != null && arr.length > 0) {
            for (DynamicObject originBillDynamicObject : arr) {
                // The editable-status rule is skipped when the config value
                // checkBillStateWhileSave is "1". With any other or missing value, a bill whose
                // status is not an edit status is refused.
                if (!"1".equals(ImcConfigUtil.getValue("checkBillStateWhileSave", "checkBillStateWhileSave")) && !BillStatusEnum.isEditStatus(originBillDynamicObject.getString("billstatus"))) {
                    throw new KDBizException(ResManager.loadKDString("单据:%s, 只有暂存或无需审批的单据才能保存。", "InvoiceOriginalBillSavePlugin_65", "imc-sim-formplugin", originBillDynamicObject.getString("billno")));
                }

                String systemSource = originBillDynamicObject.getString("systemsource");
                // Precision is checked for BOTP-pushed bills before and independently of the
                // completeness branch, so such a bill can fail here even when it is marked
                // incomplete.
                if (BotpHelper.isFromBotp(originBillDynamicObject.getString("billsource"))) {
                    checkAmountPrision(originBillDynamicObject);
                }

                //如果未选择“单据已完整”且配置为强校验则判断是否需要校验数据
                if (!BotpHelper.isBillNotComplete(originBillDynamicObject.getString("billcomplete")) &&
                        BotpHelper.isForceGoodsMatch()) {
                    //给收款关联字段赋值
                    BotpHelper.dealPushArFields(new DynamicObject[]{originBillDynamicObject});

                    // The close-status check applies only to bills whose system source is AR. It
                    // receives the whole batch array plus the current bill.
                    if (BotpHelper.isFromAr(systemSource)) {
                        //校验关闭状态
                        billStatusMap = BotpHelper.checkCloseStatusClosed(arr, billStatusMap, originBillDynamicObject);
                    }
                    // 提交的时候再校验
                    if (!BotpHelper.onlySubmitCheck(originBillDynamicObject)) {
                        //校验明细金额与单据总金额是否一致
                        checkTotalAmount(originBillDynamicObject);
                    }
                    // 字符长度
                    checkLength(originBillDynamicObject);
                    // 业务字段校验
                    simpleCheckInvoiceInfoDO(originBillDynamicObject, false);
                    dealCheckTraveleServiceMethod(originBillDynamicObject);// 旅客运输服务处理
                    BillValidaterHelper.dealCheckVessalVehicheMethod(originBillDynamicObject);// 机动车/船舶处理
                    // 币种校验
                    checkFromAmount(originBillDynamicObject);
                    // 折扣行税率校验
                    checkSameTaxRate(originBillDynamicObject);

                    // 单据开票校验
                    ApiResult apiResult = BillValidaterHelper.validBillInvoice(originBillDynamicObject, true, new BillCheckProcessDto(Boolean.FALSE));

                    // This branch only logs. The decision to abort is made by the next condition,
                    // which accepts either the OK code or "success" in any letter case.
                    if ("success".equalsIgnoreCase(apiResult.getErrorCode())) {//code为success也视为校验成功
                        LOG.info("InvoiceOriginalBillSavePlugin setCancel,code:" + apiResult.getErrorCode());
                    }
                    // Any other code aborts the save and uses the result's message as the error
                    // text shown to the user.
                    if (((!apiResult.getErrorCode().equals(ApiErrCodeEnum.OK.getCode()))) && (!"success".equalsIgnoreCase(apiResult.getErrorCode()))) {
                        LOG.info("InvoiceOriginalBillSavePlugin setCancel,code:" + apiResult.getErrorCode());
                        throw new KDBizException(apiResult.getMessage());
                    }
                    LOG.info("updateTaxOrg");
                    // 回写税务组织
                    IssueInvoiceService.updateTaxOrg(originBillDynamicObject);


                    // Bills from a BOTP system source other than XMY are marked editable ("1")
                    // after passing the checks. Bills from XMY or from non-BOTP sources keep their
                    // existing flag.
                    if (!BotpHelper.isFromXMY(systemSource) && BotpHelper.isBotpSystemSource(systemSource)) {
                        originBillDynamicObject.set("editable", "1");
                    }
                    // 减按税率征税，减按征税类型不能为空
                    if("3".equals(originBillDynamicObject.getString("taxationstyle")) && StringUtils.isEmpty(originBillDynamicObject.getString("reductiontaxtype"))){
                        // This rule runs after updateTaxOrg. A failure here still aborts the save,
                        // but only after the tax organization has been written onto the in-memory
                        // bill.
                        throw new KDBizException(ResManager.loadKDString("征税方式为减按征税时，减按征税类型不能为空", "InvoiceOriginalBillSavePlugin_72", "imc-sim-formplugin"));
                    }

                    // The period-date handling runs last, only for bills that passed every check
                    // above.
                    BillValidaterHelper.dealSetPeriodDateMethod(originBillDynamicObject);
                }
            }
        }
    }

    /**
     * 旅客运输服务校验
     */
    private void dealCheckTraveleServiceMethod(DynamicObject originBillDynamicObject) {
        // Rejects passenger-transport rows on tax-control invoice types, then lets the form
        // control check the E09 rows against the goods items and the transport types.
        String billNo = originBillDynamicObject.getString("billno");
        String invoiceType = originBillDynamicObject.getString("invoicetype");
        String specialType = originBillDynamicObject.getString("specialtype");
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        DynamicObjectCollection dynamicObjectCollection = originBillDynamicObject.getDynamicObjectCollection("travelers");
        // The tax-control refusal needs all three conditions: a tax-control invoice type,
        // specialtype E09 and at least one traveler row. An E09 bill with no traveler rows passes
        // this check.
        if(flag && "E09".equals(specialType) && dynamicObjectCollection!=null && dynamicObjectCollection.size()>0){
            String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持旅客运输服务", "InvoiceOriginalBillSavePlugin_66", "imc-sim-formplugin");
            throw new KDBizException(errorMsg);
        }

        // Any exception from the two form-control checks is rethrown as KDBizException carrying
        // only the original message. The tax-control refusal above lies outside this try and is
        // thrown directly.
        try {
            if ("E09".equals(specialType)) {
                DynamicObjectCollection itemObjectCollection = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
                InvoiceOriginalFormControl.dealCheckTravelerItemMethod(billNo,itemObjectCollection,dynamicObjectCollection);
                InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 校验金额精度
     */
    private void checkAmountPrision(DynamicObject bill) {
        // Checks every item's amount, tax and tax-inclusive amount, then the three header totals,
        // and allows at most two decimal places. Item rows are reported 1-based. Header fields
        // pass 0 so checkPrision picks the header wording of the message.
        String billNo = bill.getString("billno");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject row = (DynamicObject) items.get(i);
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal tax = row.getBigDecimal("tax");
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            checkPrision(billNo, ResManager.loadKDString("金额", "InvoiceOriginalBillSavePlugin_73", "imc-sim-formplugin"), amount, i + 1);
            checkPrision(billNo, ResManager.loadKDString("税额", "InvoiceOriginalBillSavePlugin_74", "imc-sim-formplugin"), tax, i + 1);
            checkPrision(billNo, ResManager.loadKDString("含税金额", "InvoiceOriginalBillSavePlugin_75", "imc-sim-formplugin"), taxAmount, i + 1);
        }
        checkPrision(billNo, ResManager.loadKDString("价税合计", "InvoiceOriginalBillSavePlugin_76", "imc-sim-formplugin"), bill.getBigDecimal("totalamount"), 0);
        checkPrision(billNo, ResManager.loadKDString("合计金额", "InvoiceOriginalBillSavePlugin_77", "imc-sim-formplugin"), bill.getBigDecimal("invoiceamount"), 0);
        checkPrision(billNo, ResManager.loadKDString("合计税额", "InvoiceOriginalBillSavePlugin_78", "imc-sim-formplugin"), bill.getBigDecimal("totaltax"), 0);

    }

    /**
     * Trailing zeros are stripped before counting decimals, so 12.3400 becomes "12.34" and passes,
     * while 12.345 has three decimals and fails. toPlainString avoids exponent notation, so 100
     * stays "100" rather than "1E+2". rowSeq 0 selects the header message and any other value
     * selects the row message.
     */
    private void checkPrision(String billNo, String keyName, BigDecimal amount, int rowSeq) {
        String amountStr = amount.stripTrailingZeros().toPlainString();
        if (amountStr.contains(".")) {
            String[] array = amountStr.split("\\.");
            if (array.length > 1 && array[1].length() > 2) {
                if (rowSeq == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s的%2$s超过2位小数，请处理为2位小数后保存", "InvoiceOriginalBillSavePlugin_42", "imc-sim-formplugin")
                            , billNo, keyName));
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s第%2$s行明细的%3$s超过2位小数，请处理为2位小数后保存", "InvoiceOriginalBillSavePlugin_43", "imc-sim-formplugin")
                            , billNo, rowSeq, keyName));
                }
            }
        }
    }


    /**
     * 校验折扣行与其上一行税率一致
     */
    public static void checkSameTaxRate(DynamicObject bill) {
        // 正常行模式校验
        if (!InvoiceUtils.normalRowCheck()) {
            return;
        }
        // A row with rowtype "1" is a discount row and must carry exactly the same tax-rate string
        // as the row directly above it. The check is skipped entirely unless normal-row checking
        // is enabled.
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject currentRow = (DynamicObject) items.get(i);
            // 当前是折扣行，取上一行
            if ("1".equals(currentRow.getString("rowtype"))) {
                // A discount row at index 0 has no row above it to discount, so it is rejected
                // outright.
                if (i == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%s中第1行不能为折扣行",
                            "InvoiceOriginalBillPlugin_89", "imc-sim-formplugin"), bill.getString("billno")));
                }
                DynamicObject lastRow = (DynamicObject) items.get(i - 1);
                String taxRate = currentRow.getString("taxrate");
                String lastTaxRate = lastRow.getString("taxrate");
                // The rates are compared as strings with Objects.equals, so two nulls match, but
                // "0.13" and "0.130" do not.
                if (!Objects.equals(taxRate, lastTaxRate)) {
                    // i is the discount row's zero-based index, which equals the 1-based number of
                    // the row above it. For example, a discount at index 2 reports row 2, the
                    // discounted row.
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s中第%2$s行和其折扣行税率不一致", "InvoiceOriginalBillSavePlugin_44", "imc-sim-formplugin")
                            , bill.getString("billno"), i));
                }
            }
        }
    }

    /**
     * 币种校验
     */
    public static void checkFromAmount(DynamicObject originalBill) {
        // The original-currency totals are checked only when fromcurr counts as a foreign currency
        // for CurrencyHelper.isFrom. The exchange-rate fields are checked separately, only for the
        // AR ZANGU system source.
        String billNo = originalBill.getString("billno");
        String systemSource = originalBill.getString("systemsource");
        if (CurrencyHelper.isFrom(originalBill.get("fromcurr"))) {

            DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
            BigDecimal calTotalTax = BigDecimal.ZERO;
            BigDecimal calTotalAmount = BigDecimal.ZERO;
            BigDecimal calTotalInvoiceAmount = BigDecimal.ZERO;
            int rowIndex = 1;

            for (DynamicObject item : items) {
                BigDecimal fromTax = item.getBigDecimal("fromtax");
                BigDecimal fromAmount = item.getBigDecimal("fromamount");
                BigDecimal fromTaxAmount = item.getBigDecimal("fromtaxamount");

                // Each row must satisfy fromtax + fromamount == fromtaxamount exactly by
                // compareTo, with no rounding. For example, 100.00 + 13.00 = 113 passes, while
                // 113.01 fails and reports the 1-based rowIndex.
                if (fromTax.add(fromAmount).compareTo(fromTaxAmount) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行原币金额和原币税额之和不等于原币价税合计", "InvoiceOriginalBillSavePlugin_9", "imc-sim-formplugin"), rowIndex));
                }
                calTotalTax = calTotalTax.add(fromTax);
                // calTotalAmount accumulates the tax-inclusive amount and is later compared with
                // foreigntotalamount. calTotalInvoiceAmount accumulates the tax-exclusive amount
                // and is compared with foreigninvoiceamount.
                calTotalAmount = calTotalAmount.add(fromTaxAmount);
                calTotalInvoiceAmount = calTotalInvoiceAmount.add(fromAmount);
                rowIndex++;
            }
            //判断单据头金额合计
            BigDecimal fromTax = originalBill.getBigDecimal("foreigntax");
            BigDecimal fromTotalAmount = originalBill.getBigDecimal("foreigntotalamount");
            BigDecimal FromInvoiceAmout = originalBill.getBigDecimal("foreigninvoiceamount");
            // Header totals must equal the row sums exactly, again without rounding. The tax total
            // is checked first, then the invoice amount, then the total amount.
            if (fromTax.compareTo(calTotalTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s明细原币税额合计和单据头原币税额不相等", "InvoiceOriginalBillSavePlugin_54", "imc-sim-formplugin"), billNo));
            }
            if (FromInvoiceAmout.compareTo(calTotalInvoiceAmount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s明细原币金额合计和单据头合计金额不相等", "InvoiceOriginalBillSavePlugin_55", "imc-sim-formplugin"), billNo));
            }
            if (fromTotalAmount.compareTo(calTotalAmount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s明细原币含税金额合计和单据头原币价税合计不相等", "InvoiceOriginalBillSavePlugin_56", "imc-sim-formplugin"), billNo));
            }
        }
        if (BotpHelper.isFromArZANGU(systemSource)) {
            // For this source, the exchange rate must be greater than zero, and the currencies,
            // rate table, exchange date and quotation must all be filled in.
            if (!BigDecimalUtil.greaterZero(originalBill.getBigDecimal("exrate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的汇率必须为大于0的数字", "InvoiceOriginalBillSavePlugin_57", "imc-sim-formplugin"), billNo));
            }
            if (null == originalBill.get("fromcurr")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的原币必填", "InvoiceOriginalBillSavePlugin_58", "imc-sim-formplugin"), billNo));
            }
            if (null == originalBill.get("tocurr")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的本位币必填", "InvoiceOriginalBillSavePlugin_59", "imc-sim-formplugin"), billNo));
            }
            // The local currency is refused when it counts as foreign for isFrom, which the
            // message describes as only RMB being supported.
            if (CurrencyHelper.isFrom(originalBill.get("tocurr"))) {
                throw new KDBizException(ResManager.loadKDString("本位币只支持人民币", "InvoiceOriginalBillSavePlugin_60", "imc-sim-formplugin"));
            }
            if (null == originalBill.get("exratetable")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的汇率表必填", "InvoiceOriginalBillSavePlugin_61", "imc-sim-formplugin"), billNo));
            }
            if (null == originalBill.get("exchangedate")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的汇率日期必填", "InvoiceOriginalBillSavePlugin_62", "imc-sim-formplugin"), billNo));
            }
            if (StringUtils.isBlank(originalBill.get("quotation"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的换算方式必填", "InvoiceOriginalBillSavePlugin_63", "imc-sim-formplugin"), billNo));
            }
        }
    }

    /**
     * 校验单据价税合计、合计金额、合计税额
     */
    public static void checkTotalAmount(DynamicObject originBillDynamicObject) {
        // The source-system data check runs only when the cache holds a non-empty value under the
        // bill number plus "needCheckTotalAmount".
        if (!StringUtils.isEmpty(CacheHelper.get(originBillDynamicObject.getString("billno") + "needCheckTotalAmount"))) {
            // 来源系统保存数据校验
            OriginalBillFormEditUtil.systemSourceSaveDataCheck(originBillDynamicObject);
        }

        // 电话去掉空格
        originBillDynamicObject.set("buyerphone", originBillDynamicObject.getString("buyerphone").replace(" ", ""));
        // Header totals are rounded HALF_UP to 2 places before the comparison, and so are the row
        // sums below. For example, rows of 10.004 and 5.001 sum to 15.005 and round to 15.01,
        // which matches a header of 15.01.
        BigDecimal invoiceamount = originBillDynamicObject.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal totalamount = originBillDynamicObject.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
        // A zero total after rounding is refused, and so is a total that rounds to zero, such as
        // 0.004.
        if (BigDecimal.ZERO.compareTo(totalamount) == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s总价税合计不能等于0", "InvoiceOriginalBillSavePlugin_13", "imc-sim-formplugin"), originBillDynamicObject.getString("billno")));
        }
        BigDecimal totaltax = originBillDynamicObject.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal newinvoiceamount = BigDecimal.ZERO;
        BigDecimal newtotalamount = BigDecimal.ZERO;
        BigDecimal newtotaltax = BigDecimal.ZERO;
        DynamicObjectCollection items = originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            // Gift rows are left out of all three sums. A bill made only of gift rows therefore
            // sums to zero and fails against its non-zero header.
            if (item.getBoolean("gift")) {
                continue;
            }
            newinvoiceamount = newinvoiceamount.add(item.getBigDecimal("amount"));
            newtotalamount = newtotalamount.add(item.getBigDecimal("taxamount"));
            newtotaltax = newtotaltax.add(item.getBigDecimal("tax"));
        }
        // Any one of the three mismatches aborts. The message shows the rounded header values, not
        // the row sums.
        if (invoiceamount.compareTo(newinvoiceamount.setScale(2, RoundingMode.HALF_UP)) != 0
                || totalamount.compareTo(newtotalamount.setScale(2, RoundingMode.HALF_UP)) != 0
                || totaltax.compareTo(newtotaltax.setScale(2, RoundingMode.HALF_UP)) != 0) {
            LOG.error("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改！单据价税合计" + totalamount + "元，税额" + totaltax + "元，不含税金额" + invoiceamount + "元");
            throw new KDBizException(String.format(ResManager.loadKDString("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改！单据价税合计%1$s元，税额%2$s元，不含税金额%3$s元", "InvoiceOriginalBillSavePlugin_45", "imc-sim-formplugin")
                    , totalamount, totaltax, invoiceamount));
        }
    }

    /**
     * 校验字段长度
     */
    public static void checkLength(DynamicObject originBillDynamicObject) {
        // The five custom text fields are passed in fixed order to the shared length check, which
        // decides the limits and raises any error.
        OriginalBillFormEditUtil.checkLength(new String[]{originBillDynamicObject.getString("textfield1"),
                originBillDynamicObject.getString("textfield2"),
                originBillDynamicObject.getString("textfield3"),
                originBillDynamicObject.getString("textfield4"),
                originBillDynamicObject.getString("textfield5")});
    }

    /**
     * 简单校验参数单据
     *
     * @param needCheckRed  是否需要校验红字信息
     */
    public static void simpleCheckInvoiceInfoDO(DynamicObject dynamicObject, boolean needCheckRed) {
        // The buyer rules depend on whether the invoice type is special or all-electronic special.
        // The later checks each apply on their own: red confirmation, toll-fee contact,
        // agricultural purchase, E12 self-produced sale and the per-item rules. Within this class
        // it is called with needCheckRed false, so the red-info step at the end is skipped.
        String invoiceType = dynamicObject.getString("invoicetype");
        String specialType = dynamicObject.getString("specialtype");
        String buyerProperty = dynamicObject.getString("buyerproperty");
        String billNo = dynamicObject.getString("billno");

        if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            // For special invoices, buyerproperty "1" is refused, and the message asks for the
            // enterprise buyer type.
            if ("1".equals(buyerProperty)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s专用发票请选择企业类型", "InvoiceOriginalBillSavePlugin_18", "imc-sim-formplugin"), billNo));
            }

            checkBuyerNull(dynamicObject.getString("buyername"), String.format(ResManager.loadKDString("单据:%s购方名称不能为空", "InvoiceOriginalBillSavePlugin_19", "imc-sim-formplugin"), billNo), specialType);
            checkBuyerNull(dynamicObject.getString("buyertaxno"), String.format(ResManager.loadKDString("单据:%s购方纳税人识别号不能为空", "InvoiceOriginalBillSavePlugin_20", "imc-sim-formplugin"), billNo) , specialType);
            // Address and bank details are required only for special invoices that are neither
            // all-electronic nor electronic-paper.
            if (!InvoiceUtils.isAllEInvoice(invoiceType)
                    && !AllEleAuthHelper.isElePaper(dynamicObject.get("iselepaper"))) {
                checkBuyerNull(dynamicObject.getString("buyeraddr"), String.format(ResManager.loadKDString("单据:%s购方地址、电话不能为空", "InvoiceOriginalBillSavePlugin_21", "imc-sim-formplugin"), billNo), specialType);
                checkBuyerNull(dynamicObject.getString("buyerbank"), String.format(ResManager.loadKDString("单据:%s购方开户行及账号不能为空", "InvoiceOriginalBillSavePlugin_22", "imc-sim-formplugin"), billNo), specialType);
            }
        } else {
            checkBuyerNull(dynamicObject.getString("buyername"), String.format(ResManager.loadKDString("单据:%s购方名称不能为空", "InvoiceOriginalBillSavePlugin_19", "imc-sim-formplugin"), billNo), specialType);
        }
        // 数电红字信息表
        if (InvoiceUtils.isAllEInvoice(invoiceType) && "-1".equals(dynamicObject.getString("billproperties"))) {
            checkRedConfirm(dynamicObject);
        }

        // 数电-通行费需要校验收票方手机号、邮箱
        if (InvoiceUtils.isEtcInvoice(invoiceType) && dynamicObject.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("orgid"));
            // A missing organization (id 0) falls back to the organization of the current request
            // context.
            orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(orgId);
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
                if (StringUtils.isBlank(dynamicObject.getString("buyerphone")) && StringUtils.isBlank(dynamicObject.getString("buyeremail"))) {
                    throw new KDBizException(ApiErrCodeEnum.BILL_PUSH_EMAIL_OR_PHONE.getMsg());
                }
            }
        }
        // 农产品收购 数电发票缺少证件类型校验
        if ("02".equals(dynamicObject.get("specialtype"))) {
            // Specialtype "02" is allowed only on normal or all-electronic normal invoice types.
            // All-electronic ones must also have a card type.
            if (!InvoiceUtils.isNormalInvoice(invoiceType)
                    && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s农产品收购发票的发票类型必须为普票", "InvoiceOriginalBillSavePlugin_24", "imc-sim-formplugin"), billNo));
            }
            if(InvoiceUtils.isAllEInvoice(invoiceType) && StringUtils.isEmpty(dynamicObject.getString("cardtype"))){
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s 数电票农产品收购发票，证件类型必填", "InvoiceOriginalBillSavePlugin_64", "imc-sim-formplugin"), billNo));
            }
        }
        // E12自产农产品销售
        if ("E12".equals(dynamicObject.get("specialtype"))) {
            // E12 is allowed only on the all-electronic normal type, and every item must be a
            // tax-exempt zero-rate row.
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的发票类型不支持自产农产品收购发票",
                        "InvoiceOriginalBillPlugin_90", "imc-sim-formplugin"), billNo));
            }
            DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("sim_original_bill_item");
            int i = 1;
            for (DynamicObject item : items) {
                String privilegeContent = item.getString("policycontants");
                String privilegeFlag = item.getString("policylogo");
                String taxRate = item.getString("taxrate");
                // TEN is the fallback for a tax rate that can't be parsed, so a blank or
                // non-numeric rate never compares equal to zero and the row fails.
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception e) {
                }
                // A row passes only when policylogo is "1", policycontants is exactly "免税" and the
                // rate equals zero by compareTo, so "0.00" counts as zero. The counter i tracks
                // the 1-based number of the first failing row for the message.
                if ("1".equals(privilegeFlag) && "免税".equals(privilegeContent)
                        && taxRateDecimalValue.compareTo(BigDecimal.ZERO) == 0) {
                    i++;
                    continue;
                }
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s第%2$s行明细明细税率必须为：0,是否享受优惠为：享受，优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）",
                        "InvoiceOriginalBillPlugin_91", "imc-sim-formplugin"), dynamicObject.getString("billno"), i));
            }

        }

        // Item-level checks run for every bill after the header rules, whatever the invoice type.
        simpleCheckBillItem(dynamicObject.getDynamicObjectCollection("sim_original_bill_item"), dynamicObject.getString("specialtype"), dynamicObject.getString("invoicetype"), billNo);

        if (needCheckRed) {
            billSavePluginCheckRed(dynamicObject);
        }
    }


    /**
     * 校验红字相关字段
     */
    private static void checkRedConfirm(DynamicObject dynamicObject) {
        // Skipped when no confirmation number (infocode) is entered. Otherwise the confirmation is
        // loaded by number within the organization filter, and the first match must agree with the
        // bill on status and amounts.
        String billNo = dynamicObject.getString("billno");
        String redConfirmBill = dynamicObject.getString("infocode");
        if (StringUtils.isBlank(redConfirmBill)) {
            return;
        }
        QFilter filter = new QFilter("number", "=", redConfirmBill);
        Object org = dynamicObject.get("orgid");
        long orgPk;
        // orgid may hold a loaded organization object or a raw id, and both forms are reduced to a
        // long key for the filter.
        if (org instanceof DynamicObject) {
            orgPk = ((DynamicObject) org).getLong("id");
        } else {
            orgPk = (Long) org;
        }

        QFilter baseFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);

        DynamicObject[] array = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                new QFilter[]{filter,baseFilter});
        // No match within the organization filter means the number is unknown there. Only array[0]
        // is used after this point.
        if (array.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，红字确认单编号在系统中不存在", "InvoiceOriginalBillSavePlugin_25", "imc-sim-formplugin"), billNo));
        }

        String issueStatus = array[0].getString("issuestatus");
        // Any issue status other than "2" is refused. The message describes the allowed state as
        // not yet issued.
        if (!"2".equals(issueStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s，只能选择未开票的红字确认单：%2$s", "InvoiceOriginalBillSavePlugin_47", "imc-sim-formplugin"), billNo, redConfirmBill));
        }

        String uploadStatus = array[0].getString("uploadstatus");
        if (!"1".equals(uploadStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s，只能选择已上传的红字确认单：%2$s", "InvoiceOriginalBillSavePlugin_48", "imc-sim-formplugin"), billNo, redConfirmBill));
        }

        BigDecimal confirmTotalAmount = array[0].getBigDecimal("totalamount");
        BigDecimal billTotalAmount = dynamicObject.getBigDecimal("totalamount");
        // compareTo ignores scale, so 113.0 and 113.00 count as equal.
        if (confirmTotalAmount.compareTo(billTotalAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，价税合计和红字确认单价税合计不一致", "InvoiceOriginalBillSavePlugin_28", "imc-sim-formplugin"), billNo));
        }

        BigDecimal confirmTotalTax = array[0].getBigDecimal("totaltax");
        BigDecimal billTotalTax = dynamicObject.getBigDecimal("totaltax");
        if (confirmTotalTax.compareTo(billTotalTax) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，合计税额和红字确认单合计税额不一致", "InvoiceOriginalBillSavePlugin_29", "imc-sim-formplugin"), billNo));
        }

        Object billBuyerTaxNo = dynamicObject.get("buyertaxno");
        Object buyerTaxNo = array[0].get("buyertaxno");
        // String.valueOf turns null into "null", so the check passes when both tax numbers are
        // null and fails when only one is.
        if (!String.valueOf(billBuyerTaxNo).equals(String.valueOf(buyerTaxNo))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%s，购方税号和红字确认单购方税号不一致", "InvoiceOriginalBillSavePlugin_30", "imc-sim-formplugin"), billNo));
        }

        String confirmInovicNo = array[0].getString("originalinvoiceno");
        String confirmInovicType = array[0].getString("originalinvoicetype");
        Date confirmIssueTime = array[0].getDate("originalissuetime");

        String billBlueInvoiceNo = dynamicObject.getString("blueinvoiceno");
        String billBlueInvoiceType = dynamicObject.getString("blueinvoicetype");
        Date billBlueIssueTime = dynamicObject.getDate("originalissuetime");

        compare(confirmInovicNo, billBlueInvoiceNo, ResManager.loadKDString("待冲蓝票号码", "InvoiceOriginalBillPlugin_92", "imc-sim-formplugin"), billNo);
        compare(confirmInovicType, billBlueInvoiceType, ResManager.loadKDString("待冲发票种类", "InvoiceOriginalBillPlugin_93", "imc-sim-formplugin"), billNo);
        // Both dates are reduced to yyyyMMdd, so only the calendar day has to match and the time
        // of day is ignored.
        String confirmDateStr = DateUtils.format(confirmIssueTime, "yyyyMMdd");// 格式化后相等就行
        String billBlueIssueTimeStr = DateUtils.format(billBlueIssueTime, "yyyyMMdd");
        compare(confirmDateStr, billBlueIssueTimeStr, ResManager.loadKDString("待冲蓝票开票日期", "InvoiceOriginalBillPlugin_94", "imc-sim-formplugin"), billNo);
    }

    /**
     * Both sides go through String.valueOf, so a pair of nulls counts as equal, while a null
     * against a value does not.
     */
    private static void compare(String value1, String value2, String fildName, String billNo) {
        if (!String.valueOf(value1).equals(String.valueOf(value2))) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单%1$s的%2$s和红字确认单%3$s不一致", "InvoiceOriginalBillSavePlugin_49", "imc-sim-formplugin"), billNo, fildName, fildName));
        }
    }

    /**
     * Blank is tested on the raw object, which lets callers pass any field value. The message is
     * thrown as given.
     */
    private static void checkNull(Object fieldValue, String msg) {
        if (StringUtils.isBlank(fieldValue)) {
            throw new KDBizException(msg);
        }
    }


    /**
     * For purchase-invoice special types, the "购方" (buyer) label in the message is replaced by
     * "销方" (seller) before the null check runs, so the error names the other party.
     */
    private static void checkBuyerNull(Object fieldValue, String msg, String specialType) {
        if (TaxUtils.isPurchaseInvoice(specialType)) {
            msg = msg.replace(ResManager.loadKDString("购方", "InvoiceOriginalBillPlugin_95", "imc-sim-formplugin"), ResManager.loadKDString("销方", "InvoiceOriginalBillPlugin_96", "imc-sim-formplugin"));
        }
        checkNull(fieldValue, msg);
    }

    /**
     * 校验商品行
     *
     * @param items          商品明细
     * @param specialType    开具发票时使用的特殊业务
     */
    public static void simpleCheckBillItem(DynamicObjectCollection items, String specialType, String invoiceType,String billNo) {
        // Rows are checked in order and the first failure aborts. An empty collection passes at
        // once, and row numbers in messages are 1-based.
        if (items.size() == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = (DynamicObject) items.get(i);
            if(StringUtils.isBlank(item.getString("goodscode"))){
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行商品税收编码不能为空", "InvoiceOriginalBillSavePlugin_50", "imc-sim-formplugin"),billNo,(i + 1)));
            }
            // 增值特殊票种： 校验税率
            if (TaxUtils.isPurchaseInvoice(specialType)) {
                // The rate must be exactly the string "0", so "0.00" or "0.0" is refused even
                // though its value is zero.
                if (!item.getString("taxrate").equals("0")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行农产品收购发票的税率须为0", "InvoiceOriginalBillSavePlugin_51", "imc-sim-formplugin"),billNo,(i + 1)));
                }
                // Both conditions must hold: policycontants equals the localized "免税" label and
                // policylogo is "1". Failing either one raises the same error.
                if(!ResManager.loadKDString("免税","InvoiceOriginalBillSavePlugin_39", "imc-sim-formplugin").equals(item.getString("policycontants"))
                        || !"1".equals(item.getString("policylogo"))){
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s收购票第%2$s行商品必须为享受优惠政策和免税", "InvoiceOriginalBillSavePlugin_52", "imc-sim-formplugin"),billNo,(i + 1)));
                }
            }

            String num = item.getString("num");
            String price = item.getString("unitprice");
            String unit = item.getString("unit");
            String rowType = item.getString("rowtype");//0正常行1折扣行2被折扣行
            try {
                // The zero-based index i is passed to the vehicle item check. Any exception it
                // raises is rethrown with the bill number put in front of its message.
                InvoiceCheckService.checkVehicleItem(specialType,invoiceType,rowType,i,num, price, unit);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s，%2$s", "InvoiceOriginalBillSavePlugin_53", "imc-sim-formplugin"),billNo,e.getMessage()));
            }
        }
    }


    /**
     * 判断共同购买方是否合法
     *
     * @return 校验不通过时的提示信息，通过时为空串
     */
    public static String checkCoBuyer(DynamicObjectCollection dynamicObjects) {
        // Returns the message for the first rule that fails, or an empty string when all rows
        // pass. An empty co-buyer list fails right away.
        if (dynamicObjects.size() == 0) {
            return ResManager.loadKDString("共同购买方勾选后明细不能为空", "InvoiceOriginalBillSavePlugin_68", "imc-sim-formplugin");
        } else {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The name must consist only of CJK unified ideographs and ASCII letters. "张三"
                // passes, but "Li Ming" fails because of the space, as would any digit.
                if (StringUtils.isBlank(dynamicObject.getString("cobuyer")) || !dynamicObject.getString("cobuyer").matches("[\\u4e00-\\u9fa5a-zA-Z]+")) {
                    return ResManager.loadKDString("共同购买方必填，且只能填写汉字、英文大小写", "InvoiceOriginalBillSavePlugin_69", "imc-sim-formplugin");
                } else {
                    // The card type is checked only after the name passes, and the card number
                    // only after the card type passes, so each row reports at most one problem.
                    if (StringUtils.isBlank(dynamicObject.getString("cobuyercardtype"))) {
                        return ResManager.loadKDString("证件类型不能为空", "InvoiceOriginalBillSavePlugin_70", "imc-sim-formplugin");
                    } else {
                        if (StringUtils.isBlank(dynamicObject.getString("cobuyercardno"))) {
                            return ResManager.loadKDString("证件号码不能为空", "InvoiceOriginalBillSavePlugin_71", "imc-sim-formplugin");
                        }
                    }
                }
            }
            return "";
        }
    }


    /**
     * Empties the given collection in place. It is used for estate-sale and co-buyer rows when the
     * bill is not a real-estate sale.
     */
    public static void clearCollection(DynamicObjectCollection dynamicObjects) {
        dynamicObjects.clear();
    }
}
