/*
 * Fills an item row from the goods record picked in goodsid, and does nothing when the selection
 * is empty.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.imc.bdm.common.helper.OriginalBillHelper;

/**
 * 明细选择商品(bdm_goods_info)后带出商品信息
 */
public final class OriginalBillPluginTaxCodeControl {

    private OriginalBillPluginTaxCodeControl() {
    }

    /**
     * 带出名称、编码、税收分类编码、规格型号、单位、优惠政策；税率最后设置以重算金额
     */
    public static void selectGoodsId(AfterF7SelectEvent event, IFormView view, int row) {
        IDataModel model = view.getModel();
        DynamicObject goods = (DynamicObject) model.getValue("goodsid", row);
        if (goods == null) {
            return;
        }
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        try {
            OriginalBillHelper.noReact(view);
            model.setValue("goodsname", goods.getString("name"), row);
            model.setValue("spbm", goods.getString("number"), row);
            model.setValue("specification", goods.getString("specifications"), row);
            model.setValue("unit", goods.getString("unit"), row);
            model.setValue("policylogo", goods.getString("privilegeflag"), row);
            model.setValue("policycontants", goods.getString("privilegetype"), row);
            model.setValue("taxratecodeid", taxCode, row);
            // A goods record without a tax code gives a blank goodscode next to a null
            // taxratecodeid.
            model.setValue("goodscode", taxCode == null ? "" : taxCode.getString("mergecode"), row);
        } finally {
            OriginalBillHelper.react(view);
        }
        // Written after react, outside the suppressed block, unlike the fields above.
        model.setValue("taxrate", goods.getString("taxrate"), row);
    }
}
