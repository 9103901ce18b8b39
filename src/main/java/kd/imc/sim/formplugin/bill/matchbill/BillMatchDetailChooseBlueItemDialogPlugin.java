/*
 * Fills a dialog grid with the lines of one blue VAT invoice that can still be red-offset, then
 * hands the line the user picks back to the form that opened the dialog. afterCreateNewData reads
 * the invoice id and tax rate passed in by the caller, loads that invoice and copies each
 * qualifying item into "entryentity" rows. click on "btnok" reads one row back, works out the unit
 * price to return, packs the values into a JSONObject and closes the dialog with it as return
 * data. The two methods share only the grid's rows, so the grid must be filled before OK can
 * return anything.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

public class BillMatchDetailChooseBlueItemDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object blueInvoiceFid = getView().getFormShowParameter().getCustomParam("blueInvoiceFid");
        // taxRate must arrive as a String, since it is cast here and then compared by equals with
        // each item's taxrate string.
        String taxRate = (String) getView().getFormShowParameter().getCustomParam("taxRate");
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle(blueInvoiceFid, "sim_vatinvoice");
        DynamicObjectCollection items = invoiceDO.getDynamicObjectCollection("items");
        IDataModel model = this.getModel();
        // Removes any rows the model created by default, so the grid holds only the items added in
        // the loop below.
        model.deleteEntryData("entryentity");
        // If any item has seq 0, the seq values are taken as zero-based and each shown seq is
        // raised by one (stored 0, 1, 2 show as 1, 2, 3); otherwise they are shown unchanged.
        boolean startZero = items.stream()
                .anyMatch(item -> item.getInt("seq") == 0);
        for (DynamicObject blueItem : items) {
            // Items whose rowtype is "1" never reach the grid.
            if("1".equals(blueItem.getString("rowtype"))) {
                continue;
            }
            //蓝票税率和原始单税率不一样无法匹配
            if(!taxRate.equals(blueItem.getString("taxrate"))){
                continue;
            }
            //该行已无剩余可红冲金额，过滤
            if(MathUtils.isZero(blueItem.getBigDecimal("itemremainredamount"))) {
                continue;
            }
            // Each kept item gets its own new row, and every value below is written at that row's
            // index.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            model.setValue("invoicecode", invoiceDO.get("invoicecode"), rowIndex);
            model.setValue("invoiceno", invoiceDO.get("invoiceno"), rowIndex);
            model.setValue("blueitemseq",startZero ? blueItem.getLong("seq") + 1 : blueItem.getLong("seq"), rowIndex);
            model.setValue("goodsname", blueItem.get("goodsname"), rowIndex);
            model.setValue("goodscode", blueItem.get("goodscode"), rowIndex);
            model.setValue("specification", blueItem.get("specification"), rowIndex);
            model.setValue("unit", blueItem.get("unit"), rowIndex);
            model.setValue("unitprice", blueItem.get("unitprice"), rowIndex);
            model.setValue("taxunitprice", blueItem.get("taxunitprice"), rowIndex);
            model.setValue("num", blueItem.get("num"), rowIndex);
            model.setValue("amount", blueItem.get("amount"), rowIndex);
            model.setValue("tax", blueItem.get("tax"), rowIndex);
            model.setValue("taxrate", blueItem.get("taxrate"), rowIndex);
            model.setValue("itemremainredamount", blueItem.get("itemremainredamount"), rowIndex);
            model.setValue("remaindiscountamount", blueItem.get("remaindiscountamount"), rowIndex);
            model.setValue("itemremainredtax", blueItem.get("itemremainredtax"), rowIndex);
            model.setValue("itemremainrednum", blueItem.get("itemremainrednum"), rowIndex);
            model.setValue("rowtype", blueItem.get("rowtype"), rowIndex);
            // itemfid and fid keep the item and invoice primary keys, so the OK handler can return
            // them as oriitemid and oriinvoiceid.
            model.setValue("itemfid", blueItem.getPkValue(), rowIndex);
            model.setValue("fid", invoiceDO.getPkValue(), rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            // An empty grid means no item passed the filters in afterCreateNewData, so there is
            // nothing to return.
            if (this.getModel().getEntryEntity("entryentity").isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "BillMatchDetailChooseBlueItemDialogPlugin_0", "imc-sim-formplugin"));
                return;
            }
            // When rows exist but none is selected, the first row (index 0) is used.
            int selectRow = 0;
            if (grid.getSelectRows().length > 0) {
                selectRow = grid.getSelectRows()[0];
            }
            IDataModel model = this.getModel();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("oriitemid", model.getValue("itemfid", selectRow));
            jsonObject.put("oriinvoiceid", model.getValue("fid", selectRow));
            jsonObject.put("oriitemseq", model.getValue("blueitemseq", selectRow));
            jsonObject.put("invoicecode", model.getValue("invoicecode", selectRow));
            jsonObject.put("invoiceno", model.getValue("invoiceno", selectRow));
            jsonObject.put("amount", model.getValue("amount", selectRow));
            jsonObject.put("tax", model.getValue("tax", selectRow));
            jsonObject.put("taxrate", model.getValue("taxrate", selectRow));
            jsonObject.put("num", model.getValue("num", selectRow));
            // The remaining amount, tax and quantity are cast to BigDecimal because they feed the
            // price arithmetic below.
            BigDecimal itemRemainAmount = (BigDecimal) model.getValue("itemremainredamount", selectRow);
            jsonObject.put("itemremainredamount", itemRemainAmount);
            BigDecimal itemRemainTax = (BigDecimal) model.getValue("itemremainredtax", selectRow);
            jsonObject.put("itemremainredtax", itemRemainTax);
            BigDecimal itemRemainNum = (BigDecimal) model.getValue("itemremainrednum", selectRow);
            jsonObject.put("itemremainrednum", itemRemainNum);
            jsonObject.put("goodsname", model.getValue("goodsname", selectRow));
            jsonObject.put("specification", model.getValue("specification", selectRow));
            jsonObject.put("unit", model.getValue("unit", selectRow));
            BigDecimal unitPrice = (BigDecimal) model.getValue("unitprice", selectRow);
            // When the remaining quantity is null or zero, the blue unit price is returned as is;
            // otherwise the price is chosen in this order: a non-zero "redprice", a price derived
            // for rowtype "2", the blue price when the remaining amount equals the amount at two
            // decimals, or a price recomputed when quantity times blue price drifts from the
            // remaining amount.
            if (!MathUtils.isNullOrZero(itemRemainNum)) {
                BigDecimal canRedPrice = (BigDecimal) model.getValue("redprice", selectRow);
                // 如果可红冲单价有值，则单价取可红冲单价
                if (!MathUtils.isNullOrZero(canRedPrice)) {
                    unitPrice = canRedPrice;
                } else {
                    String rowType = (String) model.getValue("rowtype", selectRow);
                    // rowtype 2-折扣行
                    if ("2".equals(rowType)) {
                        // 折扣行根据可红冲金额和可红冲数量计算单价
                        unitPrice = PriceHelper.calcPriceOrNum(itemRemainAmount, itemRemainNum, true);
                    } else if (itemRemainAmount.setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(((BigDecimal) model.getValue("amount", selectRow)).setScale(2, BigDecimal.ROUND_HALF_UP)) == 0) {
                        // 如果可红冲金额等于金额，单价则取蓝字单价
                        unitPrice = (BigDecimal) model.getValue("unitprice", selectRow);
                    } else {
                        //按可红冲数量重算金额，与可红冲金额比较后决定是否重算单价
                        BigDecimal calcAmount = itemRemainNum.multiply(unitPrice);
                        // Example: remaining amount 100.00, remaining quantity 3 and blue price
                        // 33.00 give 99.00; if BigDecimalUtil.compare with DIFF_01 returns true
                        // for 99.00 against 100.00, the price is recomputed from 100.00 and 3.
                        if (BigDecimalUtil.compare(calcAmount, itemRemainAmount, InvoiceConstant.DIFF_01)) {
                            unitPrice = PriceHelper.calcPriceOrNum(itemRemainAmount, itemRemainNum, true);
                        }
                    }
                }
            }
            jsonObject.put("remaindiscountamount", model.getValue("remaindiscountamount", selectRow));
            jsonObject.put("unitprice", unitPrice);
            // The tax-inclusive price is always taken from remaining amount plus remaining tax
            // over remaining quantity, whichever branch set unitprice; for example 100.00 plus
            // 13.00 over 2 goes to calcPriceOrNum as 113.00 and 2.
            jsonObject.put("taxunitprice", PriceHelper.calcPriceOrNum(itemRemainAmount.add(itemRemainTax), itemRemainNum, true));
            // The data is handed to the parent before close, so the parent's close callback
            // receives it.
            getView().returnDataToParent(jsonObject);
            getView().close();
        }
    }
}
