/*
 * Rolls back downstream documents generated from application bills. It checks that each selected
 * red info form or invoice is still in a state that allows rollback, and widens the set to sibling
 * documents when merged-quantity handling applies. It then soft-deletes the linking relations,
 * resets the linked bills to unconfirmed with a recomputed comprehensive status, and deletes the
 * documents. Every check runs before any save, so a rejected document leaves nothing changed.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 回退：删除开票申请单生成的、尚未开具（红字信息表未上传或已撤销，发票未开票或开票失败）的下游单据，
 * 取消与开票申请单的关联，并把开票申请单恢复为待开票；合并处理过数量的发票，其开票申请单关联的其他发票一起回退
 */
public class BillRollbackHelper {

    public void rollback(AbstractFormPlugin plugin, Object[] pks, String entity) {
        DynamicObject[] targets = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        boolean redInfo = "sim_red_info".equals(entity);
        // Red info forms may roll back when their status is blank, 1 or revoked; invoices may roll
        // back when their issuestatus is blank, none or failed.
        List<String> canRollback = redInfo ? Arrays.asList("", "1", RedInfoHelper.STATUS_REVOKED)
                : Arrays.asList("", IssueStatusEnum.none.getCode(), IssueStatusEnum.failed.getCode());
        for (DynamicObject target : targets) {
            // Any target outside that list aborts the whole call, and the message names its
            // billno, or its orderno when billno is blank.
            if (!canRollback.contains(target.getString(redInfo ? "status" : "issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s已上传或已开具，不能回退", "BillRollbackHelper_1",
                        "imc-sim-formplugin", new Object[0]), StringUtils.defaultIfBlank(target.getString("billno"), target.getString("orderno"))));
            }
        }
        Object[] ids = Arrays.stream(targets).map(DynamicObject::getPkValue).toArray();
        QFilter notDeleted = new QFilter("isdelete", "!=", "Y");
        // If any target's mergelable calls for extra quantity handling, the id set grows to every
        // live downstream document of every bill behind the targets, so documents sharing those
        // bills roll back together.
        if (Arrays.stream(targets).anyMatch(row -> ItemMerge2OneHelper.isNeedNumExtraDeal(row.getString("mergelable")))) {
            Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load(BillHelper.BILL_INV_RELATION, "sbillid",
                    new QFilter("tbillid", "in", ids).and(notDeleted).toArray())).map(r -> r.get("sbillid")).toArray();
            ids = Arrays.stream(BusinessDataServiceHelper.load(BillHelper.BILL_INV_RELATION, "tbillid",
                    new QFilter("sbillid", "in", billIds).and(notDeleted).toArray())).map(r -> r.get("tbillid")).distinct().toArray();
            // The widened set is checked again, so one issued sibling blocks the whole rollback.
            for (DynamicObject target : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity))) {
                if (!canRollback.contains(target.getString(redInfo ? "status" : "issuestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据%s已上传或已开具，不能回退", "BillRollbackHelper_1",
                            "imc-sim-formplugin", new Object[0]), StringUtils.defaultIfBlank(target.getString("billno"), target.getString("orderno"))));
                }
            }
        }
        // Relations are marked isdelete Y instead of being removed, which hides them from the
        // not-deleted filters used here and in BillHelper.
        DynamicObject[] relations = BusinessDataServiceHelper.load(BillHelper.BILL_INV_RELATION, "sbillid,tbillid,isdelete",
                new QFilter("tbillid", "in", ids).and(notDeleted).toArray());
        for (DynamicObject relation : relations) {
            relation.set("isdelete", "Y");
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(BillHelper.ORIGINAL_BILL, "billstatus,confirmstate,confirmamount,comprehensivestatus",
                new QFilter("id", "in", Arrays.stream(relations).map(r -> r.get("sbillid")).toArray()).toArray());
        // Linked bills lose their confirmation: confirmstate becomes 0, confirmamount becomes
        // zero, and comprehensivestatus is taken from billstatus, so temp save gives 00 and no
        // approval required gives 01.
        for (DynamicObject bill : bills) {
            bill.set("confirmstate", "0");
            bill.set("confirmamount", BigDecimal.ZERO);
            bill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(bill.getString("billstatus")));
        }
        // Relations and bills are saved before the documents are deleted.
        ImcSaveServiceHelper.save(relations);
        ImcSaveServiceHelper.save(bills);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), ids);
        // The count is the length of ids after any widening, so it can exceed the number of rows
        // selected.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("回退成功%s条", "BillRollbackHelper_0",
                "imc-sim-formplugin", new Object[0]), ids.length));
    }
}
