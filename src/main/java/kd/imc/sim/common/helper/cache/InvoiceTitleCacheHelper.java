/*
 * Loads the invoice titles available to the current request's org and indexes them by name,
 * running a fresh query on every call.
 */
package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 当前组织可用的发票抬头(bdm_invice_title_strate)
 */
public final class InvoiceTitleCacheHelper {

    private InvoiceTitleCacheHelper() {
    }

    /**
     * 抬头名称 -> 抬头（税号、地址电话、开户行、手机、邮箱）
     */
    public static Map<String, DynamicObject> getInvoiceTitleNMap() {
        Map<String, DynamicObject> titles = new HashMap<>();
        // Only the name, tax number, address, bank, mobile and email fields are loaded, so other
        // fields are not available on the returned objects.
        for (DynamicObject title : BusinessDataServiceHelper.load("bdm_invice_title_strate", "name,taxno,addr,openingbank,mobilephone,email",
                ImcBaseDataHelper.getInvTitleFilter(RequestContext.get().getOrgId()).toArray())) {
            // With duplicate names, the first title loaded is kept.
            titles.putIfAbsent(title.getString("name"), title);
        }
        return titles;
    }
}
