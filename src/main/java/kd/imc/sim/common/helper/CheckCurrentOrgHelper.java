/*
 * Checks that the current user holds a permission item on the organisations of the selected rows,
 * throwing a KDBizException when not. Org ids are read from each row (orgid, else org) and
 * deduplicated in first-seen order. Each id is then checked under the sim app against either the
 * entity name of the first row or an explicit entity id. One entry point also requires all rows to
 * share a single org.
 */
package kd.imc.sim.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 所选数据的组织权限校验：校验不通过时抛出业务异常
 */
public final class CheckCurrentOrgHelper {

    private static final String APP_ID = "sim";

    private CheckCurrentOrgHelper() {
    }

    /**
     * 所选数据须属于同一组织，且当前用户在该组织有该权限项
     */
    public static void checkPermissonAndIsSameOrg(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] rows) {
        // Rows whose org is null or zero are skipped, so a mix of one org and unassigned rows
        // still passes the same-org check.
        Set<Long> orgIds = getOrgIds(rows);
        if (orgIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选数据不属于同一组织，请重新选择", "CheckCurrentOrgHelper_0",
                    "imc-sim-formplugin", new Object[0]));
        }
        // An empty org set passes without any permission call.
        checkOrgs(getEntityId(rows), orgIds, permItem);
    }

    /**
     * 当前用户在所选数据的每个组织都须有该权限项
     */
    public static void checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum permItem, DynamicObject[] rows) {
        // The entity id comes from the first row's type, so the rows are expected to share one
        // entity.
        checkOrgs(getEntityId(rows), getOrgIds(rows), permItem);
    }

    public static void checkSelectRowsCurrentAuthor(AbstractFormPlugin plugin, ImcPermItemEnum permItem, String entityId,
            DynamicObject[] rows) {
        checkOrgs(entityId, getOrgIds(rows), permItem);
    }

    private static void checkOrgs(String entityId, Set<Long> orgIds, ImcPermItemEnum permItem) {
        for (Long orgId : orgIds) {
            PermissionHelper.checkPermission(APP_ID, entityId, orgId, permItem);
        }
    }

    private static String getEntityId(DynamicObject[] rows) {
        // Returns an empty string for null or empty rows. In that case getOrgIds also yields an
        // empty set, so checkOrgs does nothing.
        return rows == null || rows.length == 0 ? "" : rows[0].getDataEntityType().getName();
    }

    /**
     * 数据的组织：发票、单据为 orgid，红字信息表等为 org
     */
    private static Set<Long> getOrgIds(DynamicObject[] rows) {
        Set<Long> orgIds = new LinkedHashSet<>();
        if (rows == null) {
            return orgIds;
        }
        for (DynamicObject row : rows) {
            // orgid takes precedence; org is read only when orgid is null.
            Object org = row.get("orgid");
            if (org == null) {
                org = row.get("org");
            }
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
            if (orgId != null && orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
