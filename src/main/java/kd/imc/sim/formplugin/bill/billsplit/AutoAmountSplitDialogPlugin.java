/*
 * Splits one original bill into several invoice amounts under a tax-inclusive limit, then previews
 * or submits the result. When the form opens, the request JSON and bill JSON passed as custom
 * parameters are copied into the page cache and the split amounts are worked out. executeSplit
 * then sends those amounts to BillSplitHelper.splitBill and fills one entry row per returned
 * invoice. buildSplitAmountList chooses, per bill, between packing whole quantities at one
 * tax-inclusive unit price and repeatedly cutting the limit off the total. Pressing confirm redoes
 * the split from the cached strings and hands the result to sendSplitDataToCustomView, unless
 * checkDevAmountLimit finds an invoice over the device limit.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.bill.HSAmountSplitHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

/**
 * 自动金额拆分
 *
 */
public class AutoAmountSplitDialogPlugin extends AbstractHSAmountSplitPlugin {
    private static final Log LOG = LogFactory.getLog(AutoAmountSplitDialogPlugin.class);


    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String requestJsonStr = (String) customParams.get(PAGE_CACHE_REQUEST_JSON);
        LOG.info("自定义金额拆分 Auto requestJson" + requestJsonStr);
        // Cached because executeSplit and the confirm click read the request back from the page
        // cache, not from the custom parameters.
        this.getPageCache().put(PAGE_CACHE_REQUEST_JSON, requestJsonStr);

