/*
 * Checks the current user's function permissions through PermissionServiceHelper.getAllPermOrgs.
 * hasPermission passes when the user holds the item on all organizations, or when the given
 * organization is among those returned. The checkPermission overloads fill in the current
 * organization and the form's app and entity, and throw KDBizException naming the item.
 * checkOrgPermission returns the same answer as a boolean. checkTempFilePermission needs the item
 * on only one organization.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验：当前用户在组织上是否有应用、实体的某个权限项(ImcPermItemEnum)
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * 没有组织的权限时提示
     */
    public static void checkPermission(String appId, String entityId, long orgId, ImcPermItemEnum permItem) {
        if (!hasPermission(appId, entityId, orgId, permItem.getPermId())) {
            // The message shows the item's description rather than its permission id.
            throw new KDBizException(String.format(ResManager.loadKDString("您没有当前组织的“%s”权限，请联系管理员授权",
                    "PermissionHelper_0", "imc-bdm-common", new Object[0]), permItem.getDescription()));
        }
    }

    /**
     * 当前组织的权限
     */
    public static void checkPermission(String appId, String entityId, ImcPermItemEnum permItem) {
        checkPermission(appId, entityId, RequestContext.get().getOrgId(), permItem);
    }

    /**
     * 当前页面（应用、实体）在当前组织的权限
     */
    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem) {
        // The app id comes from the form show parameter and the entity from the view. The
        // organization is the request context's, not a value on the form.
        checkPermission(plugin.getView().getFormShowParameter().getAppId(), plugin.getView().getEntityId(), permItem);
    }

    /**
     * 当前页面的实体在指定组织是否有权限
     */
    public static boolean checkOrgPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem, long orgId) {
        return checkOrgPermission(plugin, permItem, plugin.getView().getEntityId(), orgId);
    }

    public static boolean checkOrgPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem, String entityId, long orgId) {
        return hasPermission(plugin.getView().getFormShowParameter().getAppId(), entityId, orgId, permItem.getPermId());
    }

    /**
     * 下载临时文件前校验：用户须在某个组织上有该权限项（如引出）
     */
    public static void checkTempFilePermission(String url, String appId, String entityId, String permItemId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId(), appId, entityId, permItemId);
        // The check passes with all-organization permission or a non-empty organization list;
        // which organization holds the item does not matter here.
        if (!permOrgs.hasAllOrgPerm() && permOrgs.getHasPermOrgs().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("无权下载文件：%s", "PermissionHelper_1",
                    "imc-bdm-common", new Object[0]), url));
        }
    }

    private static boolean hasPermission(String appId, String entityId, long orgId, String permItemId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId(), appId, entityId, permItemId);
        return permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(orgId);
    }

    private static long currentUserId() {
        // The request context holds the user id as a string; parseLong throws
        // NumberFormatException if it is not numeric.
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
