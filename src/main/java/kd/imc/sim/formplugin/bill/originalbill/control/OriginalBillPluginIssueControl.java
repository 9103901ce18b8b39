/*
 * Turns selected billing requests into sim_vatinvoice records in one pass. The bills are first
 * checked for a mixed all-electronic/tax-control selection, then each is checked for an earlier
 * request. Each bill is mapped by toInvoice into a new invoice with its items and linked to it
 * through a sim_bill_inv_relation row. Invoices are saved first, then the relations, then the
 * bills with their new status; only when is2MQ is true are the invoices also submitted for
 * issuing. A failed check throws KDBizException before anything is saved.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 开票申请单一键开票：单据转发票（或待开发票），建立单据与发票的关系，推送开票
 */
public final class OriginalBillPluginIssueControl {

    /**
     * Header fields copied one-to-one by name from bill to invoice.
     */
    private static final String[] HEAD_FIELDS = {"invoicetype", "specialtype", "hsbz", "iselepaper", "buyername", "buyertaxno",
        "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "buyerproperty", "salername", "salertaxno", "saleraddr", "salerbank",
        "drawer", "payee", "reviewer", "taxedtype", "reductiontaxtype", "deduction", "infocode", "redreason", "billstatus"};
    /**
     * Pairs of {bill item field, invoice item field}; only the two policy fields change name.
     */
    private static final String[][] ITEM_FIELDS = {{"goodsname", "goodsname"}, {"goodscode", "goodscode"}, {"spbm", "spbm"},
        {"specification", "specification"}, {"unit", "unit"}, {"num", "num"}, {"unitprice", "unitprice"},
        {"taxunitprice", "taxunitprice"}, {"amount", "amount"}, {"tax", "tax"}, {"taxamount", "taxamount"}, {"taxrate", "taxrate"},
        {"rowtype", "rowtype"}, {"policylogo", "taxpremark"}, {"policycontants", "taxprecon"}};

    private OriginalBillPluginIssueControl() {
    }

    /**
     * 所选数据须同为数电（含数电纸票）或同为税控发票
     */
    public static void checkOnlyType(DynamicObject[] bills) {
        // Null until the first bill is seen, so an empty or single-bill selection always passes,
        // and each later bill must be the same kind as the first.
        Boolean allEle = null;
        for (DynamicObject bill : bills) {
            boolean current = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
            if (allEle != null && allEle != current) {
                throw new KDBizException(ResManager.loadKDString("数电发票与税控发票不能一起开票，请重新选择", "OriginalBillPluginIssueControl_0",
                        "imc-sim-formplugin", new Object[0]));
            }
            allEle = current;
        }
    }

    /**
     * 一键开票：每张单据生成一张发票（选了推送时直接开具，否则为待开发票），回写单据的开票申请状态
     *
     * @param returnData 选择设备界面的返回：jqbh、terminalNo、account、is2MQ
     */
    public static void issuePush(AbstractFormPlugin plugin, Object[] pks, Map<String, Object> returnData) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        checkOnlyType(bills);
        boolean is2MQ = Boolean.TRUE.equals(returnData.get("is2MQ"));
        String target = "sim_vatinvoice";
        List<DynamicObject> invoices = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // A blank confirmstate counts as "0"; any other value stops the whole batch and names
            // the bill number.
            if (!"0".equals(StringUtils.defaultIfBlank(bill.getString("confirmstate"), "0"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s已申请开票，不能重复开票", "OriginalBillPluginIssueControl_1",
                        "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
            }
            invoices.add(toInvoice(bill, target, returnData));
        }
        // Relations are built after this save and pair bills[i] with invoices.get(i), which relies
        // on both lists being in the same order.
        ImcSaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        List<DynamicObject> relations = new ArrayList<>(bills.length);
        for (int i = 0; i < bills.length; i++) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
            relation.set("sbillid", bills[i].getPkValue());
            relation.set("tbillid", invoices.get(i).getPkValue());
            relation.set("pushtype", is2MQ ? "1" : "0");
            relation.set("isdelete", "N");
            relation.set("createtime", new Date());
            relations.add(relation);
            // Each bill gets confirmstate "2" with its full total as the confirmed amount.
            // comprehensivestatus is "22" when the invoice was pushed for issuing and "21" for a
            // pending invoice.
            bills[i].set("confirmstate", "2");
            bills[i].set("confirmamount", bills[i].getBigDecimal("totalamount"));
            bills[i].set("comprehensivestatus", is2MQ ? "22" : "21");
        }
        ImcSaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        ImcSaveServiceHelper.save(bills);
        BillHelper.clearWorkbench(pks);
        if (is2MQ) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
            // The success count is read from each invoice's issuestatus after submission, so it
            // can be lower than the submitted count.
            long ok = invoices.stream().filter(inv -> IssueStatusEnum.ok.getCode().equals(inv.getString("issuestatus"))).count();
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已提交开票%1$s张，开具成功%2$s张",
                    "OriginalBillPluginIssueControl_2", "imc-sim-formplugin", new Object[0]), invoices.size(), ok));
        } else {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已生成待开发票%s张", "OriginalBillPluginIssueControl_3",
                    "imc-sim-formplugin", new Object[0]), invoices.size()));
        }
    }

    private static DynamicObject toInvoice(DynamicObject bill, String target, Map<String, Object> returnData) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(target);
        for (String field : HEAD_FIELDS) {
            invoice.set(field, bill.get(field));
        }
        // taxedtype was already copied through HEAD_FIELDS and is replaced here by the bill's
        // taxationstyle.
        invoice.set("taxedtype", bill.get("taxationstyle"));
        invoice.set("orgid", bill.get("orgid"));
        invoice.set("billno", bill.getString("billno"));
        invoice.set("invoiceremark", bill.getString("invoiceremark"));
        invoice.set("originalinvoicecode", bill.getString("blueinvoicecode"));
        invoice.set("originalinvoiceno", bill.getString("blueinvoiceno"));
        invoice.set("jqbh", returnData.get("jqbh"));
        invoice.set("terminalno", returnData.get("terminalNo"));
        invoice.set("account", returnData.get("account"));
        invoice.set("orderno", UUID.next());
        invoice.set("billdate", new Date());
        invoice.set("buyertype", "0");
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoicingoperator", RequestContext.get().getCurrUserId());
        invoice.set("taxorg", IssueInvoiceService.getTaxOrgLongValue(bill.getString("salertaxno")));
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (DynamicObject billItem : bill.getDynamicObjectCollection("sim_original_bill_item")) {
            DynamicObject item = items.addNew();
            for (String[] field : ITEM_FIELDS) {
                item.set(field[1], billItem.get(field[0]));
            }
            // The totals include every item, gift rows too, and totalamount is computed as amount
            // + tax rather than copied from the bill.
            amount = amount.add(billItem.getBigDecimal("amount"));
            tax = tax.add(billItem.getBigDecimal("tax"));
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
        // A negative net total gives issuetype "1" and skips setting the remaining red amount;
        // zero or positive gives "0".
        invoice.set("issuetype", amount.signum() < 0 ? "1" : "0");
        if (amount.signum() >= 0) {
            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        }
        return invoice;
    }
}