        String cacheBillStr = (String) customParams.get(PAGE_CACHE_BILL_STR);
        LOG.info("自定义金额拆分 Auto cacheBill" + cacheBillStr);
        this.getPageCache().put(PAGE_CACHE_BILL_STR, cacheBillStr);
        try {
            List<BigDecimal> splitAmountList = new ArrayList<>();
            JSONObject cacheBillJsonObject = JSON.parseObject(cacheBillStr);
            // 总额
            BigDecimal originBillTotalAmount = cacheBillJsonObject.getBigDecimal("totalamount")
                    .setScale(2, RoundingMode.HALF_UP);
            // Rounded half-up to two places, so 1234.565 becomes 1234.57, and cached as
            // ORIGIN_JSHJ so the original total stays available beside the per-invoice rows.
            this.getPageCache().put(ORIGIN_JSHJ, originBillTotalAmount.toString());
            getModel().setValue(TITLE_JSHJ, originBillTotalAmount);

            // The limit comes from the inherited setLimitAmountToView, given the device limit read
            // from the bill JSON; every split amount below is sized against it.
            BigDecimal hsAmountLimit = setLimitAmountToView(this, cacheBillStr, getEquipmentLimit(cacheBillJsonObject));
            LOG.info("自动含税拆分含税限额 " + hsAmountLimit);
            buildSplitAmountList(cacheBillStr, originBillTotalAmount, splitAmountList, hsAmountLimit);
            // Existing rows are cleared before executeSplit creates new ones, so rows from earlier
            // data do not remain.
            this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
            executeSplit(splitAmountList);
        } catch (MsgException msgException) {
            this.getView().showErrorNotification(msgException.getErrorMsg());
        } catch (Exception e) {
            LOG.error("按含税金额自动拆分异常", e);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("按含税金额自动拆分异常", "AutoAmountSplitDialogPlugin_3", "imc-sim-formplugin")
            );
        }

    }

    /**
     * Fills splitAmountList in place; callers pass an empty list and then hand it to the split
     * request. The cached JSON is turned into a sim_original_bill object so the item rows and
     * orgid can be read with typed getters.
     */
    private void buildSplitAmountList(String cacheBill, BigDecimal originBillTotalAmount, List<BigDecimal> splitAmountList, BigDecimal hsAmountLimit) {
        Map<String, Object> billMap = SerializationUtils.fromJsonString(cacheBill, Map.class);
        DynamicObject originBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // cacheBill 转为 DynamicObject
        DynamicObjectUtil.map2DynamicObject(billMap, originBill);
        DynamicObjectCollection billItems = originBill.getDynamicObjectCollection("sim_original_bill_item");
        // Set to false when any row has a zero or fractional quantity, or a zero or fractional
        // tax-inclusive unit price; the zero check keeps the unit price, later used as a divisor,
        // non-zero.
        boolean numIsInteger = true;
        // 记录各行项目的税额（取整），用于判断各行税额是否一致
        HashSet<Integer> hashSet = new HashSet<>();
        BigDecimal itemTaxUnitPrice = null;
        BigDecimal numCount = BigDecimal.ZERO;
        // After the loop itemTaxUnitPrice holds the last row's price and numCount the total
        // quantity. With no rows the set stays empty, so the limit-based split is chosen.
        for (DynamicObject billItem : billItems) {
            if (MathUtils.isZero(billItem.getBigDecimal("num")) ||
                    !MathUtils.bigDecimalIsIntegerValue(billItem.getBigDecimal("num"))) {
                numIsInteger = false;
            }
            if (MathUtils.isZero(billItem.getBigDecimal("taxunitprice")) ||
                    !MathUtils.bigDecimalIsIntegerValue(billItem.getBigDecimal("taxunitprice"))) {
                numIsInteger = false;
            }
            // intValue truncates, so 12.30 and 12.99 both record 12 and count as the same tax
            // amount.
            hashSet.add(billItem.getBigDecimal("taxamount").intValue());
            // 数量累加
            numCount = numCount.add(billItem.getBigDecimal("num"));
            // 取最后一行的含税单价
            itemTaxUnitPrice = billItem.getBigDecimal("taxunitprice");
        }

        // The rule type is looked up by the bill's organisation id; only the value "2" enables the
        // quantity-based split.
        String hsAmountSplitRuleType = HSAmountSplitHelper.getHSAmountSplitRuleType(DynamicObjectUtil.getDynamicObjectLongValue(originBill.get("orgid")));
        // 数量和含税单价均为整数、各行税额一致且拆分规则为 2 时按顶额数量拆分，否则按含税限额拆分
        if (numIsInteger && hashSet.size() == 1 && "2".equals(hsAmountSplitRuleType)) {
            getTopHSAmountByIntegerNum(splitAmountList, hsAmountLimit, itemTaxUnitPrice, numCount);
        } else {
            getHSAmountSplitList(originBillTotalAmount, splitAmountList, hsAmountLimit);
        }

    }

    /**
     * 按顶额数量拆分：每张发票放入含税限额内可容纳的最大整数数量，剩余数量单独一张票
     *
     * @param splitAmountList 拆票金额数组
     * @param hsAmountLimit   含税限额
     * @param itemTaxUnitPrice 含税单价
     * @param numCount         数量合计
     */
    private void getTopHSAmountByIntegerNum(List<BigDecimal> splitAmountList, BigDecimal hsAmountLimit, BigDecimal itemTaxUnitPrice, BigDecimal numCount) {

        // 当用户设的限额小于含税单价时，算出来的最大数量为0
        BigDecimal maxNum = hsAmountLimit.divideToIntegralValue(itemTaxUnitPrice);
        // 算出单张发票拆分的 顶额含税金额
        BigDecimal splitTopTaxAmount = maxNum.multiply(itemTaxUnitPrice);
        // maxNum is the whole number of units that fit under the limit: a limit of 1000 and a
        // price of 300 give 3 units and a top amount of 900. A limit below the price gives 0,
        // which is rejected here before it can serve as a divisor.
        if (MathUtils.isZero(maxNum)) {
            throw new MsgException(ResManager.loadKDString("顶额数量拆分，含税限额小于含税单价，无法拆分",
                    "AutoAmountSplitDialogPlugin_4", "imc-sim-formplugin"));
        }
        // Only used when the quantity divides evenly, where the two-place quotient is a whole
        // number; 9 units at 3 per invoice give 3.00, so three invoices.
        BigDecimal maxSplitCount = numCount.divide(maxNum, 2, RoundingMode.HALF_UP);
        // 拆票数量是小数则说明除不尽，剩余数量单独一张票；否则每张票都是顶额
        if (numCount.remainder(maxNum).signum() != 0) {
            // 保证除不尽的时候结尾被处理
            BigDecimal maxTopCount = numCount.divideToIntegralValue(maxNum);
            // With 10 units and 3 per invoice, maxTopCount is 3 and endNum is 1, so the list
            // becomes 900, 900, 900 and 300.
            BigDecimal endNum = numCount.subtract(maxNum.multiply(maxTopCount));
            for (int i = 0; i < maxTopCount.intValue(); i++) {
                splitAmountList.add(splitTopTaxAmount);
            }
            splitAmountList.add(endNum.multiply(itemTaxUnitPrice));
        } else {
            for (int i = 0; i < maxSplitCount.intValue(); i++) {
                splitAmountList.add(splitTopTaxAmount);
            }
        }

    }

    /**
     * 自动含税金额拆分，按照设置的含税限额进行拆分
     *
     * @param originBillTotalAmount 总额
     * @param amounts               拆票金额数组
     * @param hsAmountLimit         含税限额
     */
    private void getHSAmountSplitList(BigDecimal originBillTotalAmount, List<BigDecimal> amounts, BigDecimal hsAmountLimit) {
        // 计算剩余可能需要拆分的总金额
        BigDecimal surplusAmount = originBillTotalAmount.subtract(hsAmountLimit);
        // 判断需要拆分的发票张数，超出张数 不允许拆分
        if (surplusAmount.divide(hsAmountLimit, 2, RoundingMode.HALF_UP).compareTo(new BigDecimal(1000)) > 0) {
            // The guard divides the remainder by the limit, rounded to two places, so it rejects
            // more than 1000 further invoices; it runs again at each recursion level on a smaller
            // remainder.
            throw new MsgException(ResManager.loadKDString("拆分发票超过1000张，建议调整含税限额",
                    "AutoAmountSplitDialogPlugin_5", "imc-sim-formplugin"));
        }
        // Each call takes one full-limit invoice off the front: a total of 2500 with a limit of
        // 1000 adds 1000, recurses on 1500, adds 1000 again and ends with 500.
        amounts.add(hsAmountLimit);
        // 判定剩余可拆分金额是否大于含税限额
        if (surplusAmount.compareTo(hsAmountLimit) > 0) {
            getHSAmountSplitList(surplusAmount, amounts, hsAmountLimit);
        } else {
            // A remainder equal to the limit ends here, so a total of 2000 with a limit of 1000
            // yields exactly 1000 and 1000.
            amounts.add(surplusAmount);
        }
    }

    @Override
    public void registerListener(EventObject event) {
        // Only the confirm button is listened to; click ignores any other source.
        super.addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (BTN_CONFIRM.equals(source.getKey())) {
            // The bill and request are read back from the page cache filled in afterCreateNewData.
            // Parsing and the limit lookup sit outside the try, so their failures are not turned
            // into notifications.
            String cacheBill = getPageCache().get(PAGE_CACHE_BILL_STR);
            String requestJsonStr = getPageCache().get(PAGE_CACHE_REQUEST_JSON);
            JSONObject requestJson = JSON.parseObject(requestJsonStr);
            // A blank sim_original_bill is handed to buildSplitRequestDTO, and its invoicetype is
            // read afterwards for the device limit check.
            DynamicObject originBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            JSONObject cacheBillJsonObject = JSON.parseObject(cacheBill);
            BigDecimal originBillTotalAmount = cacheBillJsonObject.getBigDecimal("totalamount")
                    .setScale(2, RoundingMode.HALF_UP);
            // Unlike the open-time path, the limit here is read through getHSAmountLimit, and the
            // split is recomputed rather than reusing the rows already shown.
            BigDecimal hsAmountLimit = getHSAmountLimit(cacheBillJsonObject);
            List<BigDecimal> splitAmountList = new ArrayList<>();
            try {
                buildSplitAmountList(cacheBill, originBillTotalAmount, splitAmountList, hsAmountLimit);
                SplitRequestDTO splitRequestDTO = buildSplitRequestDTO(cacheBill, requestJson, originBill, splitAmountList);
                // 调用拆分接口 拿到拆分结果
                SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequestDTO);
                // 判定拆分的结果的金额是否超过限额
                if (checkDevAmountLimit(splitResponseDTO, originBill.getString("invoicetype"))) {
                    // The split result is passed on only when no invoice exceeds the device limit;
                    // otherwise checkDevAmountLimit has already shown a tip.
                    sendSplitDataToCustomView(requestJson, originBill, splitResponseDTO);
                }
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            } catch (Exception e) {
                // Other exceptions are logged without the exception object, and their own message
                // is shown.
                LOG.info("拆分异常");
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * Returns true to let the split through, or false after showing a tip for the first invoice
     * whose invoiceamount exceeds the cached device limit. Fully electronic invoice types, and
     * results whose first invoice is flagged as electronic paper, skip the check.
     */
    private boolean checkDevAmountLimit(SplitResponseDTO splitResponseDTO, String invoiceType) {
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            return true;
        }
        // The size check keeps get(0) from failing on an empty result; an empty result then skips
        // the loop and returns true.
        if (splitResponseDTO.getInvoices().size() > 0 && AllEleAuthHelper.isElePaper(splitResponseDTO.getInvoices().get(0).getString("iselepaper"))) {
            return true;
        }
        // 判定是否超出设备限额
        BigDecimal limitAmount = new BigDecimal(this.getPageCache().get(DEV_LIMIT_AMOUNT));
        // DEV_LIMIT_AMOUNT is read from the page cache as a decimal string, and invoice i is
        // matched to entry row i for the name shown in the tip.
        for(int i = 0; i<splitResponseDTO.getInvoices().size(); i++) {
                if (splitResponseDTO.getInvoices().get(i).getBigDecimal("invoiceamount").compareTo(limitAmount) > 0) {
                // A null row name becomes an empty string, so the tip still formats.
                String rowName = getModel().getValue(ROW_NAME, i) == null ? "" : (String) getModel().getValue(ROW_NAME, i);
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s 不含税金额超过设备限额，请前往 '基础资料-系统参数设置-基础信息设置' 调整含税拆分限额",
                        "AutoAmountSplitDialogPlugin_10", "imc-sim-formplugin"), rowName)
                );
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the prepared amounts to BillSplitHelper.splitBill and, when the device limit check
     * passes, writes one entry row per returned invoice. When the check fails the entry stays
     * empty, because afterCreateNewData cleared it first.
     */
    private void executeSplit(List<BigDecimal> amounts) {
        String billStr = getPageCache().get(PAGE_CACHE_BILL_STR);
        String requestJsonStr = getPageCache().get(PAGE_CACHE_REQUEST_JSON);
        JSONObject requestJson = JSON.parseObject(requestJsonStr);
        DynamicObject originBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(buildSplitRequestDTO(billStr, requestJson, originBill, amounts));
        List<DynamicObject> returnSplitInvoices = splitResponseDTO.getInvoices();
        if (checkDevAmountLimit(splitResponseDTO, originBill.getString("invoicetype"))) {
            // All rows are created in one batch first, so setValue can address each one by index
            // i.
            this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, returnSplitInvoices.size());
            this.getModel().setValue(TITLE_LENGTH, String.format(ResManager.loadKDString("共拆分为%d张发票",
                    "AutoAmountSplitDialogPlugin_8", "imc-sim-formplugin"), returnSplitInvoices.size()));
            for (int i = 0; i < returnSplitInvoices.size(); i++) {
                // Row names are numbered from 1, so the invoice at index 2 is named with 3.
                getModel().setValue(ROW_NAME, String.format(ResManager.loadKDString("发票%s",
                        "AutoAmountSplitDialogPlugin_11", "imc-sim-formplugin"), i + 1), i);
                getModel().setValue(ROW_JSHJ, returnSplitInvoices.get(i).getBigDecimal("totalamount"), i);
                getModel().setValue(ROW_BSHJE, returnSplitInvoices.get(i).getBigDecimal("invoiceamount"), i);
                getModel().setValue(ROW_TAX, returnSplitInvoices.get(i).getBigDecimal("totaltax"), i);
            }
        }
    }
}
