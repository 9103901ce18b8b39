package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 当前组织可用的开票抬头(bdm_invice_title_strate)
 */
public final class InvoiceTitleCacheHelper {

    private InvoiceTitleCacheHelper() {
    }

    /**
     * 名称 -> 抬头（taxno税号、addr地址电话、openingbank开户行及账号）
     */
    public static Map<String, DynamicObject> getInvoiceTitleNMap() {
        Map<String, DynamicObject> titles = new HashMap<>();
        for (DynamicObject title : BusinessDataServiceHelper.load("bdm_invice_title_strate", "name,taxno,addr,openingbank",
                ImcBaseDataHelper.getInvTitleFilter(RequestContext.get().getOrgId()).toArray())) {
            titles.putIfAbsent(title.getString("name"), title);
        }
        return titles;
    }
}
