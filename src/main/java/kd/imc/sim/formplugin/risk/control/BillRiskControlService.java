/*
 * Guards against running the same action on the same bill twice within CONTROL_MINUTES.
 * riskControl normalises the bill ids, then control searches the risk record entity for active
 * records (status "1") of that entity and action created inside the window. If any exist, control
 * caches their ids on the page, shows a Yes/No confirm and returns true. Otherwise it writes one
 * active record per bill and returns false. unlockRiskRecord reads the cached ids and sets those
 * records to "0", so a later riskControl call no longer finds them.
 */
package kd.imc.sim.formplugin.risk.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import org.apache.commons.lang3.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum;

/**
 * 防重放控制：同一单据在短时间内重复执行同一动作（如开票）时先提示确认。
 * 每次放行的执行在防重表 sim_risk_control_record 中留一条生效记录（status=1）；
 * 用户确认继续后由 unlockRiskRecord 解除冲突的记录。
 */
public final class BillRiskControlService {

    /** 重复判断的时间窗口（分钟） */
    static final int CONTROL_MINUTES = 5;
    /**
     * Page-cache key shared by control, which writes the JSON list of conflicting record ids, and
     * unlockRiskRecord, which reads and then removes it. The cache belongs to one page view, so
     * separate pages keep separate lists.
     */
    private static final String CACHE_KEY = "risk_control_record_ids";

    private BillRiskControlService() {
    }

    /**
     * @return true 表示存在重复执行，已弹出确认框（回调标识 callbackKey），本次应中止
     */
    public static boolean riskControl(Object[] billIds, String entityName, ExecuteActionEnum action, AbstractFormPlugin plugin,
            String callbackKey) {
        // Nulls, blanks and "0" are dropped and duplicates removed, so {5, "5", null, 0} becomes
        // ["5"]. An empty result makes control return false without querying or saving anything.
        List<String> ids = billIds == null ? new ArrayList<>() : Arrays.stream(billIds).filter(Objects::nonNull)
                .map(String::valueOf).filter(id -> StringUtils.isNotBlank(id) && !"0".equals(id)).distinct()
                .collect(Collectors.toList());
        return control(ids, entityName, action, plugin, callbackKey);
    }

    public static boolean riskControl(Collection<DynamicObject> bills, String entityName, ExecuteActionEnum action,
            AbstractFormPlugin plugin, String callbackKey) {
        // Bills are reduced to their primary keys and then pass through the same filtering as the
        // id overload.
        Object[] ids = bills == null ? new Object[0] : bills.stream().filter(Objects::nonNull)
                .map(DynamicObject::getPkValue).toArray();
        return riskControl(ids, entityName, action, plugin, callbackKey);
    }

    /**
     * 用户确认继续：解除本页面上次发现的重复记录
     */
    public static void unlockRiskRecord(AbstractFormPlugin plugin) {
        String cached = plugin.getView().getPageCache().get(CACHE_KEY);
        if (StringUtils.isBlank(cached)) {
            return;
        }
        // Ids are parsed back as Long, matching how control serialised the record keys.
        Object[] recordIds = JSON.parseArray(cached, Long.class).toArray();
        DynamicObject[] records = BusinessDataServiceHelper.load(RiskControlRecordConstant.ENTITY, "status",
                new QFilter("id", "in", recordIds).toArray());
        for (DynamicObject record : records) {
            record.set("status", "0");
        }
        SaveServiceHelper.save(records);
        // Removing the key means a second call returns at once until control records a new
        // conflict.
        plugin.getView().getPageCache().remove(CACHE_KEY);
    }

    private static boolean control(List<String> ids, String entityName, ExecuteActionEnum action, AbstractFormPlugin plugin,
            String callbackKey) {
        if (ids.isEmpty()) {
            return false;
        }
        Date now = new Date();
        // The window starts CONTROL_MINUTES before now: with 5 minutes, a call at minute 7 matches
        // records created from minute 2 on. The 1000L literal keeps the millisecond product in
        // long arithmetic.
        QFilter filter = new QFilter("entityname", "=", entityName).and("executeaction", "=", action.getCode())
                .and("billid", "in", ids).and("status", "=", "1")
                .and("createtime", ">=", new Date(now.getTime() - CONTROL_MINUTES * 60 * 1000L));
        DynamicObject[] records = BusinessDataServiceHelper.load(RiskControlRecordConstant.ENTITY, "billid,status,createtime",
                filter.toArray());
        if (records.length > 0) {
            List<Long> recordIds = Arrays.stream(records).map(r -> (Long) r.getPkValue()).collect(Collectors.toList());
            plugin.getView().getPageCache().put(CACHE_KEY, JSON.toJSONString(recordIds));
            // The message counts distinct bills, not records, so two records for the same bill
            // count once.
            long count = Arrays.stream(records).map(r -> r.getString("billid")).distinct().count();
            String message = String.format(ResManager.loadKDString("所选数据中有%1$s条在%2$s分钟内已执行过%3$s，继续执行可能重复%3$s，是否继续？",
                    "BillRiskControlService_0", "imc-sim-formplugin", new Object[0]), count, CONTROL_MINUTES, action.getName());
            // callbackKey lets the plugin recognise this confirm in its callback. Nothing is saved
            // on this path, and true tells the caller to stop.
            plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackKey, plugin));
            return true;
        }
        // No conflict was found. One active record per bill is stamped with the same now used for
        // the window, so this run blocks repeats for the next CONTROL_MINUTES.
        String userId = RequestContext.get().getUserId();
        List<DynamicObject> newRecords = new ArrayList<>(ids.size());
        for (String id : ids) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RiskControlRecordConstant.ENTITY);
            record.set("billid", id);
            record.set("entityname", entityName);
            record.set("executeaction", action.getCode());
            record.set("userid", userId);
            record.set("createtime", now);
            record.set("status", "1");
            newRecords.add(record);
        }
        SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
        return false;
    }
}
