/*
 * Handles operations on vehicle invoice records. It loads the vehicle invoice fields, attaches a
 * validator unless every record is imported and already issued, and on the openinvoice operation
 * clears the invoice code, invoice number and issue time of records that are not
 * imported-and-issued.
 */
package kd.imc.sim.formplugin.vehicle.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

/**
 * <p>Title 机动车发票操作</p>
 */
public class VehicleInvoiceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //  添加属性
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_vatinvoice_vehicles"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // One validator covers the whole batch, so it is added at the first record that is not
        // both bill source 3 and issue status ok, and the break stops duplicates. An empty batch,
        // or one where every record is imported and ok, gets no validator.
        for (DynamicObject invoice : e.getDataEntities()) {
            String issueStatus = invoice.getString("issuestatus");
            String billSource = invoice.getString("billsource");
            // 来源为导入（3）且开票状态为ok时无需校验
            if ((!"3".equals(billSource)) || (!IssueStatusEnum.ok.getCode().equals(issueStatus))) {
                e.addValidator(new VehicleInvoiceValidator());
                break;
            }
        }
    }

    /**
     * 开票时，非导入发票将发票代码、发票号码、开票日期置空
     * @param e 操作事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Boolean isFromImportInvoice = null;
        if ("openinvoice".equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                String issueStatus = dataEntity.getString("issuestatus");
                String billSource = dataEntity.getString("billsource");
                // This is the exact negation of the validator test above. It is recomputed per
                // record, so in a mixed batch only the non-imported records are cleared.
                isFromImportInvoice = ("3".equals(billSource) && IssueStatusEnum.ok.getCode().equals(issueStatus));
                if (!isFromImportInvoice) {
                    dataEntity.set("invoicecode", null);
                    dataEntity.set("invoiceno", null);
                    dataEntity.set("issuetime", null);
                }
            }
        }

    }
}
