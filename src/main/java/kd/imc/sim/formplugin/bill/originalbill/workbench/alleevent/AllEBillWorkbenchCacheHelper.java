/*
 * Reads the e-invoice workbench's page-cache entries: the id lists under mergebillPks and
 * matchbillPks, and any id list converted to Long. It also rebuilds a single match bill from the
 * JSON cached under its own id, and looks up bill-to-match-bill relations in
 * sim_matchbill_relation for the cached match bill ids. All id lists are read through
 * AbstractAllEBillWorkbenchCustomEvent.getIds, so they share its storage format.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 数电工作台的页面缓存：合并后的正数单据 mergebillPks、匹配单 matchbillPks（每张按主键缓存）、发票主键
 */
public final class AllEBillWorkbenchCacheHelper {

    private AllEBillWorkbenchCacheHelper() {
    }

    public static List<String> getCacheMergeBillIdList(AbstractFormPlugin plugin) {
        return AbstractAllEBillWorkbenchCustomEvent.getIds(plugin, "mergebillPks");
    }

    public static List<String> getCacheMatchBillIdList(AbstractFormPlugin plugin) {
        return AbstractAllEBillWorkbenchCustomEvent.getIds(plugin, "matchbillPks");
    }

    /**
     * Long.valueOf throws NumberFormatException for any non-numeric id in the list.
     */
    public static List<Long> getCacheInvoiceIdList(AbstractFormPlugin plugin, String key) {
        return AbstractAllEBillWorkbenchCustomEvent.getIds(plugin, key).stream().map(Long::valueOf).collect(Collectors.toList());
    }

    public static DynamicObject getCacheMatchBillById(AbstractFormPlugin plugin, Long matchBillId) {
        // A fresh sim_match_bill is filled from the JSON cached under the id's decimal string;
        // nothing is read from the database here.
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.json2DynamicObjectContainItems(JSON.parseObject(
                AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(plugin, String.valueOf(matchBillId))), matchBill, true);
        return matchBill;
    }

    /**
     * 负数单据与缓存的匹配单的关系（sbillid 单据，tbillid 匹配单）
     */
    public static List<BillRelationDTO> getCacheMatchBillRelations(AbstractFormPlugin plugin) {
        List<BillRelationDTO> relations = new ArrayList<>();
        List<Long> ids = getCacheInvoiceIdList(plugin, "matchbillPks");
        // Only relations whose tbillid is one of the cached match bill ids are returned, one DTO
        // per row.
        for (DynamicObject row : QueryServiceHelper.query("sim_matchbill_relation", "sbillid,tbillid",
                new QFilter("tbillid", "in", ids).toArray())) {
            BillRelationDTO relation = new BillRelationDTO();
            relation.setSbillid(row.getLong("sbillid"));
            relation.setTbillid(row.getLong("tbillid"));
            relations.add(relation);
        }
        return relations;
    }
}
