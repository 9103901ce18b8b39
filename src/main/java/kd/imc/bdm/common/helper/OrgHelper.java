/*
 * Resolves sets of organization ids. getAuthOrgs lists the organizations that have a bdm_org
 * record. getChildrenOrgIds finds every descendant of an organization with level-by-level queries
 * on the bos_org parent field. getUserHasPermEpPk collects the enterprise ids reachable from the
 * organizations the current user has permission for. The getIdFilter methods build in-filters on
 * id or on any named field.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 组织：开通开票的税务组织(bdm_org)、下级组织(bos_org的上级组织parent)、按id集合过滤
 */
public final class OrgHelper {

    private OrgHelper() {
    }

    /**
     * 已开通开票的组织（维护了税务组织bdm_org的组织）
     */
    public static List<Long> getAuthOrgs() {
        List<Long> orgIds = new ArrayList<>();
        // A null filter loads every bdm_org record; the cast expects Long primary keys.
        for (DynamicObject org : BusinessDataServiceHelper.load("bdm_org", "id", null)) {
            orgIds.add((Long) org.getPkValue());
        }
        return orgIds;
    }

    /**
     * 组织的全部下级组织
     *
     * @param includeSelf 是否包含组织本身
     */
    public static List<Long> getChildrenOrgIds(long orgId, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        if (includeSelf) {
            orgIds.add(orgId);
        }
        // Breadth-first walk in which each pass loads the children of the previous level with one
        // in-query. For example, root 1 with child 2 and grandchild 3 takes three queries, and the
        // last one finds nothing and ends the loop.
        List<Long> parents = new ArrayList<>();
        parents.add(orgId);
        while (!parents.isEmpty()) {
            DynamicObject[] children = BusinessDataServiceHelper.load("bos_org", "id,parent",
                    new QFilter("parent", "in", parents).toArray());
            parents = new ArrayList<>();
            for (DynamicObject child : children) {
                Long childId = (Long) child.getPkValue();
                // The contains check keeps an organization reached twice from being queued again,
                // so a parent cycle cannot loop forever. Skipping orgId keeps the root out even
                // when includeSelf is false and a cycle leads back to it.
                if (!orgIds.contains(childId) && childId != orgId) {
                    orgIds.add(childId);
                    parents.add(childId);
                }
            }
        }
        return orgIds;
    }

    /**
     * 当前用户有权限的组织所属的企业信息(bdm_enterprise_baseinfo)id
     */
    public static Set<Long> getUserHasPermEpPk() {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        // A user with all-organization permission gets no filter, so every bdm_org record is read.
        QFilter filter = permOrgs.hasAllOrgPerm() ? null : new QFilter("id", "in", permOrgs.getHasPermOrgs());
        Set<Long> epIds = new HashSet<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bdm_org", "epinfo", filter == null ? null : filter.toArray())) {
            long epId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
            // Organizations without an enterprise resolve to 0 and are skipped. The set merges
            // organizations that share an enterprise.
            if (epId != 0L) {
                epIds.add(epId);
            }
        }
        return epIds;
    }

    public static QFilter getIdFilter(Collection<?> ids) {
        return getIdFilter(ids, "id");
    }

    /**
     * 字段在集合中的过滤条件
     */
    public static QFilter getIdFilter(Collection<?> ids, String field) {
        return new QFilter(field, "in", ids);
    }
}
