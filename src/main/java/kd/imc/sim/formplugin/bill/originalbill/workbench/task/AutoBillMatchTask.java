/*
 * Runs the negative-bill matching task for the bill ids in the request and, when the parent
 * reports success, adds the resulting match bills as JSON strings to the feedback data. execute
 * must run before feedbackCustomdata, because it fills billIds, and the feedback query uses those
 * ids to find match bills through the relation entity. A static builder turns a match setting
 * record into a MinusBillMatchConfig, and fields splits its multi-select values.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

/**
 * 负数单据自动匹配蓝票（数电工作台发起）：按负数单据匹配任务匹配，成功时另回传这些单据的匹配单（matchBillList，json）
 */
public class AutoBillMatchTask extends NegativeBillMatchTask {

    /**
     * Source bill ids of the run. execute sets them and feedbackCustomdata reads them, so the
     * feedback reflects the ids of the latest execute call.
     */
    private List<Object> billIds = new ArrayList<>();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Copies the request's pks list into a new list. The casts expect map to hold a "request"
        // map that carries a "pks" list.
        billIds = new ArrayList<>((List<Object>) ((Map<String, Object>) map.get("request")).get("pks"));
        super.execute(requestContext, map);
    }

    @Override
    public void feedbackCustomdata(Map<String, Object> data) {
        // Only a successful run gets matchBillList. Any other success value passes the data to the
        // parent unchanged.
        if (Boolean.TRUE.equals(data.get("success"))) {
            // Relation rows link each source bill (sbillid) to its match bill (tbillid). distinct
            // keeps one id per match bill when several source bills share it.
            List<Object> matchBillIds = QueryServiceHelper.query("sim_matchbill_relation", "tbillid",
                    new QFilter("sbillid", "in", billIds).toArray()).stream().map(r -> r.get("tbillid")).distinct().collect(Collectors.toList());
            List<String> matchBills = new ArrayList<>();
            // Each loaded match bill is serialized with its entries. new JSONObject(true) makes
            // fastjson keep the field order.
            for (DynamicObject matchBill : BusinessDataServiceHelper.load(matchBillIds.toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"))) {
                matchBills.add(DynamicObjectUtil.dynamicObject2JsonContainItems(matchBill, new JSONObject(true)).toJSONString());
            }
            data.put("matchBillList", matchBills);
        }
        super.feedbackCustomdata(data);
    }

    /**
     * 匹配配置（bdm_match_ori_inv_setting，红冲规则 bdm_match_redconfirm 同样）：matchstandard 1金额基准、2数量基准，
     * headfield、itemfield 为须一致的表头、明细字段（多选，",a,b,"）
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        // A matchstandard of "2" gives false (quantity basis); any other value gives true (amount
        // basis).
        return new MinusBillMatchConfig((Long) setting.getPkValue(), !"2".equals(setting.getString("matchstandard")),
                fields(setting.getString("headfield")), fields(setting.getString("itemfield")));
    }

    private static List<String> fields(String multiValue) {
        // Turns ",a,b," into [a, b]. Trimming and then dropping empty pieces removes the blanks
        // left by the leading and trailing commas.
        return Arrays.stream(multiValue.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
