/*
 * Works out which organizations a red-confirmation auto task should cover, limited to orgs whose
 * enterprise holds an authorized invoice permission in server group "0". A lazily filled set of
 * those org ids is shared by getUsedOrgs and filterAllEleOrgs, and each of them loads it from the
 * database while it is still empty. getUsedOrgs picks orgs from the task's control strategy,
 * filterAllEleOrgs narrows a given org set to the cached ones, and getStartTime turns a period
 * code into a query start date.
 */
package kd.imc.sim.schedule.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * @description 红字确认单自动任务的公共处理
 */
public class AbstractRedConfirmBillHandle implements BusinessAutoHandle {

    private static final Log LOGGER = LogFactory.getLog(AbstractRedConfirmBillHandle.class);

    /**
     * Ids are only ever added, never removed; if the load finds no orgs, the set stays empty and
     * the next caller queries again.
     */
    private Set<Long> allEleOrgs = new HashSet<>();

    private static final String[] issueChannelArray = new String[]{"0","2","1"};

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return false;
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {

    }

    /**
     * Three chained loads: every enterprise id, then only those with an authorized ("1")
     * permission in server group "0", then the bdm_org rows linked to those enterprises.
     */
    private void initAllEleOrgs() {
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id", null);
        Set<Long> epPks = Arrays.stream(epInfos).map(o -> o.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("authstate", "=", "1")
                .and("epinfo", "in", epPks)
                .and("servergroup", "=", "0");// 数电
        DynamicObject[] permissions = BusinessDataServiceHelper.load("bdm_invoice_permission", "epinfo", filter.toArray());
        // epPks is replaced by the enterprise ids that actually hold a matching permission, so
        // orgs of unauthorized enterprises are excluded.
        epPks = Arrays.stream(permissions).map(o->DynamicObjectUtil.getDynamicObjectLongValue(o.getDynamicObject("epinfo"))).collect(Collectors.toSet());
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org","id", new QFilter("epinfo","in",epPks).toArray());
        Set<Long> allEleOrgPks = Arrays.stream(orgs).map(o -> o.getLong("id")).collect(Collectors.toSet());
        allEleOrgs.addAll(allEleOrgPks);
    }

    /**
     * With null orgPks, each cached org is kept only if the task's own row matches
     * ImcBaseDataHelper's auto-task filter for that org, at one exists query per org. Otherwise
     * this returns the intersection in orgPks order: {1,2,3} with cache {2,3,9} gives [2,3], and
     * an empty cache gives an empty list.
     */
    protected List<Long> filterAllEleOrgs(Set<Long> orgPks, DynamicObject autoTaskObj) {
        if (allEleOrgs.size() == 0) {
            initAllEleOrgs();
        }
        if (null == orgPks){
            ArrayList<Long> list = new ArrayList<>();
            for (Long allEleOrg : allEleOrgs) {
                // 此处仿照任务对目标组织的过滤
                QFilter filter = ImcBaseDataHelper.getAutoTaskFilter(allEleOrg).and("id", "=", autoTaskObj.getLong("id"));
                boolean exists = QueryServiceHelper.exists("bdm_auto_task", filter.toArray());
                if (exists){
                    list.add(allEleOrg);
                }
            }
            return list;
        }
        if (allEleOrgs.size() > 0) {
            // 求交集
            return orgPks.stream().filter(o->allEleOrgs.contains(o)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 获取数电组织（可用组织）
     * @param autoTaskObj 自动任务
     * @return org set
     */
    protected Set<Long> getUsedOrgSet(DynamicObject autoTaskObj) {
        List<Long> usedOrgs = getUsedOrgs(autoTaskObj);
        // Null is passed through so callers can tell a failed lookup from an empty result.
        if (null == usedOrgs){
            return null;
        }
        return new HashSet<>(usedOrgs);
    }

    /**
     * 获取数电组织（可用组织）
     * @param autoTaskObj 自动任务
     * @return org pks
     */
    protected List<Long> getUsedOrgs(DynamicObject autoTaskObj) {
        // Strategy "5" returns every cached org and "7" only the task's own org. Any other value
        // asks the assignment query which orgs the task is assigned to from its org under "sim",
        // and merges them with the task's org. Failures inside the inner try fall back to the
        // task's org. Only a failure before that set exists, such as a task with no org, reaches
        // the outer catch and returns null.
        try {
            HashSet<Long> orgIdSet = new HashSet<>();
            orgIdSet.add(autoTaskObj.getDynamicObject("org").getLong("id"));
            ArrayList<Long> list = new ArrayList<>();
            // 任务主键
            list.add(autoTaskObj.getLong("id"));
            try {
                String strategy = autoTaskObj.getString("ctrlstrategy");
                // 全部
                if ("5".equals(strategy)) {
                    if (allEleOrgs.size() == 0) {
                        initAllEleOrgs();
                    }
                    LOGGER.info("fromAllOrg");
                    return new ArrayList<>(allEleOrgs);
                }

                if ("7".equals(strategy)) {
                    LOGGER.info("fromPrivateOrg");
                    return new ArrayList<>(orgIdSet);
                }
                // 限定和排除
                if ("6".equals(strategy)) {
                }
                LOGGER.info("fromOtherOrg");
                AssignQueryResponse assignQueryResponse = BaseDataServiceHelper.assignQueryByData(list, "bdm_auto_task", autoTaskObj.getDynamicObject("org").getLong("id"),
                        "sim");
                String errorMsg = assignQueryResponse.getErrorMsg();
                // This specific error message, a null data map, or no entry for the task id all
                // fall back to the task's own org.
                if ("手工处理".equals(errorMsg)) {
                    return new ArrayList<>(orgIdSet);
                }
                if (assignQueryResponse.getData() == null) {
                    return new ArrayList<>(orgIdSet);
                }
                // The response data is keyed by task id, and the cast assumes each value is a list
                // of org ids.
                List<Long> orgPks = (List<Long>) assignQueryResponse.getData().get(autoTaskObj.getLong("id"));
                if (null == orgPks){
                    return new ArrayList<>(orgIdSet);
                }
                Collections.addAll(orgIdSet, orgPks.toArray(new Long[0]));
                return new ArrayList<>(orgIdSet);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                return new ArrayList<>(orgIdSet);
            }
        } catch (Throwable t){
            LOGGER.info("getUsedOrgs" + t.getMessage(), t);
        }
        return null;
    }

    /**
     * Same conversion as getUsedOrgSet: null stays null rather than becoming an empty set.
     */
    protected HashSet<Long> getLongs(List<Long> orgPks) {
        HashSet<Long> orgSet;
        if (null == orgPks){
            orgSet = null;
        } else {
            orgSet = new HashSet<>(orgPks);
        }
        return orgSet;
    }

    /**
     * 获取查询开始时间
     * @param timePeriod 时间范围
     * @return 开始时间
     */
    protected Date getStartTime(String timePeriod) {
        // Counts back from the current time. "0", "1" and "2" go back one, three or six months,
        // and "7" and "8" go back 24 or 48 hours. Any other code, null included, goes back 72
        // hours. For example, "1" gives the same time of day three calendar months earlier.
        Calendar calendar = Calendar.getInstance();
        if ("0".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -1);
        } else if ("1".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -3);
        } else if ("2".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -6);
        } else if ("7".equals(timePeriod)){
            calendar.add(Calendar.HOUR, -24);
        } else if ("8".equals(timePeriod)){
            calendar.add(Calendar.HOUR, -48);
        } else {
            calendar.add(Calendar.HOUR, -72);
        }
        return calendar.getTime();
    }

}
