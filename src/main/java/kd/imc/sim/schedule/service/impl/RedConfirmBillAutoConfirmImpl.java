/*
 * Automatically confirms red confirmation bills that are waiting on the buyer or the seller, for
 * one scheduled task. handleTask builds a query on upload date, status and an optional source. It
 * also prepares a DTO of accepted other-party tax numbers and of main organisations keyed by tax
 * number. excuteConfirm then loads bills in pages of 500 by descending id and runs the btn_confirm
 * operation on each bill that needConfirm accepts. needConfirm routes by status to buyerConfirm or
 * sellerConfirm, which share an org-permission cache created once per run.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.sim.common.dto.RedConfirmConfirmDTO;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

public class RedConfirmBillAutoConfirmImpl extends AbstractRedConfirmBillHandle {
    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAutoConfirmImpl.class);
    /**
     * Status code for bills the buyer still has to confirm; needConfirm sends these to
     * buyerConfirm.
     */
    private static final String NeedBueryConfirm = "02";
    /**
     * Status code for bills the seller still has to confirm; needConfirm sends these to
     * sellerConfirm.
     */
    private static final String NeedSalerConfirm = "03";

    @Override
    public boolean supportTask(DynamicObject entity) {
        String type = entity.getString("type");
        return "2".equals(type);
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        // The base handling runs before any bill is queried.
        super.handleTask(autoTaskObj);
        // The task's timeperiod becomes the earliest upload date a bill may have and still be
        // picked up.
        Date uploadTimeStart = getStartTime(autoTaskObj.getString("timeperiod"));
        String[] array = new String[] {NeedBueryConfirm, NeedSalerConfirm};
        QFilter filter = new QFilter("uploaddate", ">=", uploadTimeStart).and("confirmstatus", "in", array);
        // 来源
        Object source = autoTaskObj.get("source");
        // Source is a comma-separated list; blank parts are dropped and repeats collapse in the
        // set, so "A,,B,A" filters on source in {A, B}. With no source, bills from every source
        // match.
        if (StringUtils.isNotBlank(source)) {
            Set<String> sourceSet = Arrays.stream(((String)source).split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            QFilter sourceFilter = new QFilter("source", "in", sourceSet);
            filter = filter.and(sourceFilter);
        }

        // Cache from org id to whether this task covers that org. buyerConfirm and sellerConfirm
        // fill it lazily, and it is shared across every page of the run, so each org is looked up
        // in bdm_auto_task at most once.
        Map<Long, Boolean> orgAuthorityMap = new HashMap<>();
        // When this set is not null, it alone decides which orgs may confirm, and the cache above
        // is never consulted.
        Set<Long> queryAuthorityOrgs = getUsedOrgSet(autoTaskObj);
        RedConfirmConfirmDTO dto = getConfirmRedConfirmDto(autoTaskObj);
        // A minId of 0 means the first page has no upper id bound.
        excuteConfirm(autoTaskObj, orgAuthorityMap, queryAuthorityOrgs, filter, 0, dto);

    }

    /**
     * 获取为相关公司的
     */
    private RedConfirmConfirmDTO getConfirmRedConfirmDto(DynamicObject autoTaskObj) {
        // Tax numbers of the other party that this task accepts. The set is empty if allconfirm is
        // off and no item has a confirm tax number, and then no bill passes buyerConfirm or
        // sellerConfirm.
        HashSet<String> taxNos = new HashSet<>();
        // 查询所有企业
        if (autoTaskObj.getBoolean("allconfirm")) {
            // With allconfirm set, every enterprise number is accepted, so the item tax numbers
            // added below can only repeat entries.
            DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "number", null);
            for (DynamicObject ep : eps) {
                taxNos.add(ep.getString("number"));
            }
        }
        DynamicObjectCollection items = autoTaskObj.getDynamicObjectCollection("items");
        if (null != items && items.size() > 0) {
            for (DynamicObject item : items) {
                if (StringUtils.isNotBlank(item.getString("confirmtaxno"))) {
                    taxNos.add(item.getString("confirmtaxno"));
                }
            }
        }

        RedConfirmConfirmDTO dto = new RedConfirmConfirmDTO();
        dto.setOtherTaxNos(taxNos);
        String orgFields = String.join(",", "epinfo", "enterprisemainorg");
        // All organisations are loaded, but only those with enterprise info are used.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", orgFields, null);

        Map<Long, String> orgEpNameMap = new HashMap<>();
        Map<String, DynamicObject> taxNoOrgMap = new HashMap<>();
        for (DynamicObject org : orgs) {
            DynamicObject epInfo = org.getDynamicObject("epinfo");
            if (null != epInfo) {
                orgEpNameMap.put(org.getLong("id"), epInfo.getString("name"));
                String taxNo = epInfo.getString("number");
                // Only main organisations are indexed by tax number, so a bill whose own-side tax
                // number has no main org is never confirmed. If two main orgs share a tax number,
                // the one loaded later wins.
                if ("1".equals(org.getString("enterprisemainorg"))) {
                    taxNoOrgMap.put(taxNo, org);
                }
            }
        }
        dto.setOrgEpNameMap(orgEpNameMap);
        dto.setTaxNoOrgMap(taxNoOrgMap);

        // Identity "0" is the seller side and "1" the buyer side, matching the codes passed to
        // isIdentityCanConfirm. Blank, "1" alone, or both set the all-identity flag; "0" alone
        // sets only the seller flag; any other value leaves both flags at their defaults.
        String identity = autoTaskObj.getString("identity");
        if (StringUtils.isBlank(identity)) {
            // 空表示两个身份都全处理
            dto.setAllIdentity(true);
            return dto;
        }
        if (!identity.contains("0") && identity.contains("1")) {
            // 只选购方身份时按全部身份处理
            dto.setAllIdentity(true);
            return dto;
        }
        if (identity.contains("0") && identity.contains("1")) {
            // 两个身份都处理
            dto.setAllIdentity(true);
            return dto;
        }
        if (identity.contains("0")) {
            // 只处理销方
            dto.setSellerIdentity(true);
            return dto;
        }
        return dto;
    }

    /**
     * Loads up to 500 matching bills by descending id and confirms the accepted ones. It then
     * calls itself with the smallest id seen as an exclusive upper bound, until a page comes back
     * empty. For 1200 matches the pages hold 500, 500 and 200 bills and a fourth call ends the
     * recursion, so stack depth grows by one per page.
     */
    private void excuteConfirm(DynamicObject autoTaskObj, Map<Long, Boolean> orgAuthorityMap, Set<Long> queryAuthorityOrgs, QFilter filter, long minId, RedConfirmConfirmDTO dto) {
        String fields = String.join(",", "buyertaxno", "buyername", "salertaxno", "salername", "confirmstatus");
        if (minId != 0) {
            // Copying leaves the caller's filter unchanged while each deeper call adds a tighter
            // id bound. For example, after a page whose smallest id is 701, the next page reads
            // only ids below 701.
            filter = filter.copy().and("id", "<", minId);
        }
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields, filter.toArray(), "id desc", 500);
        LOGGER.info("excuteConfirmRedConfirmLength:" + redConfirms.length);
        if (redConfirms.length <= 0) {
            return;
        }
        // Because of the descending order the last row holds the smallest id, so no bill is read
        // twice even if confirming it leaves its status unchanged.
        minId = redConfirms[redConfirms.length - 1].getLong("id");
        OperateOption option = OperateOption.create();
        for (DynamicObject redConfirm : redConfirms) {
            if (needConfirm(autoTaskObj, redConfirm, orgAuthorityMap, queryAuthorityOrgs, dto)) {
                // Each bill is confirmed in its own operation call; a failed result or an
                // exception is only logged, and the loop moves on to the next bill.
                Object[] array = {redConfirm.getLong("id")};
                try {
                    OperationResult result = OperationServiceHelper.executeOperate("btn_confirm", "sim_red_confirm_bill", array, option);
                    if (!result.isSuccess()) {
                        LOGGER.info(String.format("excuteConfirmFail:[%s]", result.getMessage()));
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("excuteConfirmError:[%s]", e.getMessage()), e);
                }
            }
        }
        if (redConfirms.length > 0) {
            excuteConfirm(autoTaskObj, orgAuthorityMap, queryAuthorityOrgs, filter, minId, dto);
        }
    }


    /**
     * 判断是否需要确认
     */
    private boolean needConfirm(DynamicObject autoTaskObj, DynamicObject redConfirm, Map<Long, Boolean> orgAuthorityMap, Set<Long> queryAuthorityOrgs, RedConfirmConfirmDTO dto) {
        // Only the two status codes used in the query lead to a check; any other value is
        // rejected.
        String confirmStatue = redConfirm.getString("confirmstatus");
        switch (confirmStatue) {
            case NeedBueryConfirm:
                return buyerConfirm(autoTaskObj, redConfirm, orgAuthorityMap, queryAuthorityOrgs, dto);
            case NeedSalerConfirm:
                return sellerConfirm(autoTaskObj, redConfirm, orgAuthorityMap, queryAuthorityOrgs, dto);
            default:
                return false;
        }
    }

    /**
     * 销方确认时是否需要确认
     */
    private boolean sellerConfirm(DynamicObject autoTaskObj, DynamicObject redConfirm, Map<Long, Boolean> orgAuthorityMap, Set<Long> queryAuthorityOrgs, RedConfirmConfirmDTO dto) {
        // 对方的税号在不在确认的范围内
        String otherTaxNo = redConfirm.getString("buyertaxno");
        // For a bill the seller must confirm, the buyer is the other party and must be among the
        // accepted tax numbers.
        Set<String> otherTaxNos = dto.getOtherTaxNos();
        if (!otherTaxNos.contains(otherTaxNo)) {
            return false;
        }
        // 销方身份是否需要确认
        if (!isIdentityCanConfirm(autoTaskObj, "0")) {
            return false;
        }
        // 销方的税号是否在确认范围内
        String sellerTaxNo = redConfirm.getString("salertaxno");
        Map<String, DynamicObject> taxNoMainOrgMap = dto.getTaxNoOrgMap();
        // The seller's own tax number must map to a main organisation; without one the bill is
        // skipped.
        DynamicObject sellerOrg = taxNoMainOrgMap.get(sellerTaxNo);
        if (null != sellerOrg) {
            // A non-null org set from getUsedOrgSet answers directly and bypasses both the cache
            // and the query.
            if (null != queryAuthorityOrgs) {
                return queryAuthorityOrgs.contains(sellerOrg.getLong("id"));
            }
            if (orgAuthorityMap.containsKey(sellerOrg.getLong("id"))) {
                return orgAuthorityMap.get(sellerOrg.getLong("id"));
            }
            // Otherwise the task must match the org-scoped filter from ImcBaseDataHelper. The
            // answer, true or false, is cached, so later bills for the same org skip this query.
            QFilter filter = new QFilter("id", "=", autoTaskObj.getPkValue())
                    .and(ImcBaseDataHelper.getAutoTaskFilter(sellerOrg.getLong("id")));
            if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())) {
                orgAuthorityMap.put(sellerOrg.getLong("id"), true);
                return true;
            } else {
                orgAuthorityMap.put(sellerOrg.getLong("id"), false);
                return false;
            }
        }
        return false;
    }

    /**
     * 购方确认时是否需要确认
     */
    private boolean buyerConfirm(DynamicObject autoTaskObj, DynamicObject redConfirm, Map<Long, Boolean> orgAuthorityMap, Set<Long> queryAuthorityOrgs, RedConfirmConfirmDTO dto) {
        // 购方的税号在不在范围内
        String buyerTaxNo = redConfirm.getString("buyertaxno");
        // 销方的税号在不在范围内
        String otherTaxNo = redConfirm.getString("salertaxno");
        Set<String> otherTaxNos = dto.getOtherTaxNos();
        Map<String, DynamicObject> taxNoMainOrgMap = dto.getTaxNoOrgMap();
        // 购方身份是否需要确认
        if (!isIdentityCanConfirm(autoTaskObj, "1")) {
            return false;
        }
        if (!otherTaxNos.contains(otherTaxNo)) {
            return false;
        }
        DynamicObject buyerOrg = taxNoMainOrgMap.get(buyerTaxNo);
        if (null != buyerOrg) {
            if (null != queryAuthorityOrgs) {
                return queryAuthorityOrgs.contains(buyerOrg.getLong("id"));
            }
            if (orgAuthorityMap.containsKey(buyerOrg.getLong("id"))) {
                return orgAuthorityMap.get(buyerOrg.getLong("id"));
            }
            QFilter filter = new QFilter("id", "=", autoTaskObj.getPkValue())
                    .and(ImcBaseDataHelper.getAutoTaskFilter(buyerOrg.getLong("id")));
            if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())) {
                orgAuthorityMap.put(buyerOrg.getLong("id"), true);
                return true;
            } else {
                orgAuthorityMap.put(buyerOrg.getLong("id"), false);
                return false;
            }
        }
        return false;
    }

    /**
     * A blank identity allows both sides. Otherwise the task identity only has to contain the
     * code, so a value holding both "0" and "1" passes either check.
     */
    private boolean isIdentityCanConfirm(DynamicObject autoTaskObj, String identityStr) {
        String identity = autoTaskObj.getString("identity");
        if (StringUtils.isBlank(identity)) {
            return true;
        }
        return identity.contains(identityStr);
    }
}
