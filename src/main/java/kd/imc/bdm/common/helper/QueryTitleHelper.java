/*
 * Serves buyer-name suggestions. queryBuyerTitle reads the form's orgid and loads invoice titles
 * created by that organization whose name contains the typed text. It then pushes the name and
 * tax-number pairs to a custom HTML control under the event key queryTitle.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 购方名称输入时查询组织可用的发票抬头(bdm_invice_title_strate)
 */
public final class QueryTitleHelper {

    private QueryTitleHelper() {
    }

    /**
     * 按名称模糊查询发票抬头，结果(名称、税号)送给购方名称自定义控件
     */
    public static void queryBuyerTitle(String name, String controlKey, AbstractFormPlugin plugin) {
        List<Map<String, Object>> titles = new ArrayList<>();
        // Blank input skips the query but still sends the event with an empty data list.
        if (StringUtils.isNotBlank(name)) {
            QFilter filter = ImcBaseDataHelper.getInvTitleFilter(DynamicObjectUtil.getDynamicObjectLongValue(plugin.getModel().getValue("orgid")))
                    .and("name", "like", "%" + name.trim() + "%");
            for (DynamicObject title : BusinessDataServiceHelper.load("bdm_invice_title_strate", "name,taxno", filter.toArray())) {
                Map<String, Object> row = new HashMap<>(4);
                row.put("name", title.getString("name"));
                // The tax number is sent under the key tax, not taxno.
                row.put("tax", title.getString("taxno"));
                titles.add(row);
            }
        }
        Map<String, Object> show = new HashMap<>(4);
        show.put("eventkey", "queryTitle");
        show.put("data", titles);
        ViewUtil.bindDataToHtml(plugin, show, controlKey);
    }
}
