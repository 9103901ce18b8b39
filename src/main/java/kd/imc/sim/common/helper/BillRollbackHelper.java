package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 回退：开票申请单推送生成的数据（待开发票等）退回开票申请单——取消单据关系、删除数据，开票申请单回到待开票
 */
public class BillRollbackHelper {

    private static final String RELATION = "sim_bill_inv_relation";

    /**
     * 合并处理过数量的发票，其开票申请单关联的其他发票一起回退
     */
    public void rollback(AbstractFormPlugin plugin, Object[] pks, String entity) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "mergelable", new QFilter("id", "in", pks).toArray());
        Object[] ids = Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
        QFilter notDeleted = new QFilter("isdelete", "!=", "Y");
        if (Arrays.stream(rows).anyMatch(row -> ItemMerge2OneHelper.isNeedNumExtraDeal(row.getString("mergelable")))) {
            Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load(RELATION, "sbillid",
                    new QFilter("tbillid", "in", ids).and(notDeleted).toArray())).map(r -> r.get("sbillid")).toArray();
            ids = Arrays.stream(BusinessDataServiceHelper.load(RELATION, "tbillid",
                    new QFilter("sbillid", "in", billIds).and(notDeleted).toArray())).map(r -> r.get("tbillid")).distinct().toArray();
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "sbillid,tbillid,isdelete",
                new QFilter("tbillid", "in", ids).and(notDeleted).toArray());
        for (DynamicObject relation : relations) {
            relation.set("isdelete", "Y");
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "billstatus,confirmstate",
                new QFilter("id", "in", Arrays.stream(relations).map(r -> r.get("sbillid")).toArray()).toArray());
        for (DynamicObject bill : bills) {
            bill.set("confirmstate", "0");
            bill.set("confirmamount", BigDecimal.ZERO);
            bill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(bill.getString("billstatus")));
        }
        ImcSaveServiceHelper.save(relations);
        ImcSaveServiceHelper.save(bills);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), ids);
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("回退成功%s条", "BillRollbackHelper_0",
                "imc-sim-formplugin", new Object[0]), ids.length));
    }
}
