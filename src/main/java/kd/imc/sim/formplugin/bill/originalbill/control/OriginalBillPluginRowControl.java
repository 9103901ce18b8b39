/*
 * Edits the item grid of a billing request in three ways: inserting a blank goods row, inserting a
 * discount row directly below one goods row, and appending copies of selected goods rows. Each
 * writes its fields inside a noReact/react bracket. addRow and addDiscountRow set only their
 * listed fields, while warpRow copies every property except id and seq and then re-sums the header
 * through OriginalBillPluginControl.countHeadAmount.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.OriginalBillHelper;

/**
 * 开票申请单明细行：新增、折扣行、复制、整体写入
 */
public final class OriginalBillPluginRowControl {

    private static final String ITEM = OriginalBillPluginControl.ITEM;
    /**
     * Quantity, price and amount fields that every new row starts at zero.
     */
    private static final String[] AMOUNT_FIELDS = {"num", "unitprice", "taxunitprice", "amount", "tax", "taxamount"};
    /**
     * Goods identity and tax fields: cleared on a new row, and copied from the goods row onto its
     * discount row.
     */
    private static final String[] GOODS_FIELDS = {"goodsname", "goodscode", "goodssimplename", "spbm", "taxrate", "policylogo",
        "policycontants", "taxratecodeid", "goodsid"};

    private OriginalBillPluginRowControl() {
    }

    /**
     * 新增一行普通商品行（商品信息为空，金额为0，税率取单据税率）
     */
    public static void addRow(IFormView view, int rowCount) {
        IDataModel model = view.getModel();
        int row = model.insertEntryRow(ITEM, rowCount);
        try {
            OriginalBillHelper.noReact(view);
            for (String field : GOODS_FIELDS) {
                model.setValue(field, null, row);
            }
            model.setValue("rowtype", "2", row);
            // Set after the loop, which has just cleared taxrate, so the row takes the bill-level
            // billtaxrate.
            model.setValue("taxrate", model.getValue("billtaxrate"), row);
            for (String field : AMOUNT_FIELDS) {
                model.setValue(field, BigDecimal.ZERO, row);
            }
        } finally {
            OriginalBillHelper.react(view);
        }
    }

    /**
     * 在选中的商品行后加折扣行：商品信息同被折扣行，金额由用户录入（负数）
     */
    public static void addDiscountRow(AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(ITEM);
        int[] rows = grid.getSelectRows();
        DynamicObjectCollection items = model.getEntryEntity(ITEM);
        // Rejected unless exactly one row is selected, that row is not a discount row, and the row
        // below is not already a discount. Because && binds before ||, the last check runs only
        // when a next row exists.
        if (rows.length != 1 || "1".equals(items.get(rows[0]).getString("rowtype"))
                || rows[0] + 1 < items.size() && "1".equals(items.get(rows[0] + 1).getString("rowtype"))) {
            view.showTipNotification(ResManager.loadKDString("请选择一行没有折扣的商品行添加折扣", "OriginalBillPluginRowControl_0",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        DynamicObject discounted = items.get(rows[0]);
        // The discount goes directly below its goods row, the position that
        // alterInfoAllDiscountRowByNum and checkDiscount look at.
        int row = model.insertEntryRow(ITEM, rows[0] + 1);
        try {
            OriginalBillHelper.noReact(view);
            for (String field : GOODS_FIELDS) {
                model.setValue(field, discounted.get(field), row);
            }
            model.setValue("rowtype", "1", row);
            for (String field : AMOUNT_FIELDS) {
                model.setValue(field, BigDecimal.ZERO, row);
            }
        } finally {
            OriginalBillHelper.react(view);
        }
        grid.selectRows(row);
    }

    /**
     * 复制选中的商品行（不含折扣行）到最后
     */
    public static void copyRow(AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(ITEM);
        DynamicObjectCollection items = model.getEntryEntity(ITEM);
        DynamicObjectCollection copies = new DynamicObjectCollection(items.getDynamicObjectType(), null);
        for (int row : grid.getSelectRows()) {
            // Discount rows in the selection are skipped and are not copied along with their goods
            // row.
            if (!"1".equals(items.get(row).getString("rowtype"))) {
                copies.add(items.get(row));
            }
        }
        if (copies.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要复制的商品行", "OriginalBillPluginRowControl_1",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        warpRow(copies, plugin, view);
    }

    /**
     * 把明细逐行追加到单据明细（不带主键），并重算表头合计
     */
    public static void warpRow(DynamicObjectCollection rows, AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = view.getModel();
        try {
            OriginalBillHelper.noReact(view);
            for (DynamicObject source : rows.toArray(new DynamicObject[0])) {
                // Each copy is appended at the end; id and seq are not copied from the source.
                int row = model.createNewEntryRow(ITEM);
                for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
                    String field = property.getName();
                    if (!"id".equals(field) && !"seq".equals(field)) {
                        model.setValue(field, source.get(field), row);
                    }
                }
            }
        } finally {
            OriginalBillHelper.react(view);
        }
        OriginalBillPluginControl.countHeadAmount(model);
    }
}
