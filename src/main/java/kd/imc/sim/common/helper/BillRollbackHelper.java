package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
 * 取消与开票申请单的关联，并把开票申请单恢复为待开票
 */
public class BillRollbackHelper {

    public void rollback(AbstractFormPlugin plugin, Object[] pks, String entity) {
        DynamicObject[] targets = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        boolean redInfo = "sim_red_info".equals(entity);
        List<String> canRollback = redInfo ? Arrays.asList("", "1", "5")
                : Arrays.asList("", IssueStatusEnum.none.getCode(), IssueStatusEnum.failed.getCode());
        for (DynamicObject target : targets) {
            if (!canRollback.contains(target.getString(redInfo ? "status" : "issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s已上传或已开具，不能回退", "BillRollbackHelper_0",
                        "imc-sim-formplugin", new Object[0]), StringUtils.defaultIfBlank(target.getString("billno"), target.getString("orderno"))));
            }
        }
        List<Object> ids = Arrays.stream(targets).map(DynamicObject::getPkValue).collect(Collectors.toList());
        DynamicObject[] relations = BusinessDataServiceHelper.load(BillHelper.BILL_INV_RELATION, "sbillid,tbillid,isdelete",
                new QFilter("tbillid", "in", ids).and("isdelete", "!=", "Y").toArray());
        for (DynamicObject relation : relations) {
            relation.set("isdelete", "Y");
        }
        ImcSaveServiceHelper.save(relations);
        DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
        DynamicObject[] bills = BusinessDataServiceHelper.load(BillHelper.ORIGINAL_BILL, "billstatus,confirmstate,confirmamount,comprehensivestatus",
                new QFilter("id", "in", Arrays.stream(relations).map(r -> r.get("sbillid")).collect(Collectors.toList())).toArray());
        for (DynamicObject bill : bills) {
            bill.set("confirmstate", "0");
            bill.set("confirmamount", BigDecimal.ZERO);
            bill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(bill.getString("billstatus")));
        }
        ImcSaveServiceHelper.save(bills);
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("回退成功%1$s张，恢复开票申请单%2$s张", "BillRollbackHelper_1",
                "imc-sim-formplugin", new Object[0]), ids.size(), bills.length));
    }
}
