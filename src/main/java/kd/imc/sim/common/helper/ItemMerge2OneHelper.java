package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 明细合并处理（mergelable=1，如指定折扣行）过的发票：发票行的数量不再与单据明细一一对应
 */
public final class ItemMerge2OneHelper {

    private ItemMerge2OneHelper() {
    }

    public static boolean isNeedNumExtraDeal(String mergeLable) {
        return "1".equals(mergeLable);
    }

    /**
     * 处理原始单据的数量差异：合并处理过的发票（或红字信息表）的来源单据，其明细的数量全部视为已下推（unpushnum 置0）
     */
    public static void dealOriginalBillNumDifference(DynamicObject[] docs) {
        List<Object> docIds = new ArrayList<>();
        for (DynamicObject doc : docs) {
            if (isNeedNumExtraDeal(doc.getString("mergelable"))) {
                docIds.add(doc.getPkValue());
            }
        }
        if (docIds.isEmpty()) {
            return;
        }
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "in", docIds).toArray())) {
            billIds.add(relation.get("sbillid"));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("sim_original_bill_item").forEach(item -> item.set("unpushnum", BigDecimal.ZERO));
        }
        ImcSaveServiceHelper.save(bills);
    }
}
