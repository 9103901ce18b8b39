/*
 * Reads bill-center configuration: which external system codes are enabled in
 * sim_bill_org_mapping, the connection rows in sim_bill_system_cfg, and the organisation mapped to
 * a system code. All three methods only query; nothing is saved.
 */
package kd.imc.sim.billcenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账单中心：外部账单系统与组织的映射（sim_bill_org_mapping：system_code 外部系统编码、org 组织、enable 启用），
 * 外部账单系统的连接配置（sim_bill_system_cfg：number 编码、name、dburl、dbuser、dbpassword）
 */
public class BillCenterOrgMappingService {

    /**
     * 已启用映射的外部账单系统编码
     */
    public List<String> getSystemCodeListMethod() {
        List<String> systemCodes = new ArrayList<>();
        for (DynamicObject mapping : QueryServiceHelper.query("sim_bill_org_mapping", "system_code",
                new QFilter("enable", "=", "1").toArray())) {
            // The contains check keeps codes unique and in first-seen order, but each check scans
            // the whole list, so the cost grows with the square of the number of mappings.
            if (!systemCodes.contains(mapping.getString("system_code"))) {
                systemCodes.add(mapping.getString("system_code"));
            }
        }
        return systemCodes;
    }

    public DynamicObjectCollection loadSystemCfgDataByCondition(QFilter qFilter) {
        // qFilter must not be null, because toArray is called on it.
        return QueryServiceHelper.query("sim_bill_system_cfg", "id,number,name,dburl,dbuser,dbpassword", qFilter.toArray());
    }

    /**
     * 外部账单系统映射的组织，没有时为null
     */
    public DynamicObject getOrgBySystemCode(String systemCode) {
        // The filter requires enable = 1, so a disabled mapping gives null just as a missing one
        // does.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("sim_bill_org_mapping", "org",
                new QFilter("system_code", "=", systemCode).and("enable", "=", "1").toArray());
        return mapping == null ? null : mapping.getDynamicObject("org");
    }
}
