/*
 * Runs a dialog that lets the user assign negative invoice rows to positive rows that have the
 * same tax rate, and then rebuilds the merged invoice to match. On creation it reads the invoice
 * JSON from the form's custom parameters, folds each rowtype "2" item together with the discount
 * item that follows it, and fills a negative grid and a positive grid. The "ok" operation moves a
 * user-entered negative amount from the selected negative row to the selected positive row and
 * records the pair as JSON in the page cache. The "cancel" operation reverts every recorded pair
 * of the selected positive row. Clicking btnok requires every negative row to be fully assigned.
 * It then rebuilds the merged invoice's items and relation list, adding rowtype "1" discount lines
 * and retargeted relations, returns the parameters to the parent view and closes.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.SpecifiedDiscountRelationDTO;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitWorkBenchMergeHelper;

public class BillSplitWorkbenchSpecifiedDiscountRowPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the JSON list of SpecifiedDiscountRelationDTO records. specifiedDiscount
     * writes the list; unSpecifiedDiscount and createInvoiceItemsAndRelation read it back.
     */
    private static final String POSITIVE_RELATION = "positive_relation";

    /**
     * Field keys of the negative grid. NEGATIVE_UNSPECIFIED starts at the row's signed
     * tax-inclusive amount and shrinks towards zero. NEGATIVE_SPECIFIED and NEGATIVE_SPECIFIED_TAX
     * collect the signed amounts and tax already moved to positive rows.
     */
    private static class NegativeEntry {
        private static final String ENTRY_NAME = "negativeentry";
        private static final String NEGATIVEID = "negativeid";
        private static final String NEGATIVEDISCOUNTID = "negativediscountid";
        private static final String NEGATIVE_BILLNO = "negative_billno";
        private static final String NEGATIVE_GOODSNAME = "negative_goodsname";
        private static final String NEGATIVE_TAXRATE = "negative_taxrate";
        private static final String NEGATIVE_TAX = "negative_tax";
        private static final String NEGATIVE_SPECIFIED_TAX = "negative_specified_tax";
        private static final String NEGATIVE_TAXAMOUNT = "negative_taxamount";
        private static final String NEGATIVE_SPECIFIED = "negative_specified";
        private static final String NEGATIVE_UNSPECIFIED = "negative_unspecified";
    }

    /**
     * Field keys of the positive grid. POSITIVE_SPECIFI is the amount the user types for one
     * assignment. POSITIVE_SPECIFIED is the absolute total assigned so far, and
     * POSITIVE_UNSPECIFIED is the remaining capacity: the tax amount plus the discount amount,
     * less what has been assigned.
     */
    private static class PositiveEntry {
        private static final String ENTRY_NAME = "positiveentry";
        private static final String POSITIVEID = "positiveid";
        private static final String POSITIVEDISCOUNTID = "positivediscountid";
        private static final String POSITIVE_BILLNO = "positive_billno";
        private static final String POSITIVE_GOODSNAME = "positive_goodsname";
        private static final String POSITIVE_TAXRATE = "positive_taxrate";
        private static final String POSITIVE_TAXAMOUNT = "positive_taxamount";
        private static final String POSITIVE_DISCOUNTAMOUNT = "positive_discountamount";
        private static final String POSITIVE_SPECIFIED = "positive_specified";
        private static final String POSITIVE_UNSPECIFIED = "positive_unspecified";

        private static final String POSITIVE_SPECIFI = "positive_specifi";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes the three totals as ready-made strings, and the labels show them
        // unchanged.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        ((Label) this.getControl("allamountlabel")).setText((String) customParams.get("allAmount"));
        ((Label) this.getControl("alltaxlabel")).setText((String) customParams.get("allTax"));
        ((Label) this.getControl("alltaxamountlabel")).setText((String) customParams.get("allTaxAmount"));
        this.setPositiveAndNegativeEntry(customParams);
    }

    /**
     * Walks the treatmentInvoiceList map keyed by bill id. Each invoice is paired by position with
     * the invoice under origin_treatmentInvoiceList that has the same bill id, whose items supply
     * the bill numbers. The origin map therefore needs the same bill ids and at least as many
     * invoices per id.
     */
    private void setPositiveAndNegativeEntry(Map<String, Object> customParams) {
        JSONObject billInvoiceJson = (JSONObject) customParams.get("treatmentInvoiceList");
        // With no invoice list, both grids stay empty.
        if (billInvoiceJson == null) {
            return;
        }
        JSONObject originBillInvoicceJson = (JSONObject) customParams.get("origin_treatmentInvoiceList");
        Set<String> billIdSet = billInvoiceJson.keySet();
        for (String billId : billIdSet) {
            JSONArray invoiceArr = billInvoiceJson.getJSONArray(billId);
            JSONArray originInvoiceArr = originBillInvoicceJson.getJSONArray(billId);
            for (int invoiceIndex = 0; invoiceIndex < invoiceArr.size(); invoiceIndex++) {
                JSONObject invoice = invoiceArr.getJSONObject(invoiceIndex);
                JSONArray originItems = originInvoiceArr.getJSONObject(invoiceIndex).getJSONArray("items");
                JSONArray items = invoice.getJSONArray("items");

                // 计算正负对应关系
                for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                    JSONObject item = items.getJSONObject(itemIndex);
                    // Bill numbers of the origin rows that make up this item; they are joined with
                    // "、" for display.
                    Set<String> billNo = getBillNo(originItems, item);
                    // A rowtype "2" item is followed by its discount item, and the pair becomes
                    // one grid row; the discount item is skipped by the extra itemIndex++ below.
                    // For example, item 100 with discount -30 sums to 70, giving a positive row
                    // with discount amount -30. Item 100 with discount -120 sums to -20, giving a
                    // negative row with tax amount -20 and the two taxes added.
                    if ("2".equals(item.getString("rowtype"))) {
                        JSONObject discountItem = items.getJSONObject(itemIndex + 1);
                        // 合计负数
                        BigDecimal remainTaxAmount = item.getBigDecimal("taxamount").add(discountItem.getBigDecimal("taxamount"));
                        billNo.addAll(getBillNo(originItems, discountItem));
                        // A net-negative pair is rewritten as one negative item, and the discount
                        // item's id is kept as negativediscountid so that its relations can be
                        // found later.
                        if (remainTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                            item.put("taxamount", remainTaxAmount);
                            item.put("tax", item.getBigDecimal("tax").add(discountItem.getBigDecimal("tax")));
                            item.put("id", item.getString("id"));
                            item.put("negativediscountid", discountItem.get("id"));
                        } else {
                            item.put("discountamount", discountItem.get("taxamount"));
                            item.put("positivediscountid", discountItem.get("id"));
                        }
                        itemIndex++;
                    }

                    // 按正负分别放入对应分录
                    if (item.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO) < 0) {
                        int index = this.getModel().createNewEntryRow(NegativeEntry.ENTRY_NAME);
                        this.getModel().setValue(NegativeEntry.NEGATIVEID, item.getString("id"), index);
                        this.getModel().setValue(NegativeEntry.NEGATIVEDISCOUNTID, item.getString("negativediscountid"), index);
                        this.getModel().setValue(NegativeEntry.NEGATIVE_BILLNO, String.join("、", billNo), index);
                        this.getModel().setValue(NegativeEntry.NEGATIVE_GOODSNAME, item.getString("goodsname"), index);
                        this.getModel().setValue(NegativeEntry.NEGATIVE_TAXRATE, item.getString("taxrate"), index);
                        this.getModel().setValue(NegativeEntry.NEGATIVE_TAXAMOUNT, item.getBigDecimal("taxamount"), index);
                        this.getModel().setValue(NegativeEntry.NEGATIVE_TAX, item.getBigDecimal("tax"), index);
                        // A new negative row starts fully unassigned, so its unspecified amount
                        // equals its negative tax amount.
                        this.getModel().setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, item.getBigDecimal("taxamount"), index);
                    } else {
                        int index = this.getModel().createNewEntryRow(PositiveEntry.ENTRY_NAME);
                        this.getModel().setValue(PositiveEntry.POSITIVEID, item.getString("id"), index);
                        this.getModel().setValue(PositiveEntry.POSITIVEDISCOUNTID, item.getString("positivediscountid"), index);
                        this.getModel().setValue(PositiveEntry.POSITIVE_BILLNO, String.join("、", billNo), index);
                        this.getModel().setValue(PositiveEntry.POSITIVE_GOODSNAME, item.getString("goodsname"), index);
                        this.getModel().setValue(PositiveEntry.POSITIVE_TAXRATE, item.getString("taxrate"), index);

                        // The positive row's capacity to absorb negative amounts is its tax amount
                        // plus its negative discount, for example 100 + (-30) = 70.
                        BigDecimal taxAmount = item.getBigDecimal("taxamount");
                        BigDecimal discountAmount = item.getBigDecimal("discountamount");

                        this.getModel().setValue(PositiveEntry.POSITIVE_TAXAMOUNT, taxAmount, index);
                        this.getModel().setValue(PositiveEntry.POSITIVE_DISCOUNTAMOUNT, discountAmount, index);
                        this.getModel().setValue(PositiveEntry.POSITIVE_UNSPECIFIED, taxAmount.add(discountAmount), index);
                    }
                }
            }
        }
    }

    /**
     * Collects the billNo of every origin item whose id occurs as a substring of this item's id
     * string. An item whose id joins several origin ids therefore yields all of their bill
     * numbers. The returned set is mutable, and the caller adds to it.
     */
    private Set<String> getBillNo(JSONArray originItems, JSONObject item) {
        String itemIds = item.getString("id");
        Set<String> billNoSet = new HashSet<>(originItems.size());
        for (int i = 0; i < originItems.size(); i++) {
            JSONObject originItem = originItems.getJSONObject(i);
            if (itemIds.contains(originItem.getString("id"))) {
                billNoSet.add(originItem.getString("billNo"));
            }
        }
        return billNoSet;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Preselects the first negative row so that specifiedDiscount can read getSelectRows()[0].
        EntryGrid grid = this.getControl("negativeentry");
        grid.selectRows(0);

    }

    @Override
    public void registerListener(EventObject e) {
        // Only btnok gets a click handler; click runs the final completeness check and builds the
        // output.
        addClickListeners("btnok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When a positive number is entered into POSITIVE_SPECIFI, every positive value in that
        // column on every row is replaced by its negation. Entries are thereby kept negative,
        // matching the sign of the negative rows; for example, typing 50 leaves -50.
        if (PositiveEntry.POSITIVE_SPECIFI.equals(e.getProperty().getName())) {
            // Only the first change in the set is examined.
            ChangeData changeData = e.getChangeSet()[0];
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            if (newValue.compareTo(BigDecimal.ZERO) > 0) {
                EntryGrid grid = this.getControl(PositiveEntry.ENTRY_NAME);
                DynamicObject[] positiveEntry = grid.getEntryData().getDataEntitys();
                for (int i = 0; i < positiveEntry.length; i++) {
                    // 将大于0的数 取反
                    BigDecimal specifi = (BigDecimal) this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFI, i);
                    if (!MathUtils.isNullOrZero(specifi) && specifi.compareTo(BigDecimal.ZERO) > 0) {
                        this.getModel().setValue(PositiveEntry.POSITIVE_SPECIFI,specifi.negate(), i);
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // "ok" performs one assignment and "cancel" reverts the selected positive row; other
        // operation keys are ignored.
        switch (operateKey) {
            case "ok":
                specifiedDiscount();
                break;
            case "cancel":
                unSpecifiedDiscount();
                break;
            default:
                break;
        }
    }

    /**
     * 指定折扣
     */
    private void specifiedDiscount() {
        // Checks, in order: a positive row is selected, the entry is non-zero and negative, both
        // rows have the same tax rate, and the entry fits both the negative row's remainder and
        // the positive row's capacity. It then updates both rows' totals and the cached relation
        // list.
        EntryGrid negativeEntry = this.getControl("negativeentry");
        // Relies on a negative row being selected; afterBindData preselects row 0.
        int negativeIndex = negativeEntry.getSelectRows()[0];
        EntryGrid positiveEntry = this.getControl("positiveentry");
        int[] positiveRows = positiveEntry.getSelectRows();
        if (positiveRows.length == 0) {
            return;
        }
        int positiveIndex = positiveRows[0];
        // 当前用户指定金额
        BigDecimal specifi = (BigDecimal) this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFI, positiveIndex);
        // A zero entry means there is nothing to assign.
        if (specifi.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // propertyChanged normally negates positive entries already; this guard rejects any
        // positive value that remains.
        if (specifi.compareTo(BigDecimal.ZERO) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写负数的金额", "BillSplitWorkbenchSpecifiedDiscountRowPlugin_0", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // 比较当前选中的两行的税率是否相同
        String taxRateStr = (String) this.getModel().getValue(PositiveEntry.POSITIVE_TAXRATE, positiveIndex);
        // The tax rates are compared as the raw strings stored in the two grids.
        if (!taxRateStr.equals(this.getModel().getValue(NegativeEntry.NEGATIVE_TAXRATE, negativeIndex))) {
            this.getView().showTipNotification(ResManager.loadKDString("选中的负数行与指定正数行税率不同，无法指定",
                    "BillSplitWorkbenchSpecifiedDiscountRowPlugin_1", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // 指定金额大于负数行待指定含税金额禁止操作
        BigDecimal negativeUnSpecified = (BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_UNSPECIFIED, negativeIndex);
        // Both values are negative, so "less than" means larger in magnitude. With -80 remaining,
        // an entry of -100 is rejected and -50 is accepted.
        if (specifi.compareTo(negativeUnSpecified) < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本次指定金额不能大于选中负数行待指定含税金额",
                    "BillSplitWorkbenchSpecifiedDiscountRowPlugin_2", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // 判断正数行可指定金额是否大于当前指定金额
        BigDecimal specifiedAmount = (BigDecimal) this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFIED, positiveIndex);
        BigDecimal unSpecifiedAmount = (BigDecimal) this.getModel().getValue(PositiveEntry.POSITIVE_UNSPECIFIED, positiveIndex);
        // Capacity is kept as a positive number, so the entry is compared by absolute value. With
        // capacity 70, -50 passes and -80 is rejected.
        if (specifi.abs().compareTo(unSpecifiedAmount) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("本次指定金额不能大于当前正数行可被指定金额",
                    "BillSplitWorkbenchSpecifiedDiscountRowPlugin_3", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // 正数行 已指定金额 = 已指定金额+当前指定金额   可指定金额 = 可指定金额-当前指定金额
        this.getModel().setValue(PositiveEntry.POSITIVE_SPECIFIED, specifiedAmount.add(specifi.abs()), positiveIndex);
        this.getModel().setValue(PositiveEntry.POSITIVE_UNSPECIFIED, unSpecifiedAmount.subtract(specifi.abs()), positiveIndex);

        // 负数行 已指定金额 = 已指定金额+当前指定金额  待指定金额 = 待指定金额-当前指定金额
        BigDecimal negativeSpecified = (BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED, negativeIndex);
        this.getModel().setValue(NegativeEntry.NEGATIVE_SPECIFIED, negativeSpecified.add(specifi), negativeIndex);
        BigDecimal negativeUnSpecifiedAmount = negativeUnSpecified.subtract(specifi);
        this.getModel().setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, negativeUnSpecified.subtract(specifi), negativeIndex);

        // 本次指定金额的税额
        BigDecimal specifyTax;
        // 负数行待指定含税金额等于0 需重新计算 指定税额 = 负数行税额 - 负数行已指定税额
        if (negativeUnSpecifiedAmount.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal tax = (BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_TAX, negativeIndex);
            specifyTax = tax.subtract((BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, negativeIndex));
        } else {
            BigDecimal taxRate = new BigDecimal(taxRateStr);
            specifyTax = specifi.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
        }


        this.getModel().setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, negativeUnSpecifiedAmount, negativeIndex);
        this.getModel().setValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX,
                ((BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, negativeIndex)).add(specifyTax),
                negativeIndex);

        // The ids pair the negative row (source) with the positive row (target) in the relation
        // record.
        String negativeId = (String) this.getModel().getValue(NegativeEntry.NEGATIVEID, negativeIndex);
        String positiveId = (String) this.getModel().getValue(PositiveEntry.POSITIVEID, positiveIndex);
        String positiveRelation = this.getPageCache().get(POSITIVE_RELATION);

        // 记录关系，便于后期取消指定
        List<SpecifiedDiscountRelationDTO> relationList = JSONObject.parseArray(positiveRelation, SpecifiedDiscountRelationDTO.class);
        relationList = relationList == null ? new ArrayList<>() : relationList;
        // Repeated assignments between the same negative and positive row are added into one
        // record. A new record also stores the negative row's grid index, which
        // unSpecifiedDiscount uses to find that row again.
        Optional<SpecifiedDiscountRelationDTO> first = relationList.stream().filter(relation -> relation.getsBillId().equals(negativeId) && relation.gettBillId().equals(positiveId)).findFirst();
        if (first.isPresent()) {
            SpecifiedDiscountRelationDTO relation = first.get();
            relation.setSpecifiedAmount(relation.getSpecifiedAmount().add(specifi));
            relation.setSpecifiedTax(relation.getSpecifiedTax().add(specifyTax));
        } else {
            relationList.add(new SpecifiedDiscountRelationDTO(negativeId, positiveId, negativeIndex,
                    specifi, specifyTax));
        }
        this.getPageCache().put(POSITIVE_RELATION, JSONObject.toJSONString(relationList));
        // Clears the entry field so the row is ready for another assignment. The message shows the
        // amount rounded to 2 places.
        this.getModel().setValue(PositiveEntry.POSITIVE_SPECIFI, BigDecimal.ZERO, positiveIndex);
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("指定成功，本次已指定%s",
                "BillSplitWorkbenchSpecifiedDiscountRowPlugin_7", "imc-sim-formplugin", new Object[0]),
                specifi.setScale(2, RoundingMode.HALF_UP)));
    }


    /**
     * 取消指定折扣
     */
    private void unSpecifiedDiscount() {
        // 获取已指定金额
        EntryGrid grid = this.getControl("positiveentry");
        // Reverts every assignment made to the selected positive row. Its capacity is restored to
        // tax amount plus discount, and each cached record of that row is subtracted from the
        // negative row at the record's stored index.
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        int selectIndex = selectRows[0];
        BigDecimal positiveSpecifiedAmount = (BigDecimal) this.getModel().getValue(PositiveEntry.POSITIVE_SPECIFIED, selectIndex);
        // If nothing has been assigned to the row, there are no records to revert.
        if (positiveSpecifiedAmount.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // Capacity is recomputed from the base fields, which gives the same value
        // setPositiveAndNegativeEntry first wrote.
        BigDecimal taxAmount = ((BigDecimal) this.getModel().getValue(PositiveEntry.POSITIVE_TAXAMOUNT, selectIndex))
                .add(((BigDecimal) this.getModel().getValue(PositiveEntry.POSITIVE_DISCOUNTAMOUNT, selectIndex)));
        this.getModel().setValue(PositiveEntry.POSITIVE_SPECIFIED, BigDecimal.ZERO, selectIndex);
        this.getModel().setValue(PositiveEntry.POSITIVE_UNSPECIFIED, taxAmount, selectIndex);

        //取消负数行指定金额
        String positiveId = (String) this.getModel().getValue(PositiveEntry.POSITIVEID, selectIndex);
        List<SpecifiedDiscountRelationDTO> relationList = JSONObject.parseArray(this.getPageCache().get(POSITIVE_RELATION), SpecifiedDiscountRelationDTO.class);
        List<SpecifiedDiscountRelationDTO> relations = relationList.stream().filter(relation -> relation.gettBillId().equals(positiveId)).collect(Collectors.toList());
        for (SpecifiedDiscountRelationDTO relation : relations) {
            // 负数行下标
            Integer index = relation.getIndex();

            BigDecimal specifiedAmount = (BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED, index);
            BigDecimal unSpecifiedAmount = (BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_UNSPECIFIED, index);
            BigDecimal specifiedTax = (BigDecimal) this.getModel().getValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, index);

            // For example, a negative row with specified -50 and unspecified -30 has a record of
            // -50 reverted, leaving specified 0 and unspecified -80. Its tax total is reduced by
            // the recorded tax in the same way.
            this.getModel().setValue(NegativeEntry.NEGATIVE_SPECIFIED, specifiedAmount.subtract(relation.getSpecifiedAmount()), index);
            this.getModel().setValue(NegativeEntry.NEGATIVE_UNSPECIFIED, unSpecifiedAmount.add(relation.getSpecifiedAmount()), index);
            this.getModel().setValue(NegativeEntry.NEGATIVE_SPECIFIED_TAX, specifiedTax.subtract(relation.getSpecifiedTax()), index);
        }
        // Only this positive row's records are dropped; records for other positive rows stay in
        // the cache.
        relationList.removeAll(relations);
        this.getPageCache().put(POSITIVE_RELATION, JSONObject.toJSONString(relationList));
        this.getView().showSuccessNotification(ResManager.loadKDString("取消指定成功",
                "BillSplitWorkbenchSpecifiedDiscountRowPlugin_5", "imc-sim-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        // 判断负数行是否都已经被指定完成
        EntryGrid negativeEntry = this.getControl("negativeentry");
        DynamicObject[] negativeObjs = negativeEntry.getEntryData().getDataEntitys();
        for (int i = 0; i < negativeObjs.length; i++) {
            BigDecimal unspecifiedAmount = negativeObjs[i].getBigDecimal(NegativeEntry.NEGATIVE_UNSPECIFIED);
            if (unspecifiedAmount.compareTo(BigDecimal.ZERO) != 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行待指定负数行的待指定含税金额不为0",
                        "BillSplitWorkbenchSpecifiedDiscountRowPlugin_6", "imc-sim-formplugin", new Object[0]),
                        i + 1));
                return;
            }
        }
        this.createInvoiceItemsAndRelation();
    }

    private void createInvoiceItemsAndRelation() {
        // Uses only the first bill id and its first invoice as the merged invoice. Its items are
        // rebuilt in positive-grid order: each positive item, then its discount item if it has
        // one, then discount lines from its assignments. Negative items are not copied across;
        // their amounts reappear through those discount lines and through the relations that
        // dealRelations retargets.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 待处理合并发票
        JSONObject billInvoiceJson = (JSONObject) customParams.get("treatmentInvoiceList");
        String mergeBillId = billInvoiceJson.keySet().toArray(new String[0])[0];
        // 根据uuid获取正常明细行 用于生成特殊的正负行
        JSONObject mergeInvoice = billInvoiceJson.getJSONArray(mergeBillId).getJSONObject(0);
        // Indexes the merged invoice's items by id; if an id repeats, the first item is kept.
        Map<String, JSONObject> idItemsMap = mergeInvoice.getJSONArray("items").stream().map(o -> (JSONObject) o).collect(Collectors.toMap(k -> k.getString("id"), v -> v, (v1, v2) -> v1));

        // Relation entries under the "invRealtion" key are grouped by bill id. Each entry's
        // tdetailid names the item it belongs to.
        JSONObject invRelation = (JSONObject) customParams.get("invRealtion");
        List<JSONObject> relationList = invRelation.getJSONArray(mergeBillId).stream().map(o -> (JSONObject) o).collect(Collectors.toList());
        List<SpecifiedDiscountRelationDTO> specifiedDiscountRelationList = JSONObject.parseArray(this.getPageCache().get(POSITIVE_RELATION), SpecifiedDiscountRelationDTO.class);
        EntryGrid entry = this.getControl(PositiveEntry.ENTRY_NAME);
        DynamicObject[] positiveEntry = entry.getEntryData().getDataEntitys();

        JSONArray newItems = new JSONArray();
        JSONArray newRelations = new JSONArray();
        // 当前发票已指定负数行关系，因为要生成特殊的正负行，所以关系id发生变化
        List<SpecifiedDiscountRelationDTO> relationArr = new ArrayList<>();
        for (DynamicObject positive : positiveEntry) {
            // 根据id获取当前正数行对应的明细和关系
            String positiveId = positive.getString(PositiveEntry.POSITIVEID);
            JSONObject normalItem = idItemsMap.get(positiveId);
            newItems.add(normalItem);
            // Relations of a copied positive item are carried over unchanged.
            newRelations.addAll(relationList.stream().filter(relation -> relation.getString("tdetailid").equals(normalItem.getString("id"))).collect(Collectors.toList()));

            // 若存在正数对应的正数折扣行，也保存明细和关系
            String discountId = positive.getString(PositiveEntry.POSITIVEDISCOUNTID);
            if (StringUtils.isNotBlank(discountId)) {
                JSONObject originDiscountItem = idItemsMap.get(discountId);
                newItems.add(originDiscountItem);
                // Relations of the positive row's own discount item are carried over unchanged as
                // well.
                newRelations.addAll(relationList.stream().filter(relation -> relation.getString("tdetailid").equals(originDiscountItem.getString("id"))).collect(Collectors.toList()));
            }
            // 如果已指定，则需要新增一条特殊行用于生成负数行，且记录关系
            BigDecimal specifiedAmount = positive.getBigDecimal(PositiveEntry.POSITIVE_SPECIFIED);
            // Only positive rows that received assignments get discount lines, built from the
            // cached records that target this row.
            if (specifiedAmount.compareTo(BigDecimal.ZERO) != 0) {
                List<SpecifiedDiscountRelationDTO> specifiedDiscountRelations = specifiedDiscountRelationList.stream().filter(relation -> relation.gettBillId().equals(positiveId)).collect(Collectors.toList());
                relationArr.addAll(dealSpecifiedDiscountRow(newItems, normalItem, specifiedDiscountRelations));
            }

        }
        // 生成正数行对应负数行的关系
        newRelations.addAll(dealRelations(relationList, relationArr));
        // Writes the rebuilt items and relations back into the same JSON objects, hands the
        // parameters to the parent view, and closes the dialog.
        mergeInvoice.put("mergelable", "1");
        mergeInvoice.put("items", newItems);
        invRelation.put(mergeBillId, newRelations);
        customParams.put("treatmentInvoiceList", billInvoiceJson);
        customParams.put("invRealtion", invRelation);
        this.getView().returnDataToParent(customParams);
        this.getView().close();
    }

    /**
     * 生成指定负数行明细
     */
    private List<SpecifiedDiscountRelationDTO> dealSpecifiedDiscountRow(JSONArray newItems, JSONObject normalClone, List<SpecifiedDiscountRelationDTO> specifiedDiscountRelations) {
        // For each record, adds its amount and tax to a discount line placed right after the last
        // item in newItems. If that item is already rowtype "1", the amounts are added to it.
        // Otherwise the last item is marked rowtype "2" and a new rowtype "1" line cloned from the
        // positive item is appended. For example, two records of -50 and -20 on an item with no
        // discount give one new line of -70. The returned records map each negative row id to the
        // line that took its amount.
        List<SpecifiedDiscountRelationDTO> relationArr = new ArrayList<>(specifiedDiscountRelations.size());
        for (SpecifiedDiscountRelationDTO specifiedDiscountRelation : specifiedDiscountRelations) {
            JSONObject preItem = newItems.getJSONObject(newItems.size() - 1);
            boolean isExistDiscountRow = "1".equals(preItem.getString("rowtype"));
            // The new record starts with the negative row id, amount and tax; its target id is set
            // once the line is known.
            SpecifiedDiscountRelationDTO relation = new SpecifiedDiscountRelationDTO(specifiedDiscountRelation.getsBillId(),
                    specifiedDiscountRelation.getSpecifiedAmount(), specifiedDiscountRelation.getSpecifiedTax());

            // 上一明细已指定为负数行 则直接修改明细 否则就要新增一个特殊行
            if (isExistDiscountRow) {
                preItem.put("taxamount", preItem.getBigDecimal("taxamount").add(specifiedDiscountRelation.getSpecifiedAmount()));
                preItem.put("tax", preItem.getBigDecimal("tax").add(specifiedDiscountRelation.getSpecifiedTax()));
                // The amount excluding tax is the tax-inclusive amount minus the tax, for example
                // -50 - (-5.75) = -44.25.
                preItem.put("amount", preItem.getBigDecimal("amount").add(specifiedDiscountRelation.getSpecifiedAmount().subtract(specifiedDiscountRelation.getSpecifiedTax())));

                relation.settBillId(preItem.getString("id"));
            } else {
                // 修改上一正明细
                preItem.put("rowtype", "2");

                // 特殊负行，基于原明细
                JSONObject negativeClone = BillSplitWorkBenchMergeHelper.cloneJSONObject(normalClone);
                // A fresh id is made from "items" plus 32 random characters, so the new line
                // cannot clash with an existing item id.
                negativeClone.put("id", "items" + RandomString.getRandom(32));
                negativeClone.put("taxamount", specifiedDiscountRelation.getSpecifiedAmount());
                negativeClone.put("tax", specifiedDiscountRelation.getSpecifiedTax());
                negativeClone.put("amount", specifiedDiscountRelation.getSpecifiedAmount().subtract(specifiedDiscountRelation.getSpecifiedTax()));
                // Quantity, prices, specification and unit are cleared, so the discount line
                // carries only amounts.
                negativeClone.put("num", null);
                negativeClone.put("unitprice", null);
                negativeClone.put("taxunitprice", null);
                negativeClone.put("specification", "");
                negativeClone.put("unit", "");
                negativeClone.put("rowtype", "1");
                // 新增
                newItems.add(negativeClone);
                relation.settBillId(negativeClone.getString("id"));
            }

            relationArr.add(relation);
        }
        return relationArr;
    }

    /**
     * 记录负数对应关系
     */
    private JSONArray dealRelations(List<JSONObject> relationList, List<SpecifiedDiscountRelationDTO> specifiedDiscountRelationList) {
        // For each negative row id, takes the original relations that point at that negative item
        // or its folded discount item, sorted by ascending amount. These are retargeted to the
        // discount lines in specifiedDiscountRelationList, and a relation is split when an
        // assignment needs only part of it. Relations left over after a negative row's last
        // assignment go to that assignment's line.
        JSONArray relationArr = new JSONArray();
        EntryGrid negativeEntry = this.getControl("negativeentry");
        DynamicObject[] negativeArr = negativeEntry.getEntryData().getDataEntitys();
        // Maps each negative item id to the discount item folded into it; the value is empty when
        // there is none.
        Map<String, String> negativeDiscountMap = Arrays.stream(negativeArr).collect(Collectors.toMap(k -> k.getString(NegativeEntry.NEGATIVEID), v -> v.getString(NegativeEntry.NEGATIVEDISCOUNTID), (v1, v2) -> v1));
        // Groups the records by negative row id. A negative row assigned to several positive rows
        // gets several records, consumed in list order.
        Map<String, List<SpecifiedDiscountRelationDTO>> relationGroup = specifiedDiscountRelationList.stream().collect(Collectors.groupingBy(SpecifiedDiscountRelationDTO::getsBillId));

        Set<Map.Entry<String, List<SpecifiedDiscountRelationDTO>>> entries = relationGroup.entrySet();

        for (Map.Entry<String, List<SpecifiedDiscountRelationDTO>> entry : entries) {
            String negativeDiscountId = negativeDiscountMap.get(entry.getKey());
            List<JSONObject> relations = relationList.stream().filter(relation -> relation.getString("tdetailid").equals(entry.getKey())
                    || relation.getString("tdetailid").equals(negativeDiscountId))
                    .sorted(Comparator.comparing(relation -> relation.getBigDecimal("amount"))).collect(Collectors.toList());
            List<SpecifiedDiscountRelationDTO> specifiedDiscountRelations = entry.getValue();

            for (int i = 0; i < specifiedDiscountRelations.size(); i++) {
                SpecifiedDiscountRelationDTO specifiedDiscountRelation = specifiedDiscountRelations.get(i);
                Iterator<JSONObject> iterator = relations.iterator();

                while (iterator.hasNext()) {
                    JSONObject relation = iterator.next();
                    // The assignment's remaining amount excluding tax; it is recomputed on each
                    // pass because the branch below reduces it.
                    BigDecimal amount = specifiedDiscountRelation.getSpecifiedAmount().subtract(specifiedDiscountRelation.getSpecifiedTax());
                    JSONObject newRelation = BillSplitWorkBenchMergeHelper.cloneJSONObject(relation);
                    // 减完 正负平衡 创建一条完整关系即可
                    if (amount.compareTo(relation.getBigDecimal("amount")) <= 0) {
                        newRelation.put("tdetailid", specifiedDiscountRelation.gettBillId());
                        newRelation.put("price", null);
                        newRelation.put("num", null);

                        // The relation's amount plus tax is taken from the tax-inclusive
                        // remainder, and its tax from the remaining tax.
                        specifiedDiscountRelation.setSpecifiedAmount(specifiedDiscountRelation.getSpecifiedAmount().subtract(relation.getBigDecimal("amount")).subtract(relation.getBigDecimal("tax")));
                        specifiedDiscountRelation.setSpecifiedTax(specifiedDiscountRelation.getSpecifiedTax().subtract(relation.getBigDecimal("tax")));

                        relationArr.add(newRelation);
                        iterator.remove();
                    } else {
                        newRelation.put("amount", amount);
                        newRelation.put("tax", specifiedDiscountRelation.getSpecifiedTax());
                        newRelation.put("tdetailid", specifiedDiscountRelation.gettBillId());
                        newRelation.put("price", null);
                        newRelation.put("num", null);
                        relation.put("amount", relation.getBigDecimal("amount").subtract(amount));
                        relation.put("tax", relation.getBigDecimal("tax").subtract(specifiedDiscountRelation.getSpecifiedTax()));
                        relationArr.add(newRelation);
                        break;
                    }
                }

                // 剩余所有关系直接添加
                if (!CollectionUtils.isEmpty(relations) && i == specifiedDiscountRelations.size() - 1) {
                    for (JSONObject relation : relations) {
                        JSONObject newRelation = BillSplitWorkBenchMergeHelper.cloneJSONObject(relation);
                        newRelation.put("price", null);
                        newRelation.put("num", null);
                        newRelation.put("tdetailid", specifiedDiscountRelation.gettBillId());
                        relationArr.add(newRelation);
                    }
                }
            }
        }
        return relationArr;
    }

}
