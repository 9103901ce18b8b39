/*
 * Fills the red information edit page from one record supplied by a subclass. init copies the head
 * fields to the page model, renames or defaults a few others, and sends the detail lines with the
 * hsbz flag to the customcontrolap control. Subclasses decide only where the record comes from;
 * the order of steps stays in init.
 */
package kd.imc.sim.formplugin.redinfo.service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.RedInfoHelper;

/**
 * 红字信息表编辑页的初始化：表头回填到页面，明细交给自定义控件 customcontrolap 展示
 */
public abstract class AbstractInitRedInfoService {

    /**
     * Each name is used both to read the record and to set the page model, so it must exist under
     * the same key on both.
     */
    private static final String[] HEAD_FIELDS = {"applicant", "applytaxno", "infotype", "invoicetype", "originalinvoicecode",
            "originalinvoiceno", "originalissuetime", "originaldeduction", "buyername", "buyertaxno", "buyerbank", "salername",
            "salertaxno", "salerbank", "hsbz", "jqbh", "terminalno", "drawer", "payee", "reviewer", "reason", "billno",
            "systemsource"};

    /**
     * 页面要展示的红字信息表（表头和明细）
     */
    protected abstract DynamicObject getRedInfo(AbstractFormPlugin plugin);

    public void init(AbstractFormPlugin plugin) {
        DynamicObject redInfo = getRedInfo(plugin);
        IDataModel model = plugin.getModel();
        for (String field : HEAD_FIELDS) {
            model.setValue(field, redInfo.get(field));
        }
        // Addresses land in differently named page fields (buyeraddr to buyeraddrtext, saleraddr
        // to saleraddrtext), so they cannot go through the shared list.
        model.setValue("buyeraddrtext", redInfo.getString("buyeraddr"));
        model.setValue("saleraddrtext", redInfo.getString("saleraddr"));
        // A blank or missing specialtype shows on the page as "00".
        model.setValue("checkboxtobacco", StringUtils.defaultIfBlank(redInfo.getString("specialtype"), "00"));
        model.setValue("applyreason", redInfo.getString("applyreason").trim());
        Map<String, Object> data = new HashMap<>(4);
        data.put("eventkey", "init");
        data.put("hsbz", redInfo.getString("hsbz"));
        data.put("items", DynamicObjectUtil.dynamicObjectColletction2ListMap(redInfo.getDynamicObjectCollection("items")));
        ViewUtil.bindDataToHtml(plugin, data, "customcontrolap");
        // The flag is true whenever originaldeduction is nonzero, positive or negative. For
        // example, 0.00 gives signum 0 and false, while -5 gives true.
        RedInfoHelper.initDescribe(plugin, redInfo.getBigDecimal("originaldeduction").signum() != 0);
    }
}
