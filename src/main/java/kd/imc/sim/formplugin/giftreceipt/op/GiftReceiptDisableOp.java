/*
 * Runs when gift receipts are voided and updates the bill center records linked to them.
 * onPreparePropertys asks for billcenterid so that beginOperationTransaction can read it from each
 * voided receipt. The collected ids go to updateBillCenterGiftStatus. That method loads the
 * matching sim_isomerism_bill_data records, lets
 * SimIsomerismBillGiftReceiptDisableOp.setBillUnPush change each one, and then saves them all in a
 * single update.
 */
package kd.imc.sim.formplugin.giftreceipt.op;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.billcenter.op.SimIsomerismBillGiftReceiptDisableOp;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 赠品管理单作废服务端插件
 */
public class GiftReceiptDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests billcenterid so that the field is present on the entities handed to
        // beginOperationTransaction.
        e.getFieldKeys().add("billcenterid");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // One id is collected per voided receipt, and the in-filter below matches each bill center
        // record once, even when ids repeat.
        List<Object> billCenterIdList = Arrays.stream(e.getDataEntities())
                .map(bill -> bill.get("billcenterid"))
                .collect(Collectors.toList());

        updateBillCenterGiftStatus(billCenterIdList);
    }

    public void updateBillCenterGiftStatus(List<Object> billCenterIdList) {
        if (CollectionUtils.isNotEmpty(billCenterIdList)) {
            // Only the listed header fields and item-entry fields are loaded, so any field that
            // setBillUnPush reads or writes must appear in this list.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_isomerism_bill_data",
                    String.join(",",
                            "giftbillno",
                            "giftstatus",
                            "pushstatus",
                            "sim_isomerism_item_data.rowpushstatus",
                            "sim_isomerism_item_data.unpushamount",
                            "sim_isomerism_item_data.unpushtax",
                            "sim_isomerism_item_data.unpushnum",
                            "sim_isomerism_item_data.avg_amount",
                            "sim_isomerism_item_data.tax_amount",
                            "sim_isomerism_item_data.product_quantity"),
                    new QFilter("id","in", billCenterIdList).toArray());
            SimIsomerismBillGiftReceiptDisableOp simIsomerismBillGiftReceiptDisableOp = new SimIsomerismBillGiftReceiptDisableOp();
            for (DynamicObject bill : bills) {
                simIsomerismBillGiftReceiptDisableOp.setBillUnPush(bill);
            }
            // All changed records are saved in one call after every record has been updated.
            ImcSaveServiceHelper.update(bills);
        }
    }
}
