/*
 * Fills an enterprise buyer's tax number, address and phone, and bank account from the invoice
 * titles available to an org, matched by exact buyer name. The BillVo overload can overwrite
 * existing values, and the row-map overload for imported data fills only blank values. Both build
 * a name-to-title map once per call through loadTitles and skip buyers that are not enterprises.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 按组织可用的发票抬头(bdm_invice_title_strate)补全企业购方的税号、地址电话、开户行账号
 */
public final class InvTitleMatchHelper {

    private InvTitleMatchHelper() {
    }

    /**
     * @param onlyBlank 只补全单据上为空的信息
     * @param invTitleSetting 组织的抬头设置，设置为不补全（iscomplete否）时不处理
     */
    public static void matchInvTitle(List<BillVo> billVos, boolean onlyBlank, DynamicObject invTitleSetting) {
        // A null setting does not stop matching here; only a setting whose iscomplete is false
        // does.
        if (billVos.isEmpty() || invTitleSetting != null && !invTitleSetting.getBoolean("iscomplete")) {
            return;
        }
        // Titles come from the first bill's org, and every bill in the list is matched against
        // that one set.
        Map<String, DynamicObject> titles = loadTitles(billVos.get(0).getOrgId());
        for (BillVo billVo : billVos) {
            DynamicObject title = titles.get(billVo.getBuyerName());
            // Only buyerProperty 0 is handled, and a buyer name that matches no title is skipped.
            if (title == null || billVo.getBuyerProperty() != 0) {
                continue;
            }
            // With onlyBlank false, the title's value replaces the bill's value even when the
            // title's value is blank.
            if (!onlyBlank || StringUtils.isBlank(billVo.getBuyerTaxpayerId())) {
                billVo.setBuyerTaxpayerId(title.getString("taxno"));
            }
            if (!onlyBlank || StringUtils.isBlank(billVo.getBuyerAddressAndTel())) {
                billVo.setBuyerAddressAndTel(title.getString("addr"));
            }
            if (!onlyBlank || StringUtils.isBlank(billVo.getBuyerBankAndAccount())) {
                billVo.setBuyerBankAndAccount(title.getString("openingbank"));
            }
        }
    }

    /**
     * 导入的单据行（按单据编号分组）：组织设置为补全时，企业购方按名称补全空着的税号、地址电话、开户行账号
     */
    public static void matchInvTitle(Map<String, List<Map<String, Object>>> billRows, long orgId) {
        DynamicObject setting = InvTitleSettingHelper.getInvTitleSetting(orgId);
        // Unlike the BillVo overload, a missing setting also skips all work.
        if (setting == null || !setting.getBoolean("iscomplete")) {
            return;
        }
        Map<String, DynamicObject> titles = loadTitles(orgId);
        // Each pair maps a row key to the title field it is filled from.
        String[][] fields = {{"buyertaxno", "taxno"}, {"buyeraddr", "addr"}, {"buyerbank", "openingbank"}};
        for (List<Map<String, Object>> rows : billRows.values()) {
            for (Map<String, Object> row : rows) {
                DynamicObject title = titles.get(row.get("buyername"));
                // buyerproperty must be the String "0"; an Integer 0 in the map fails this equals
                // check.
                if (title == null || !"0".equals(row.get("buyerproperty"))) {
                    continue;
                }
                for (String[] field : fields) {
                    if (row.get(field[0]) == null || StringUtils.isBlank(row.get(field[0]).toString())) {
                        row.put(field[0], title.getString(field[1]));
                    }
                }
            }
        }
    }

    private static Map<String, DynamicObject> loadTitles(Object orgId) {
        Map<String, DynamicObject> titles = new HashMap<>();
        for (DynamicObject title : BusinessDataServiceHelper.load("bdm_invice_title_strate", "name,taxno,addr,openingbank",
                ImcBaseDataHelper.getInvTitleFilter(orgId).toArray())) {
            // When several titles share a name, the first one loaded is kept.
            titles.putIfAbsent(title.getString("name"), title);
        }
        return titles;
    }
}
