// Stand-in of the Kingdee platform (kd.bos): permission look-ups. A user has every organisation (all rows of bos_org) unless
// the store holds rows of perm_userorg for the user ({"user": id, "org": id}); then only those organisations.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : DataStore.select("perm_userorg", new QFilter("user", "=", userId).toArray())) {
            orgs.add(DataStore.toLong(row.get("org")));
        }
        if (!orgs.isEmpty()) {
            return new HasPermOrgResult(false, orgs);
        }
        for (DynamicObject org : DataStore.select("bos_org", null)) {
            orgs.add(DataStore.toLong(org.getPkValue()));
        }
        return new HasPermOrgResult(true, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return getUserHasPermOrgs(userId);
    }
}
