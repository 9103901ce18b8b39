/*
 * Builds an unsaved invoice of the given entity from the form. Header fields are copied from the
 * view's data entity, items come from the JSON array through CreateInvoiceWaitControl.fillItems,
 * and the issue status is then reset.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;

/**
 * 由开票页面的内容构建发票
 */
public class ViewBuildInvoiceHelper {

    /**
     * 页面上的发票头（同名字段）与控件送来的明细（JSON 数组）构成一张待开发票
     */
    public DynamicObject buildInvoiceByView(AbstractFormPlugin plugin, IFormView view, String itemJsonArray, String entityName) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entityName);
        DynamicObjectUtil.copyDynamicObject(view.getModel().getDataEntity(true), invoice, false, false, true);
        CreateInvoiceWaitControl.fillItems(invoice, JSON.parseArray(itemJsonArray));
        // Issue status is set after the copy, so any copied header value is replaced by none.
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        return invoice;
    }
}
