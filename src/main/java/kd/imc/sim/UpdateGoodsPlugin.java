/*
 * Pushes the tax settings of one goods record onto the documents that use its goods code. A
 * toolbar click reads the selected goods record, reloads it, and takes its tax-code merge code,
 * privilege flag, privilege type and tax-code short name. Invoices with issue status 2 or 3 and
 * source bills created within a configurable number of months are loaded by that goods code. Each
 * matching line is rewritten, the documents are saved, and the loaded counts are shown.
 */
package kd.imc.sim;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class UpdateGoodsPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(UpdateGoodsPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick does not check which item was clicked, so every item on the "toolbarap"
        // toolbar starts the update.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        LOGGER.info("updateGoodsPlugin201309192101");
        IDataModel model = this.getModel();
        Object goodscode = model.getValue("goodscode");
        // With no goods selected, nothing is loaded or saved.
        if (null == goodscode) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择开票项", "UpdateGoodsPlugin_0", "imc-sim-formplugin", new Object[0]));
            return;
        }

        DynamicObject goodsInfo = (DynamicObject)goodscode;
        // Reloads the full bdm_goods_info record by primary key, so the tax code and privilege
        // fields come from stored data and not from the form model.
        goodsInfo = BusinessDataServiceHelper.loadSingle(goodsInfo.getPkValue(),"bdm_goods_info");
        String spbm = (String)goodsInfo.get("number");
        goodsInfo.getDynamicObject("taxcode");
        // The goods record must have a tax code: if getDynamicObject returns null, getString
        // throws here.
        String taxcodenumber = goodsInfo.getDynamicObject("taxcode").getString("mergecode");
        String privilegeFlag = goodsInfo.getString("privilegeflag");
        String privilegeType = goodsInfo.getString("privilegetype");
        String simplecodename = goodsInfo.getString("taxcode.simplename");
        DynamicObject[] invoices = this.updateWaitInvoices(spbm, taxcodenumber, privilegeFlag, privilegeType, simplecodename);
        DynamicObject[] bills = this.updateBills(spbm, taxcodenumber, privilegeFlag, privilegeType);
        // The counts are the loaded headers, not the number of lines changed.
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("更新发票数量：%1$s,更新开票申请但数量：%2$s", "UpdateGoodsPlugin_1", "imc-sim-formplugin", new Object[0]), invoices.length, bills.length));

    }

    private DynamicObject[] updateBills(String spbm, String taxcodenumber, String privilegeFlag, String privilegeType) {
        Calendar instance = Calendar.getInstance();
        //默认更新近3个月创建的单据
        int defaultMonth = -3;
        // The configured value replaces the default as a signed month offset: "-6" looks six
        // months back. A non-numeric value makes parseInt throw, so nothing is loaded.
        String month = ImcConfigUtil.getValue("updateGoodsMonth","updateGoodsMonth");
        if (StringUtils.isNotBlank(month)) {
            defaultMonth = Integer.parseInt(month);
        }
        instance.add(java.util.Calendar.MONTH, defaultMonth);
        Date time = instance.getTime();
        // Example: today 2 March with the default -3 gives a cutoff of 2 December. Only bills
        // created on or after that moment are loaded.
        QFilter dateFilter = new QFilter("createdate", ">=", time);
        QFilter spbmFilter = new QFilter("sim_original_bill_item.spbm", "=", spbm);
        QFilter allFilter = dateFilter.and(spbmFilter);

        String billFields = "billno,sim_original_bill_item.policycontants,sim_original_bill_item.policylogo,sim_original_bill_item.goodscode,sim_original_bill_item.spbm";
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", billFields, allFilter.toArray());
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject billItem : billItems) {
                // The query matches at header level, so lines within the same bill that have other
                // goods codes are left unchanged.
                if (spbm.equals(billItem.getString("spbm"))) {
                    LOGGER.info("enterBillItems," + bill.getString("billno"));
                    billItem.set("goodscode", taxcodenumber);
                    billItem.set("policylogo", privilegeFlag);
                    billItem.set("policycontants", privilegeType);
                }
            }
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
        return bills;
    }

    private DynamicObject[] updateWaitInvoices(String spbm, String taxcodenumber, String privilegeFlag, String privilegeType, String simplecodename) {
        QFilter filter = new QFilter("items.spbm", "=", spbm);
        // Only invoices whose issuestatus is "2" or "3" are touched.
        QFilter issueStatusFilter = new QFilter("issuestatus", "in", new String[]{"2", "3"});
        String field = "id,orderno,items.goodsname,items.taxpremark,items.zzstsgl,items.goodscode,items.spbm";
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", field, filter.and(issueStatusFilter).toArray());
        LOGGER.info("invoiceSize" + invoices.length);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject item : items) {
                if (spbm.equals(item.getString("spbm"))) {
                    LOGGER.info("enterInvoiceItems," + invoice.getString("orderno"));
                    item.set("goodscode", taxcodenumber);
                    item.set("taxpremark", privilegeFlag);
                    item.set("zzstsgl", privilegeType);
                    String goodsname = item.getString("goodsname");
                    String oriGoodsName = getOriGoodsName(goodsname);
                    // Example: with simplecodename "Food", "*Old*bread" becomes "*Food*bread". A
                    // name without a leading star pair gets the prefix added.
                    String tGoodsName = "*" + simplecodename + "*" + oriGoodsName;
                    item.set("goodsname", tGoodsName);
                }
            }
        }
        SaveServiceHelper.save(invoices);
        return invoices;
    }

    /**
     * Strips a leading "*...*" prefix. The loop copies characters from the start until the second
     * star and stops there. "*abc*pen" builds "*abc*" and returns "pen". Names that are empty,
     * lack a leading star or have only one star are returned unchanged.
     */
    private String getOriGoodsName(String goodsname) {
        StringBuilder replaceBuilder = new StringBuilder();
        int starNum = 0;
        if (!goodsname.isEmpty() && '*' == goodsname.charAt(0)) {
            for (int i = 0; i < goodsname.length(); i++) {
                replaceBuilder.append(goodsname.charAt(i));
                if ('*' == goodsname.charAt(i)) {
                    starNum++;
                }
                if (2 == starNum) {
                    break;
                }

            }
        }
        // The length check keeps a bare "**" prefix: "**x" returns "**x".
        if (2 == starNum && replaceBuilder.length() > 2) {
            // replace removes every occurrence of the prefix, not just the first, so "*a*x*a*"
            // becomes "x".
            return goodsname.replace(replaceBuilder.toString(), "");
        }
        return goodsname;
    }
}
