/*
 * Validates red-letter confirmation bills before save or submit and records an error on each
 * offending bill rather than stopping at the first one. validate walks every bill once, checking
 * header fields and item arithmetic. Along the way it collects the original blue invoice numbers
 * into OR-combined query filters, plus lookup maps keyed by invoice number and by original item
 * id. After the loop it runs at most two batch loads, one of output VAT invoices and one of
 * electronic invoices. checkOriAmount then matches each loaded invoice back to its bill through
 * the shared maps and compares red amounts, taxes and quantities against what the blue invoice
 * still allows.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillSaveValidator extends AbstractValidator {

    /**
     * Adds remark, buyer email and buyer phone to the properties the framework loads, because
     * validate reads all three on every bill and they would otherwise be absent from the data
     * entity.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> props = super.preparePropertys();
        Collections.addAll(props, "remark", "buyeremail", "buyerphone");
        return props;
    }

    /**
     * The four confirmation status codes treated as still in progress; an uploaded bill outside
     * this set is skipped by validate and excluded from the cumulative total in checkOriAmount.
     */
    private static final Set<String> normalConfirmStatus = new ImmutableSet.Builder<String>().add(RedConfirmStatusEnum.NO_CONFIRM.getBillCode()).add(RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())
            .add(RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode()).add(RedConfirmStatusEnum.ALL_CONFIRM.getBillCode()).build();

    /**
     * Maps filled here are shared by all bills in the batch, so two bills pointing at the same
     * original invoice number or original item id overwrite each other and the last one wins in
     * checkOriAmount.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        QFilter vatInvoiceFilter = null, rimEleFilter = null;

        HashMap<String, DynamicObject> blueInvoiceNoMap = new HashMap<>(16);
        HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap = new HashMap<>(16);
        Map<Long, DynamicObject> redItemMap = new HashMap<>(16);
        Map<Long, Integer> redItemIndexMap = new HashMap<>(16);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redConfirm = dataEntity.getDataEntity();
            String status = redConfirm.getString("status"), remark = redConfirm.getString("remark");
            // String.valueOf turns a null remark into "null", whose length of 4 never triggers
            // this error, so an empty remark passes.
            if (String.valueOf(remark).length() > 200) {
                addErrorMessage(dataEntity, ResManager.loadKDString("备注超长", "RedConfirmBillSaveValidator_26", "imc-sim-formplugin"));
            }
            String operateKey = getOperateKey();
            String errorMsg = checkBuyerEmail(redConfirm.getString("buyeremail"));
            if (StringUtils.isNotBlank(errorMsg)) {
                addErrorMessage(dataEntity, errorMsg);
            }
            // Length is measured in GBK bytes, so a Chinese character counts as two towards the
            // limit of 80.
            if (GBKUtils.getGBKLength(redConfirm.getString("buyerphone")) > 80) {
                addErrorMessage(dataEntity, ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getMsg());
            }

            // On save, account checks run only when the status is temp-save or
            // no-approval-required; on submit, only when the status is temp-save; any other
            // operation key always runs them. For example, submitting a bill whose status is not
            // temp-save skips everything below.
            boolean needCheckAccount = "save".equals(operateKey) ? BillStatusEnum.TEMP_SAVE.getCode().equals(status) || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(status) :
                    !"submit".equals(operateKey) || BillStatusEnum.TEMP_SAVE.getCode().equals(status);
            if (needCheckAccount) {
                // When the entity passed in lacks the red reason field, the full bill is reloaded
                // by primary key so the checks below can read items, applicant and amounts; later
                // reads use the reloaded object, while errors still attach to the original
                // dataEntity.
                if (!DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "redreason")) {
                    redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
                }
                // A bill already uploaded (status "1") whose confirmation status is outside the
                // in-progress set is skipped entirely, so none of its checks run and nothing is
                // queued for the blue-invoice comparison.
                if ("1".equals(redConfirm.getString("uploadstatus")) && !normalConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
                    continue;
                }
                String redReason = redConfirm.getString("redreason");

                DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                String applicant = redConfirm.getString("applicant");
                // allMatch returns true for an empty item list, so a bill with no items and the
                // service-cut reason also gets this error, in addition to the empty-items error
                // from checkItemsAmount.
                boolean allNotServiceCut = items.stream().allMatch(this::notServiceCut);
                if (allNotServiceCut && RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redReason)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("明细的税收分类编码以1、2开头，冲红原因不允许选择“服务终止”！", "RedConfirmBillSaveValidator_0", "imc-sim-formplugin"));
                }

                if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
                    // 原发票号码必填
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("单据编号为:%s的红字确认单原发票号码必填！", "RedConfirmBillSaveValidator_1", "imc-sim-formplugin"),
                            redConfirm.getString("billno")));
                } else {
                    // Applicant "2" bills are checked against output VAT invoices by code and
                    // number; any other applicant is matched against electronic invoices by number
                    // only.
                    if ("2".equals(applicant)) {
                        // 销项
                        if (null == vatInvoiceFilter) {
                            // Each bill adds an (invoice code AND invoice number) clause, OR-ed
                            // onto the previous ones, so one query fetches the blue invoices of
                            // every such bill in the batch.
                            vatInvoiceFilter = new QFilter("invoicecode", "=", redConfirm.getString("originalinvoicecode")).and("invoiceno", "=", redConfirm.getString("originalinvoiceno"));
                        } else {
                            vatInvoiceFilter = vatInvoiceFilter.or(new QFilter("invoicecode", "=", redConfirm.getString("originalinvoicecode")).and("invoiceno", "=", redConfirm.getString("originalinvoiceno")));
                        }
                        String buyerTaxNo = redConfirm.getString("buyertaxno");
                        // This message keeps the %s placeholder in the loaded text; the bill
                        // number is passed to loadKDString itself rather than through
                        // String.format.
                        if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("单据编号为:%s的红字确认单购方税号不能超过20位", "RedConfirmBillSaveValidator_25", "imc-sim-formplugin",  redConfirm.getString("billno")));
                        }
                        // Records each item under the id of the blue invoice item it reverses,
                        // together with its 1-based row number, so checkOriAmount can report "row
                        // N" when that blue item's remaining amount or quantity is exceeded.
                        for (int i = 0; i < items.size(); i++) {
                            DynamicObject item = (DynamicObject) items.get(i);
                            redItemMap.put(item.getLong("originalinvoiceitemid"), item);
                            redItemIndexMap.put(item.getLong("originalinvoiceitemid"), i + 1);
                        }
                    } else {
                        // 电子发票
                        if (null == rimEleFilter) {
                            rimEleFilter = new QFilter("invoice_no", "=", redConfirm.getString("originalinvoiceno"));
                        } else {
                            rimEleFilter = rimEleFilter.or("invoice_no", "=", redConfirm.getString("originalinvoiceno"));
                        }
                    }

                    // Item and header arithmetic is checked here, before any blue invoice is
                    // loaded, and it may fill in missing tax-inclusive amounts and unit prices on
                    // the items.
                    checkItemsAmount(dataEntity, redConfirm, items);
                    // 记录待与原蓝票比对金额的红字确认单
                    blueInvoiceNoMap.put(redConfirm.getString("originalinvoiceno"), redConfirm);
                    // Both maps share the same key, so the bill and its data entity for one
                    // original invoice number always come from the same loop pass.
                    redConfirmEntityNoMap.put(redConfirm.getString("originalinvoiceno"), dataEntity);
                }
            }

        }

        // 校验销项发票/取出对应电子发票
        if (null != vatInvoiceFilter) {
            // Only these fields are loaded; the items collection read in checkOriAmount relies on
            // the item-level remaining fields listed here.
            String fields = String.join(",", "invoicecode", "invoiceno", "totaltax", "totalamount", "invoiceamount", "remainredamount", "canredtaxamount",
                    "itemremainredamount", "itemremainrednum");
            DynamicObject[] oriInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields, vatInvoiceFilter.toArray());
            checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, oriInvoices, redItemMap, redItemIndexMap);
        }
        // 校验电子发票/取出对应电子发票
        if (null != rimEleFilter) {
            String rimEleFields = "total_amount,total_tax_amount,invoice_amount,invoice_no";
            // Electronic invoices carry no per-item remaining amounts, so only the header-level
            // comparison in checkOriAmount applies to them.
            DynamicObject[] rimInvs = BusinessDataServiceHelper.load("rim_inv_electric", rimEleFields, rimEleFilter.toArray());
            checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, rimInvs, redItemMap, redItemIndexMap);
        }
    }

    /**
     * 校验交付邮箱
     */
    private String checkBuyerEmail(String buyeremail) {
        // checkMultiEmail signals a bad address by throwing MsgException; it is converted into a
        // message string so validate can attach it without aborting the loop.
        try {
            InvoiceValidHelper.checkMultiEmail(buyeremail);
        } catch (MsgException e) {
            // The helper's wording refers to the buyer; it is rewritten to refer to the delivery
            // email, which is what this field holds.
            return e.getErrorMsg().replace("购买方", "交付");
        }
        return null;
    }

    /**
     * 校验负数金额是否大于原蓝票金额
     */
    private void checkOriAmount(HashMap<String, DynamicObject> blueInvoiceNoMap, HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap, DynamicObject[] oriInvoices,
                                Map<Long, DynamicObject> redItemMap, Map<Long, Integer> redItemIndexMap) {
        for (DynamicObject oriInvoice : oriInvoices) {
            // The entity type name tells which of the two batch loads this invoice came from, and
            // so which field names hold its number, tax and amount.
            String billKey = oriInvoice.getDataEntityType().getName(), invoiceNo = null;
            BigDecimal blueTotalTax = BigDecimal.ZERO, blueInvoiceAmount = BigDecimal.ZERO;


            if ("sim_vatinvoice".equals(billKey)) {
                invoiceNo = oriInvoice.getString("invoiceno");
                blueTotalTax = oriInvoice.getBigDecimal("totaltax");
                blueInvoiceAmount = oriInvoice.getBigDecimal("invoiceamount");

                // 查询同一原蓝票的其他红字确认单，校验累计红冲金额是否超过原蓝票金额
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                DynamicObject redConfirm = blueInvoiceNoMap.get(invoiceNo);
                // Finds the other red confirmation bills already raised against the same blue
                // invoice code and number, so the cumulative red amount can be checked and not
                // just this bill's own.
                QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=", redConfirm.getString("originalinvoicecode")).and("originalinvoiceno", "=",
                        redConfirm.getString("originalinvoiceno"));

                // Counts a stored bill if its confirmation status is still in progress or it has
                // not been uploaded, which mirrors the skip rule in validate.
                QFilter uploadFilter = new QFilter("confirmstatus", "in", normalConfirmStatus).or(new QFilter("uploadstatus", "!=", "1"));

                redConfirmFilter.and(uploadFilter);

                // A new bill has no primary key yet; for an existing one, its own stored copy is
                // excluded so its amount is not counted twice.
                if (redConfirm.getPkValue() != null) {
                    redConfirmFilter.and("id", "!=", redConfirm.getPkValue());
                }
                DynamicObject[] queryRedConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", String.join(",", "invoiceamount", "billno"),
                        redConfirmFilter.toArray());
                // The cumulative check runs only when other bills exist; with none, only the
                // single-bill comparison at the end applies.
                if (queryRedConfirms != null && queryRedConfirms.length != 0) {
                    //总冲红
                    BigDecimal totalRedConfirmAmount = Arrays.stream(queryRedConfirms).map(x -> x.getBigDecimal("invoiceamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Red amounts are negative, so the sum is taken in sign and then made
                    // absolute. Example: blue amount 1000, other bills -600, this bill -500 gives
                    // |-1100| = 1100 > 1000, an error. The message then shows a total of -600.00
                    // and a remaining amount of -(-600 + 1000) = -400.00.
                    if (totalRedConfirmAmount.add(redConfirm.getBigDecimal("invoiceamount")).abs().compareTo(blueInvoiceAmount) > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(ResManager.loadKDString("单据编号为:", "RedConfirmBillSaveValidator_21", "imc-sim-formplugin")).append(redConfirm.getString("billno")).append('，');

                        if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
                            sb.append(ResManager.loadKDString("原蓝票代码", "RedConfirmBillSaveValidator_22", "imc-sim-formplugin")).append(redConfirm.getString("originalinvoicecode")).append('，');
                        }
                        if (StringUtils.isNotBlank(redConfirm.getString("originalinvoiceno"))) {
                            sb.append(ResManager.loadKDString("原蓝票号码", "RedConfirmBillSaveValidator_23", "imc-sim-formplugin")).append(redConfirm.getString("originalinvoiceno")).append('，');
                        }

                        sb.append(String.format(
                                ResManager.loadKDString("当前已申请红字确认总额为:%1$s,剩余可申请红字确认单金额为:%2$s", "RedConfirmBillSaveValidator_24", "imc-sim-formplugin"),
                                totalRedConfirmAmount.setScale(2, BigDecimal.ROUND_HALF_UP),
                                totalRedConfirmAmount.add(blueInvoiceAmount).negate().setScale(2, BigDecimal.ROUND_HALF_UP)));
                        addErrorMessage(dataEntity, sb.toString());
                    }
                }

                // 处理明细中的数量不应该大于 原来专票的剩余数量
                DynamicObjectCollection oriItems = oriInvoice.getDynamicObjectCollection("items");
                // Each blue item is matched to a red item through its own id, which validate
                // stored as originalinvoiceitemid.
                for (DynamicObject oriItem : oriItems) {
                    DynamicObject redItem = redItemMap.get(oriItem.getLong("id"));
                    if (redItem != null) {
                        BigDecimal redNum = redItem.getBigDecimal("num");
                        BigDecimal redAmount = redItem.getBigDecimal("amount");
                        BigDecimal remainNum = oriItem.getBigDecimal("itemremainrednum");
                        BigDecimal remainAmount = oriItem.getBigDecimal("itemremainredamount");

                        // This unboxing assumes every key in redItemMap also has an index, which
                        // holds because validate puts both entries together.
                        int redIndex = redItemIndexMap.get(oriItem.getLong("id"));
                        if (redAmount.abs().compareTo(remainAmount) > 0) {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("单据编号为:%1$s的红字确认单，原蓝票代码%2$s，原蓝票号码%3$s，" + "第%4$s行明细的不含税金额%5$s超过原蓝票的不含税金额%6$s",
                                            "RedConfirmBillSaveValidator_19", "imc-sim-formplugin"), redConfirm.getString("billno"),
                                    redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno"), redIndex,
                                    redAmount.abs().setScale(2, BigDecimal.ROUND_HALF_UP), remainAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
                        }
                        // Quantity is compared only when both sides have one, since lines without
                        // quantities are valid; stripTrailingZeros keeps the message free of
                        // padded decimals like 2.000000.
                        if (redNum != null && remainNum != null && redNum.abs().compareTo(remainNum) > 0) {
                            addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("单据编号为:%1$s的红字确认单，原蓝票代码%2$s，原蓝票号码%3$s，" + "第%4$s行明细的数量%5$s超过原蓝票的数量%6$s",
                                            "RedConfirmBillSaveValidator_20", "imc-sim-formplugin"), redConfirm.getString("billno"),
                                    redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno"), redIndex,
                                    redNum.stripTrailingZeros().toPlainString(), remainNum.stripTrailingZeros().toPlainString()));
                        }
                    }
                }
            } else if ("rim_inv_electric".equals(billKey)) {
                invoiceNo = oriInvoice.getString("invoice_no");
                blueTotalTax = oriInvoice.getBigDecimal("total_tax_amount");
                blueInvoiceAmount = oriInvoice.getBigDecimal("total_amount");
            }

            // Runs for both invoice types: this bill's own amount and tax must not exceed the blue
            // invoice's in absolute value, independent of the cumulative check above.
            DynamicObject redConfirm = blueInvoiceNoMap.get(invoiceNo);
            BigDecimal redConfirmInvoiceAmount = redConfirm.getBigDecimal("invoiceamount");
            BigDecimal redConfirmTotalTax = redConfirm.getBigDecimal("totaltax");

            // Absolute values are used on both sides because the red bill holds negative figures
            // while the blue invoice holds positive ones.
            if (redConfirmInvoiceAmount.abs().compareTo(blueInvoiceAmount.abs()) > 0) {
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("单据编号为:%s的红字确认单，不含税金额超过原蓝票的不含税金额", "RedConfirmBillSaveValidator_6", "imc-sim-formplugin"),
                        redConfirm.getString("billno")));
            }
            if (redConfirmTotalTax.abs().compareTo(blueTotalTax.abs()) > 0) {
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号为:%s的红字确认单，税额超过原蓝票的税额", "RedConfirmBillSaveValidator_7",
                        "imc-sim-formplugin"), redConfirm.getString("billno")));
            }
        }
    }

    /**
     * 校验发票明细金额
     */
    private void checkItemsAmount(ExtendedDataEntity dataEntity, DynamicObject redConfirm, DynamicObjectCollection items) {
        // With no items there is nothing to sum, so the header comparison is skipped; otherwise
        // any nonzero header would also fail it.
        if (items.size() == 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("明细不能为空", "RedConfirmBillSaveValidator_8", "imc-sim-formplugin"));
            return;
        }
        BigDecimal calTotalTax = BigDecimal.ZERO, calTotalAmount = BigDecimal.ZERO, calInvoiceAmount = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = (DynamicObject) items.get(i);
            String goodsCode = item.getString("goodscode");
            if (StringUtils.isBlank(goodsCode)) {
                String goodsName = item.getString("goodsname");
                // A line whose name contains the sales-list marker is a summary line and may have
                // no tax classification code.
                if (StringUtils.isNotBlank(goodsName) && !goodsName.contains("详见销货清单")) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行税收分类编码不能为空", "RedConfirmBillSaveValidator_9",
                            "imc-sim-formplugin"), i+1));
                }
            }
            // A blank tax rate stops the whole check for this bill: later rows are not examined
            // and the header totals are not compared.
            if (StringUtils.isBlank(item.getString("taxrate"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细税率为空", "RedConfirmBillSaveValidator_10", "imc-sim-formplugin"), i + 1));
                return;
            }
            BigDecimal taxAmount = (BigDecimal) item.get("taxamount");
            BigDecimal itemAmount = (BigDecimal) item.get("amount");
            BigDecimal tax = (BigDecimal) item.get("tax");
            // compareTo ignores scale, so 100.00 + 13.00 matches a tax-inclusive amount of 113
            // exactly; any difference, however small, is an error here.
            if (!MathUtils.isNullOrZero(taxAmount)) {
                // 校验金额
                if (tax.add(itemAmount).compareTo(taxAmount) != 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细金额+税额不等于含税金额", "RedConfirmBillSaveValidator_11",
                            "imc-sim-formplugin"), i + 1));
                }
            } else {
                // 补全金额
                taxAmount = (BigDecimal) itemAmount.add(tax);
                // Writes back amount + tax when the tax-inclusive amount is missing or zero, so
                // the header comparison below and the unit-price calculation see a filled value.
                item.set("taxamount", taxAmount);
            }

            BigDecimal unitPrice = item.getBigDecimal("unitprice");
            BigDecimal num = item.getBigDecimal("num");
            // 单价与数量都不为零时才计算金额
            if (!BigDecimalUtil.compareZero(num) && !BigDecimalUtil.compareZero(unitPrice)) {
                // Quantity times unit price is rounded half-up to 2 places before comparing.
                // Example: 3 × 33.333 = 99.999, which rounds to 100.00; against an amount of 99.99
                // the difference is 0.01, then tested against DIFF_01.
                BigDecimal calAmount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
                BigDecimal amountDiffer = calAmount.subtract(itemAmount).abs();
                if (amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行明细单价乘以数量与金额的差值大于0.01",
                            "RedConfirmBillSaveValidator_12", "imc-sim-formplugin"), i + 1));
                }

                // 补充含税单价
                if (MathUtils.isNullOrZero(item.getBigDecimal("taxunitprice"))) {
                    // The tax-inclusive unit price is derived from the tax-inclusive amount, which
                    // may just have been filled in above, and the quantity; an existing nonzero
                    // value is left as is.
                    item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), num, Boolean.TRUE));
                }
            }
            // The three running sums feed the exact header comparisons below, which use compareTo
            // and so ignore scale.
            calTotalTax = calTotalTax.add(tax);
            calTotalAmount = calTotalAmount.add(taxAmount);
            calInvoiceAmount = calInvoiceAmount.add(itemAmount);
        }

        // 校验头与明细是否一致
        if (calTotalTax.compareTo(redConfirm.getBigDecimal("totaltax")) != 0) {
            // An error on any one of the three totals leaves the others still checked, so a bill
            // can collect all three messages at once.
            addErrorMessage(dataEntity, ResManager.loadKDString("明细税额之和与单据头税额不一致", "RedConfirmBillSaveValidator_14",
                    "imc-sim-formplugin"));
        }
        if (calInvoiceAmount.compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("明细金额之和与单据头不含税金额不一致", "RedConfirmBillSaveValidator_15",
                    "imc-sim-formplugin"));
        }
        if (calTotalAmount.compareTo(redConfirm.getBigDecimal("totalamount")) != 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("明细含税金额之和与单据头含税金额不一致", "RedConfirmBillSaveValidator_16",
                    "imc-sim-formplugin"));
        }

    }


    /**
     * Returns true for items whose tax classification code is blank or starts with 1 or 2;
     * validate rejects the service-cut reason only when every item passes this test.
     */
    private boolean notServiceCut(DynamicObject item) {
        String goodsCode = item.getString("goodscode");
        if (StringUtils.isBlank(goodsCode)) {
            return true;
        }
        return goodsCode.startsWith("1") || goodsCode.startsWith("2");
    }
}
