/*
 * Fills receivable target bills from source bills of type sim_original_bill during a push
 * conversion, acting at three conversion stages in turn. Before rows are chosen, it rejects closed
 * source bills and asks a remote ar service to check the core bill numbers found on their items.
 * After the query is built, extra source fields are added so afterConvert can read them through
 * getFldProperties. In afterConvert, fillSourceMap loads the source bills once into lookup maps
 * held by an OriginalBill2ArBillProcessDTO. Each target header and its "entry" rows are then
 * filled with exchange rate, tax rate, amounts, prices, discount-row merging and issued amounts,
 * and the row sums become the header totals.
 */
package kd.imc.sim.formplugin.bill.botp.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.dto.OriginalBill2ArBillProcessDTO;

/**
 * 发票申请单确认应收
 */
public class OriginalBill2ArBillPlugin extends AbstractConvertPlugIn {
    private static final Log LOGGER = LogFactory.getLog(OriginalBill2ArBillPlugin.class);

    /**
     * Every field added here is later read in afterConvert through e.getFldProperties(); dropping
     * one makes the matching srcfldPro.get(...) return null there. The "id" and
     * "sim_original_bill_item.id" keys tie each converted row back to the bill and item maps built
     * by fillSourceMap.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("exrate");
        e.addSrcField("exchangedate");
        e.addSrcField("quotation");
        e.addSrcField("exratetable");
        e.addSrcField("fromcurr");
        e.addSrcField("tocurr");
        e.addSrcField("billdate");
        e.addSrcField("billno");
        e.addSrcField("closestatus");
        // 产品类型
        e.addSrcField("producttype");
        e.addSrcField("num");
        e.addSrcField("taxrate");
        e.addSrcField("unpushnum");
        //外币
        e.addSrcField("foreigntotalamount");
        e.addSrcField("fromtaxamount");
        //本位币
        e.addSrcField("totalamount");
        e.addSrcField("invoiceamount");

        e.addSrcField("hsbz");
        e.addSrcField("buyerproperty");

        e.addSrcField("id");
        e.addSrcField("sim_original_bill_item.id");
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // Selected rows can repeat a bill's primary key once per item, so the keys are made
        // distinct before they go into the "in" filter.
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        String billno = "sim_original_bill";
        String str = "sim_original_bill_item.corebillno,closestatus,billno";
        DynamicObject[] bills = BusinessDataServiceHelper.load(billno, str,
                new QFilter("id", "in", selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray()).toArray());
        HashSet<String> billNos = new HashSet<>();
        // The core bill numbers are collected before the close check, but a bill with closestatus
        // "1" throws at once and stops the loop, so the remote check below never runs when any
        // selected bill is closed.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                String coreBillNo = item.getString("corebillno");
                if (StringUtils.isNotBlank(coreBillNo)) {
                    billNos.add(coreBillNo);
                }
            }
            if ("1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s已关闭，不能确认应收", "OriginalBill2ArBillPlugin_0", "imc-sim-formplugin",
                        new Object[0]), bill.getString("billno")));
            }
        }
        try {
            // The remote service is called only when at least one item carries a non-blank
            // corebillno; a null result counts as a pass.
            if (billNos.size() > 0) {
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "ar",
                        "Original2FinArCheckService", "checkSameCoreNoSalOutBill", new Object[]{billNos});
                if (null != result && !(boolean) result.get("success")) {
                    throw new KDBizException(String.valueOf(result.get("errMsg")));
                }
            }
            return;
        } catch (KDBizException ke) {
            throw ke;
        } catch (Exception ex) {
            LOGGER.info(String.format("Original2FinArCheckServiceException:%s", ex.getMessage()), ex);
            throw new KDBizException(String.format(ResManager.loadKDString("下推异常%s", "OriginalBill2ArBillPlugin_3", "imc-sim-formplugin", new Object[0])
                    , ex.getMessage()));
        }
    }

    /**
     * Fills one target header per extended entity and walks that header's entry rows. The flat
     * arBillItems array holds the entry rows of all headers, and itemEntitySeq keeps advancing
     * across headers. Header N's rows must therefore sit in the array right after header N−1's
     * rows, in the same order as each header's own "entry" collection. Per-row sums are collected
     * in the process DTO and written to the header after its rows are done.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        long startTime = System.currentTimeMillis();
        String tgtName = getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        String srcBillName = getSrcMainType().getName();
        // 源单、源单分录行及原始行与折扣行的对应关系
        OriginalBill2ArBillProcessDTO process = fillSourceMap(extendedDataEntities, srcfldPro, srcBillName);
        Map<Object, DynamicObject> billPkMap = process.getBillPkMap();
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] arBillItems = targetExtDataEntitySet.FindByEntityKey("entry");
        int itemEntitySeq = 0;
        // Every bd_taxrate record is loaded without a filter and keyed by its rate with trailing
        // zeros stripped. A stored 13.00 therefore becomes key "13", which matches a source rate
        // of "0.13" once it is scaled by 100 below.
        DynamicObject[] taxRates = BusinessDataServiceHelper.load("bd_taxrate", "taxrate", null);
        HashMap<String, DynamicObject> taxRateMap = new HashMap<>();
        for (DynamicObject obj : taxRates) {
            BigDecimal taxRate = obj.getBigDecimal("taxrate");
            if (null != taxRate) {
                taxRateMap.put(obj.getBigDecimal("taxrate").stripTrailingZeros().toPlainString(), obj);
            }
        }
        // isExcludeOne is true unless the config entry excludeNumOne is exactly "1". When it is
        // true, a row quantity of 1 is treated like an empty quantity, so the quantity gets
        // recomputed from amount and price.
        boolean isExcludeOne = !"1".equals(ImcConfigUtil.getValue("OriginalBill2ArBillNumConfig", "excludeNumOne"));
        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            List<DynamicObject> sourceBillRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            // Header-level values come from the first source row behind this target header only.
            DynamicObject sourceRow = sourceBillRows.get(0);
            dealExrate(srcfldPro, dataEntity, sourceRow);
            if (null == dataEntity.get("bizdate")) {
                dataEntity.set("bizdate"
                        , DateUtils.getDayStart((Date) srcfldPro.get("billdate").getValue(sourceRow)));
            }

            // localamt, reclocalamt, invoicedamt and invoicedlocalamt set here are provisional.
            // After the row loop they are always overwritten with the summed row values;
            // isincludetax and ispricetotal keep the values set here.
            Object invoiceAmount = srcfldPro.get("invoiceamount").getValue(sourceRow);
            Object totalAmount = srcfldPro.get("totalamount").getValue(sourceRow);
            dataEntity.set("localamt", invoiceAmount);
            dataEntity.set("reclocalamt", totalAmount);
            Object hsbz = srcfldPro.get("hsbz").getValue(sourceRow);
            dataEntity.set("isincludetax", "1".equals(hsbz));

            Object foreignTotalAmount = srcfldPro.get("foreigntotalamount").getValue(sourceRow);
            dataEntity.set("invoicedamt", foreignTotalAmount);
            dataEntity.set("invoicedlocalamt", totalAmount);
            dataEntity.set("ispricetotal", Boolean.TRUE);
            DynamicObjectCollection items = (DynamicObjectCollection) dataEntity.get("entry");
            int arItemsLength = items.size();
            BigDecimal arBillTotalRecAmount = BigDecimal.ZERO;
            BigDecimal arBillTotalLocRecAmount = BigDecimal.ZERO;
            for (int i = 0; i < arItemsLength; i++) {
                ExtendedDataEntity itemConstruct = arBillItems[itemEntitySeq];
                itemEntitySeq++;
                DynamicObject tgtEntryRow = itemConstruct.getDataEntity();
                DynamicObject source = (DynamicObject) ((List<DynamicObject>) itemConstruct.getValue("ConvertSource")).get(0);
                // The source tax rate is a decimal string such as "0.13". Multiplied by 100 it
                // gives 13.00, which is stripped to the key "13". A rate with no bd_taxrate record
                // aborts the whole conversion with the rate in the message.
                String taxRate = (String) srcfldPro.get("taxrate").getValue(source);
                BigDecimal percentTaxRate = new BigDecimal(taxRate).multiply(new BigDecimal("100"));
                String key = percentTaxRate.stripTrailingZeros().toPlainString();
                DynamicObject taxRateObj = taxRateMap.get(key);
                if (null == taxRateObj) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("未查询到税率%s", "OriginalBill2ArBillPlugin_4", "imc-sim-formplugin", new Object[0]),
                                    taxRate));
                }
                tgtEntryRow.set("taxrateid", taxRateObj);
                tgtEntryRow.set("e_taxrate", taxRateObj.get("taxrate"));
                //1.处理折扣相关数据
                dealDiscountData(srcfldPro, process, billPkMap, hsbz, tgtEntryRow, source, isExcludeOne);
                //2.处理已开票数据
                dealIssuedData(srcfldPro, process, billPkMap, hsbz, tgtEntryRow, source);
                // Each row's final amounts are added into the DTO's running totals. The two issued
                // totals are plain locals, so they start at zero for every header.
                process.setAmount(process.getAmount().add(tgtEntryRow.getBigDecimal("e_amount")));
                process.setTax(process.getTax().add(tgtEntryRow.getBigDecimal("e_tax")));
                process.setYsAmount(process.getYsAmount().add(tgtEntryRow.getBigDecimal("e_recamount")));
                process.setYsLocalAmount(process.getYsLocalAmount().add(tgtEntryRow.getBigDecimal("e_reclocalamt")));
                process.setLocalAmount(process.getLocalAmount().add(tgtEntryRow.getBigDecimal("e_localamt")));
                process.setCombineLocalAmount(process.getCombineLocalAmount().add(tgtEntryRow.getBigDecimal("e_invoicedlocalamt")));
                process.setLocalTax(process.getLocalTax().add(tgtEntryRow.getBigDecimal("e_taxlocalamt")));
                arBillTotalRecAmount = arBillTotalRecAmount.add(tgtEntryRow.getBigDecimal("e_issueinvrecamt"));
                arBillTotalLocRecAmount = arBillTotalLocRecAmount.add(tgtEntryRow.getBigDecimal("e_issueinvreclocalamt"));
            }
            dataEntity.set("invoicedamt", process.getYsAmount());
            dataEntity.set("invoicedlocalamt", process.getCombineLocalAmount());
            dataEntity.set("amount", process.getAmount());
            dataEntity.set("tax", process.getTax());
            dataEntity.set("recamount", process.getYsAmount());
            dataEntity.set("reclocalamt", process.getYsLocalAmount());
            dataEntity.set("localamt", process.getLocalAmount());
            dataEntity.set("taxlocamt", process.getLocalTax());
            dataEntity.set("issueinvrecamt", arBillTotalRecAmount);
            dataEntity.set("issueinvreclocalamt", arBillTotalLocRecAmount);
            // Resetting the DTO totals after they have been written keeps the next header from
            // starting with this header's sums.
            clearAmount(process);
            LOGGER.info("OriginalBill2ArBill:" + SerializationUtils.toJsonString(dataEntity));
            long endTime = System.currentTimeMillis();
            // startTime is taken once before the header loop, so each log line shows the time
            // elapsed since the start of afterConvert. It is not a per-header time.
            LOGGER.info("ArBill2OriginalBillBotpTime:" + (endTime - startTime));
        }
    }

    /**
     * Adds the issued amounts of the source item behind this target row. When fillSourceMap
     * recorded a discount row right after that item, the discount row's issued amounts are added
     * on top. The result is a single target row that carries the combined issued amounts of the
     * original line and its discount.
     */
    private void dealIssuedData(
            Map<String, DynamicProperty> srcfldPro,
            OriginalBill2ArBillProcessDTO process,
            Map<Object, DynamicObject> billPkMap,
            Object hsbz,
            DynamicObject tgtEntryRow,
            DynamicObject source) {
        Object sourceEntryId = srcfldPro.get("sim_original_bill_item.id").getValue(source);
        Object sourceEntityId = srcfldPro.get("id").getValue(source);
        DynamicObject bill = billPkMap.get(sourceEntityId);
        DynamicObject fromCurr = bill.getDynamicObject("fromcurr");
        boolean isFrom = CurrencyHelper.isFrom(fromCurr);
        Map<Object, DynamicObject> itemMap = process.getItemMap();
        Map<Object, Object> deducateMap = process.getDeducateMap();
        DynamicObject sourceItem = itemMap.get(sourceEntryId);
        // A source entry id missing from itemMap means the item is not in the reloaded source
        // bills, and the conversion stops rather than leave the issued fields unfilled.
        if (null == sourceItem) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString(
                                    "开票申请单明细id:%s未查到明细", "OriginalBill2ArBillPlugin_1", "imc-sim-formplugin", new Object[0]),
                            sourceEntryId));
        }
        addIssuedData(tgtEntryRow, sourceItem, isFrom);
        if (deducateMap.containsKey(sourceEntryId)) {
            Object nextRowPk = deducateMap.get(sourceEntryId);
            // A key mapped to null ends with only the original row's issued amounts added.
            if (null == nextRowPk) {
                return;
            }
            DynamicObject nextRow = itemMap.get(nextRowPk);
            if (null == nextRow) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString(
                                        "开票申请单折扣行明细id:%s未查到明细", "OriginalBill2ArBillPlugin_2", "imc-sim-formplugin", new Object[0]),
                                sourceEntryId));
            }
            addIssuedData(tgtEntryRow, nextRow, isFrom);
        }
    }

    /**
     * Adds onto the target's current values instead of replacing them, so a second call for the
     * discount row gives the combined total. For foreign-currency bills, the transaction amount,
     * tax and total come from the from* fields, while the local fields always take the local
     * issuedamount, issuedtax and issuedtotaltaxamount. The issued quantity is copied from
     * e_quantity, not summed, so the original and discount row count once.
     */
    private void addIssuedData(DynamicObject tgtEntryRow, DynamicObject oriItem, boolean isFrom) {
        if (isFrom) {
            tgtEntryRow.set("e_issueinvamt", tgtEntryRow.getBigDecimal("e_issueinvamt").add(oriItem.getBigDecimal("fromissuedamount")));
            tgtEntryRow.set("e_issueinvtax", tgtEntryRow.getBigDecimal("e_issueinvtax").add(oriItem.getBigDecimal("fromissuedtax")));
            tgtEntryRow.set("e_issueinvrecamt", tgtEntryRow.getBigDecimal("e_issueinvrecamt").add(oriItem.getBigDecimal("fromissuedtaxamount")));
        } else {
            tgtEntryRow.set("e_issueinvamt", tgtEntryRow.getBigDecimal("e_issueinvamt").add(oriItem.getBigDecimal("issuedamount")));
            tgtEntryRow.set("e_issueinvtax", tgtEntryRow.getBigDecimal("e_issueinvtax").add(oriItem.getBigDecimal("issuedtax")));
            tgtEntryRow.set("e_issueinvrecamt", tgtEntryRow.getBigDecimal("e_issueinvrecamt").add(oriItem.getBigDecimal("issuedtotaltaxamount")));
        }
        tgtEntryRow.set("e_issueinvqty", tgtEntryRow.getBigDecimal("e_quantity"));
        tgtEntryRow.set("e_issueinvlocalamt", tgtEntryRow.getBigDecimal("e_issueinvlocalamt").add(oriItem.getBigDecimal("issuedamount")));
        tgtEntryRow.set("e_issueinvlocaltax", tgtEntryRow.getBigDecimal("e_issueinvlocaltax").add(oriItem.getBigDecimal("issuedtax")));
        tgtEntryRow.set("e_issueinvreclocalamt", tgtEntryRow.getBigDecimal("e_issueinvreclocalamt").add(oriItem.getBigDecimal("issuedtotaltaxamount")));
    }

    /**
     * Zeroes only the seven running totals summed per header. The lookup maps in the DTO are kept
     * for the remaining headers.
     */
    private void clearAmount(OriginalBill2ArBillProcessDTO process) {
        process.setYsAmount(BigDecimal.ZERO);
        process.setAmount(BigDecimal.ZERO);
        process.setTax(BigDecimal.ZERO);

        process.setYsLocalAmount(BigDecimal.ZERO);
        process.setLocalAmount(BigDecimal.ZERO);
        process.setLocalTax(BigDecimal.ZERO);
        process.setCombineLocalAmount(BigDecimal.ZERO);
    }

    /**
     * 处理金额、数量、单价及折扣行数据
     */
    private void dealDiscountData(Map<String, DynamicProperty> srcfldPro,
                                  OriginalBill2ArBillProcessDTO process,
                                  Map<Object, DynamicObject> billPkMap,
                                  Object hsbz,
                                  DynamicObject tgtEntryRow,
                                  DynamicObject source,
                                  boolean isExcludeOne
    ) {
        // Amounts are rounded to the source currency's amtprecision and prices to its
        // priceprecision. The fallbacks of 2 and 8 apply only when the bill has no fromcurr.
        Object sourceEntityId = srcfldPro.get("id").getValue(source);
        Object sourceEntryId = srcfldPro.get("sim_original_bill_item.id").getValue(source);
        Object discountMode = tgtEntryRow.get("e_discountmode");
        int amtPrecision = 2;
        int pricePrecision = 8;
        DynamicObject firstRow = (DynamicObject) process.getItemMap().get(sourceEntryId);
        DynamicObject bill = billPkMap.get(sourceEntityId);
        DynamicObject fromCurr = bill.getDynamicObject("fromcurr");
        if (null != fromCurr) {
            amtPrecision = fromCurr.getInt("amtprecision");
            pricePrecision = fromCurr.getInt("priceprecision");
        }
        // 单据明细已开票数量
        BigDecimal num = tgtEntryRow.getBigDecimal("e_quantity");
        // 源单行未开票数量
        BigDecimal srcNum = (BigDecimal) srcfldPro.get("unpushnum").getValue(source);
        BigDecimal taxUnitPrice = tgtEntryRow.getBigDecimal("e_taxunitprice");
        // A zero quantity, or a quantity of 1 when isExcludeOne is set, marks the quantity as
        // empty. Together with isTaxPriceEmpty it decides, in setQuantity and setPrice, which of
        // quantity and price is derived from the other.
        boolean isNumEmpty = BigDecimalUtil.compareZero(num);
        if (isExcludeOne) {
            isNumEmpty = isNumEmpty || BigDecimal.ONE.compareTo(num) == 0;
        }
        boolean isTaxPriceEmpty = BigDecimalUtil.compareZero(taxUnitPrice);
        Object deducutedPk = process.getDeducateMap().get(sourceEntryId);
        // 有折扣行
        DynamicObject nextRow = (DynamicObject) process.getItemMap().get(deducutedPk);

        boolean isFrom = CurrencyHelper.isFrom(fromCurr);
        // For a foreign-currency bill, the transaction fields use the source row's foreign amounts
        // rounded to amtPrecision, while the local fields copy the unrounded local amounts. Tax in
        // each currency is total minus net, e.g. 113.00 − 100.00 = 13.00.
        if (CurrencyHelper.isFrom(fromCurr)) {
            //外币价税合计
            tgtEntryRow.set("e_recamount", firstRow.getBigDecimal("fromtaxamount").setScale(amtPrecision, RoundingMode.HALF_UP));
            tgtEntryRow.set("e_invoicedamt", tgtEntryRow.get("e_recamount"));
            //本位币价税合计
            tgtEntryRow.set("e_invoicedlocalamt", firstRow.getBigDecimal("taxamount"));
            tgtEntryRow.set("e_reclocalamt", tgtEntryRow.get("e_invoicedlocalamt"));
            //外币合计不含税金额
            tgtEntryRow.set("e_amount", firstRow.getBigDecimal("fromamount").setScale(amtPrecision, RoundingMode.HALF_UP));
            //本位币不含税金额
            tgtEntryRow.set("e_localamt", firstRow.getBigDecimal("amount"));
            //外币合计税额
            tgtEntryRow.set("e_tax",
                    tgtEntryRow.getBigDecimal("e_recamount").subtract(tgtEntryRow.getBigDecimal("e_amount")));
            //本位币税额
            tgtEntryRow.set("e_taxlocalamt",
                    tgtEntryRow.getBigDecimal("e_reclocalamt").subtract(tgtEntryRow.getBigDecimal("e_localamt")));
            // The first setQuantity call passes the source row's unpushnum. That value becomes the
            // quantity only when both quantity and tax price are empty.
            num = setQuantity(tgtEntryRow, srcNum, taxUnitPrice, isNumEmpty, isTaxPriceEmpty);
            taxUnitPrice = setPrice(tgtEntryRow, firstRow, pricePrecision, num, taxUnitPrice, isNumEmpty, isTaxPriceEmpty, isFrom);
        } else {
            // For a local-currency bill, the transaction and local fields hold the same unrounded
            // taxamount and amount values.
            tgtEntryRow.set("e_recamount", firstRow.getBigDecimal("taxamount"));
            //本位币价税合计
            tgtEntryRow.set("e_reclocalamt", tgtEntryRow.get("e_recamount"));
            tgtEntryRow.set("e_invoicedamt", tgtEntryRow.get("e_recamount"));
            tgtEntryRow.set("e_invoicedlocalamt", tgtEntryRow.get("e_recamount"));
            tgtEntryRow.set("e_amount", firstRow.getBigDecimal("amount"));
            tgtEntryRow.set("e_localamt", tgtEntryRow.get("e_amount"));
            tgtEntryRow.set("e_tax",
                    tgtEntryRow.getBigDecimal("e_recamount").subtract(tgtEntryRow.getBigDecimal("e_amount")));
            //本位币税额
            tgtEntryRow.set("e_taxlocalamt",
                    tgtEntryRow.getBigDecimal("e_reclocalamt").subtract(tgtEntryRow.getBigDecimal("e_localamt")));
            num = setQuantity(tgtEntryRow, srcNum, taxUnitPrice, isNumEmpty, isTaxPriceEmpty);
            taxUnitPrice = setPrice(tgtEntryRow, firstRow, pricePrecision, num, taxUnitPrice, isNumEmpty, isTaxPriceEmpty, isFrom);
        }
        // With a discount row, the target row is turned into a net row. The receivable becomes the
        // original total minus the discount, e.g. |113.00| − |11.30| = 101.70. Net amount and tax
        // become the sums of both rows' amount and tax. Without a discount row, e_discountmode is
        // set to the text "NULL".
        if (null != nextRow && (!StringUtils.isBlank(discountMode)
                || !StringUtils.isBlank((Object) process.getDeducateMap().get(sourceEntryId)))) {
            BigDecimal discountArAmount;
            BigDecimal discountRMBAmount;
            BigDecimal arAmount;
            BigDecimal rmbAmount;
            if (CurrencyHelper.isFrom(fromCurr)) {
                //折扣行 外币含税金额
                discountArAmount = nextRow.getBigDecimal("fromtaxamount").abs();
                //折扣行 人民币含税金额
                discountRMBAmount = nextRow.getBigDecimal("taxamount").abs();
                //源单原始 外币含税金额
                arAmount = firstRow.getBigDecimal("fromtaxamount").abs();
                //源单原始 人民币含税金额
                rmbAmount = firstRow.getBigDecimal("taxamount").abs();
                //折扣金额外币
                tgtEntryRow.set("e_discountamount", discountArAmount);
                tgtEntryRow.set("e_discountlocalamt", discountRMBAmount);
            } else {
                discountArAmount = nextRow.getBigDecimal("taxamount").abs();
                discountRMBAmount = discountArAmount;
                arAmount = firstRow.getBigDecimal("taxamount").abs();
                rmbAmount = arAmount;
                tgtEntryRow.set("e_discountamount", discountArAmount);
                tgtEntryRow.set("e_discountlocalamt", discountArAmount);
            }
            // 折扣后实际应收 = 原始金额 - 折扣金额
            BigDecimal recAmount = arAmount.subtract(discountArAmount);
            // Only the transaction receivable is rounded here; the local receivable computed below
            // keeps the scale of the subtraction.
            tgtEntryRow.set("e_recamount", recAmount.setScale(amtPrecision, RoundingMode.HALF_UP));

            // setQuantity runs again now that e_recamount is net and e_discountamount holds the
            // discount. A derived quantity still uses the gross total, e.g. (101.70 + 11.30) /
            // 11.30 = 10.
            num = setQuantity(tgtEntryRow, num, taxUnitPrice, isNumEmpty, isTaxPriceEmpty);
            // 已开票金额（折扣后）
            tgtEntryRow.set("e_invoicedamt", tgtEntryRow.get("e_recamount"));
            // 已开票本位币金额（人民币）  应收本位币 = 原始金额-折扣金额
            BigDecimal recRmbAmount = rmbAmount.subtract(discountRMBAmount);
            tgtEntryRow.set("e_reclocalamt", recRmbAmount);
            tgtEntryRow.set("e_invoicedlocalamt", recRmbAmount);

            String taxRateStr = firstRow.getString("taxrate");
            BigDecimal amount = firstRow.getBigDecimal("amount");
            BigDecimal tax = firstRow.getBigDecimal("tax");

            BigDecimal fromAmount = firstRow.getBigDecimal("fromamount");
            BigDecimal fromTax = firstRow.getBigDecimal("fromtax");

            BigDecimal nextAmount = nextRow.getBigDecimal("amount");
            BigDecimal nextTax = nextRow.getBigDecimal("tax");

            BigDecimal nextFromAmount = nextRow.getBigDecimal("fromamount");
            BigDecimal nextFromTax = nextRow.getBigDecimal("fromtax");

            // Local net amount and tax always add the original and discount rows. For a
            // foreign-currency bill, e_amount and e_tax then switch to the sum of the from*
            // fields.
            BigDecimal rowAmount = amount.add(nextAmount);
            BigDecimal rowTax = tax.add(nextTax);
            tgtEntryRow.set("e_localamt", rowAmount);
            tgtEntryRow.set("e_taxlocalamt", rowTax);
            if (CurrencyHelper.isFrom(fromCurr)) {
                rowAmount = fromAmount.add(nextFromAmount);
                rowTax = fromTax.add(nextFromTax);
            }
            tgtEntryRow.set("e_amount", rowAmount);
            tgtEntryRow.set("e_tax", rowTax);

            // The returned tax price is not used. This call only refreshes the row's unit prices
            // from the net amounts just written.
            setPrice(tgtEntryRow, firstRow, pricePrecision, num, taxUnitPrice, isNumEmpty, isTaxPriceEmpty, isFrom);

            // A blank discount mode is stored as "TOTAL" with the whole discount amount. Any other
            // mode is handled by dealDiscountMode; either way dealRealPrice then derives the
            // actual prices from the net receivable.
            if (StringUtils.isBlank(discountMode)) {
                tgtEntryRow.set("e_discountmode", "TOTAL");
                tgtEntryRow.set("e_discountamount", discountArAmount);
                dealRealPrice(tgtEntryRow, amtPrecision, pricePrecision, recAmount, num, taxRateStr);
                return;
            }
            dealDiscountMode(hsbz, tgtEntryRow, discountMode, firstRow, amtPrecision, nextRow, discountArAmount);
            dealRealPrice(tgtEntryRow, amtPrecision, pricePrecision, recAmount, num, taxRateStr);
            return;
        }
        tgtEntryRow.set("e_discountmode", "NULL");
    }

    // 设置单价
    private BigDecimal setPrice(DynamicObject tgtEntryRow, DynamicObject firstRow, int pricePrecision, BigDecimal num, BigDecimal taxUnitPrice, boolean isNumEmpty, boolean isTaxPriceEmpty, boolean isFrom) {
        // Fills prices only in two cases. If quantity and tax price are both empty, the source
        // row's prices are copied into any target price that is still zero (from* prices for
        // foreign currency), and the actual prices mirror them. If only the tax price is empty,
        // prices are derived from amounts; in any other case nothing is changed and the tax price
        // passed in is returned.
        if (isNumEmpty && isTaxPriceEmpty) {
            // 为空才设置
            if (BigDecimalUtil.compareZero(tgtEntryRow.getBigDecimal("e_unitprice"))) {
                BigDecimal price = firstRow.getBigDecimal("unitprice")
                        .setScale(pricePrecision, RoundingMode.HALF_UP);
                if (isFrom) {
                    price = firstRow.getBigDecimal("fromprice").setScale(pricePrecision, RoundingMode.HALF_UP);
                }
                tgtEntryRow.set("e_unitprice", price);
            }
            if (BigDecimalUtil.compareZero(tgtEntryRow.getBigDecimal("e_taxunitprice"))) {
                BigDecimal taxPrice = firstRow.getBigDecimal("taxunitprice")
                        .setScale(pricePrecision, RoundingMode.HALF_UP);
                if (isFrom) {
                    taxPrice = firstRow.getBigDecimal("fromtaxprice")
                            .setScale(pricePrecision, RoundingMode.HALF_UP);
                }
                tgtEntryRow.set("e_taxunitprice", taxPrice);
            }
            tgtEntryRow.set("e_actunitprice", tgtEntryRow.get("e_unitprice"));
            tgtEntryRow.set("e_acttaxunitprice", tgtEntryRow.get("e_taxunitprice"));
        } else if (isTaxPriceEmpty && !isNumEmpty) {
            // Example of the derived tax price: e_recamount 101.70 plus discount 11.30 gives
            // 113.00, and 113.00 divided by a quantity of 10 gives 11.3. With a non-zero discount,
            // the net amount is recomputed as 113.00 / 1.1300 = 100.00 at 2 decimals, so the unit
            // price is 10.
            BigDecimal recAmount = tgtEntryRow.getBigDecimal("e_recamount")
                    .add(tgtEntryRow.getBigDecimal("e_discountamount"));
            taxUnitPrice = recAmount.divide(num, pricePrecision, RoundingMode.HALF_UP);
            BigDecimal amount = tgtEntryRow.getBigDecimal("e_amount");
            if (!BigDecimalUtil.compareZero(tgtEntryRow.getBigDecimal("e_discountamount"))) {
                BigDecimal taxRate = tgtEntryRow.getBigDecimal("e_taxrate")
                        .divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
                amount = recAmount.divide(taxRate.add(BigDecimal.ONE), 2, RoundingMode.HALF_UP);
            }
            BigDecimal price = amount.divide(num, pricePrecision, RoundingMode.HALF_UP);
            tgtEntryRow.set("e_unitprice", price);
            tgtEntryRow.set("e_taxunitprice", taxUnitPrice);
            tgtEntryRow.set("e_actunitprice", price);
            tgtEntryRow.set("e_acttaxunitprice", taxUnitPrice);
        }
        return taxUnitPrice;
    }

    // 设置数量
    private BigDecimal setQuantity(DynamicObject tgtEntryRow, BigDecimal num, BigDecimal taxUnitPrice, boolean isNumEmpty, boolean isTaxPriceEmpty) {
        // Returns the quantity the caller should use from now on. If quantity and tax price are
        // both empty, the num passed in is written as the quantity and the invoiced quantity. If
        // only the quantity is empty, it is derived as (e_recamount + e_discountamount) /
        // taxUnitPrice to 8 decimals, e.g. 113.00 / 11.3 = 10. Otherwise the row's existing
        // e_quantity is kept and returned.
        if (isNumEmpty && isTaxPriceEmpty) {
            // 处理数量
            tgtEntryRow.set("e_quantity", num);
            tgtEntryRow.set("e_invoicedqty", num);
        } else if (isNumEmpty && !isTaxPriceEmpty) {
            num = tgtEntryRow.getBigDecimal("e_recamount").add(tgtEntryRow.getBigDecimal("e_discountamount"))
                    .divide(taxUnitPrice, 8, RoundingMode.HALF_UP);
            // 处理数量
            tgtEntryRow.set("e_quantity", num);
            tgtEntryRow.set("e_invoicedqty", num);
        } else {
            // 单据明细已开票数量
            num = tgtEntryRow.getBigDecimal("e_quantity");
        }
        return num;
    }

    /**
     * Derives the actual prices from the net receivable. Example: 101.70 / 10 gives an actual tax
     * price of 10.17. Dividing by (1 + taxRateStr) with a fractional rate such as "0.13" gives
     * 101.70 / 1.13 = 90.00 net, so the actual unit price is 9.00.
     */
    private void dealRealPrice(DynamicObject tgtEntryRow, int amtPrecision, int pricePrecision,
                               BigDecimal recAmount, BigDecimal num, String taxRateStr) {
        //实际含税单价
        BigDecimal realTaxPrice = recAmount.divide(num, pricePrecision, RoundingMode.HALF_UP);
        // 实际不含税单价
        BigDecimal recAmountExcludTax = recAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxRateStr)),
                amtPrecision, RoundingMode.HALF_UP);
        BigDecimal realPrice = recAmountExcludTax.divide(num, pricePrecision, RoundingMode.HALF_UP);
        tgtEntryRow.set("e_actunitprice", realPrice);
        tgtEntryRow.set("e_acttaxunitprice", realTaxPrice);
    }

    /**
     * Stores the discount in the form its mode needs. PERCENT is the discount row's absolute local
     * taxamount over the original row's, e.g. 11.30 / 113.00 = 0.1000 → 10.00. PERUNIT is the
     * discount per unit of e_quantity: as is when hsbz is "1", else taken net of tax, e.g. 11.30 /
     * 10 = 1.13, then 1.13 / 1.13 = 1.00. GIFT marks the row as a present. Every mode ends by
     * writing discountArAmount to e_discountamount.
     */
    private void dealDiscountMode(Object hsbz, DynamicObject tgtEntryRow, Object discountMode, DynamicObject firstRow, int amtPrecision,
                                  DynamicObject nextRow, BigDecimal discountArAmount) {
        String taxRateStr = firstRow.getString("taxrate");
        BigDecimal taxAmount = nextRow.getBigDecimal("taxamount").abs();
        BigDecimal firstAmount = firstRow.getBigDecimal("taxamount").abs();
        if ("PERCENT".equals(discountMode)) {
            BigDecimal rate = taxAmount.divide(firstAmount, 4, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal("100"));
            tgtEntryRow.set("e_discountrate", rate);
        }
        if ("PERUNIT".equals(discountMode)) {
            BigDecimal discountUnitRate;
            if ("1".equals(hsbz)) {
                discountUnitRate = discountArAmount
                        .divide(tgtEntryRow.getBigDecimal("e_quantity"), amtPrecision, RoundingMode.HALF_UP);
            } else {
                // 先保留20位精度，再换算为不含税
                discountUnitRate = discountArAmount
                        .divide(tgtEntryRow.getBigDecimal("e_quantity"), 20, RoundingMode.HALF_UP);
                discountUnitRate = discountUnitRate.divide(BigDecimal.ONE.add(new BigDecimal(taxRateStr)),
                        amtPrecision, RoundingMode.HALF_UP);
            }
            tgtEntryRow.set("e_discountrate", discountUnitRate);
        }
        if ("GIFT".equals(discountMode)) {
            tgtEntryRow.set("e_ispresent", Boolean.TRUE);
        }
        tgtEntryRow.set("e_discountamount", discountArAmount);
    }

    /**
     * Gathers the bill ids behind every converted header and loads each source bill once with its
     * full entity type. It builds three maps: bill id → bill, item id → item across all loaded
     * bills, and original item id → discount item id. The later steps read these maps instead of
     * querying per row.
     */
    public OriginalBill2ArBillProcessDTO fillSourceMap(ExtendedDataEntity[] extendedDataEntities,
                                                       Map<String, DynamicProperty> srcfldPro,
                                                       String srcBillName) {
        OriginalBill2ArBillProcessDTO process = new OriginalBill2ArBillProcessDTO();
        HashSet<Object> sourceBillPks = new HashSet<>();
        for (ExtendedDataEntity entity : extendedDataEntities) {
            List<DynamicObject> sourceBillRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            for (DynamicObject sourceBillRow : sourceBillRows) {
                sourceBillPks.add(srcfldPro.get("id").getValue(sourceBillRow));
            }
        }
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceBillPks.toArray(new Object[]{}),
                EntityMetadataCache.getDataEntityType(srcBillName));
        HashMap<Object, Object> deducateMap = new HashMap<>();
        HashMap<Object, DynamicObject> itemMap = new HashMap<>();
        HashMap<Object, DynamicObject> billPkMap = new HashMap<>();
        for (DynamicObject sourceBill : sourceBills) {
            billPkMap.put(sourceBill.getPkValue(), sourceBill);
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("sim_original_bill_item");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject item = entry.get(i);
                itemMap.put(item.getPkValue(), item);
                // A rowtype of "1" marks a discount row, which is linked to the item just before
                // it in the same entry collection. The link is only correct while each discount
                // row directly follows its original row.
                if ("1".equals(item.getString("rowtype"))) {
                    // 折扣行紧跟在其原始行之后
                    Object lastRowPk = entry.get(i - 1).getPkValue();
                    deducateMap.put(lastRowPk, item.getPkValue());
                }
            }
        }
        process.setBillPkMap(billPkMap);
        process.setDeducateMap(deducateMap);
        process.setItemMap(itemMap);
        return process;
    }

    /**
     * The target's exchange rate is filled only when it is zero or empty, so a rate already mapped
     * by the conversion is kept. The source exrate is used when non-zero, and 1 otherwise.
     */
    private void dealExrate(Map<String, DynamicProperty> srcfldPro, DynamicObject dataEntity,
                            DynamicObject sourceRow) {
        BigDecimal exChangeRate = (BigDecimal) dataEntity.get("exchangerate");
        if (!BigDecimalUtil.compareZero(exChangeRate)) {
            return;
        }
        BigDecimal exRate = (BigDecimal) srcfldPro.get("exrate").getValue(sourceRow);
        if (BigDecimalUtil.compareZero(exRate)) {
            exRate = BigDecimal.ONE;
        }
        dataEntity.set("exchangerate", exRate);
    }
}
