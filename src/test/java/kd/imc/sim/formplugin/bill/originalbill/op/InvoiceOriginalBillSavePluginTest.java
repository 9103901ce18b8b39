/*
 * Saves a new bill three times so that each check fails once before the last save passes. The
 * first save has a zero price-tax total, the second has neither delivery phone nor email, and the
 * third succeeds. The dump shows seller fields filled in without being set, and the tax derived
 * from the amount.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoiceOriginalBillSavePluginTest {

    @Test
    void savesNewBillAfterItsChecks() {
        String out = HostRunner.runScript("seed src/test/resources/originalbill/seed.json\ncontext org=100 user=1\n"
                + "open sim_original_bill\nset buyername 购方甲公司\nitem addrow\nrow select sim_original_bill_item 0\n"
                + "f7 goodsid @bdm_goods_info:601 0\ndo save\nset amount 300.00 0\ndo save\nset buyeremail a@b.cn\ndo save\n"
                + "dump sim_original_bill billno,salertaxno,saleraddr,payee,invoiceamount,totaltax,totalamount,itemcount\n");
        // The bill number is generated, so the regex accepts any digits after the prefix.
        assertTrue(out.matches("(?s).*save: not done: 单据KPSQ\\d+总价税合计不能等于0.*"), out);
        assertTrue(out.contains("save: not done: 开具电子发票时交付手机与交付邮箱不能同时为空"), out);
        // 300.00 at 6 % gives 18.00 tax and 318.00 total over one item.
        assertTrue(out.contains("\",\"salertaxno\":\"91440300MA5G000001\",\"saleraddr\":\"深圳南山 0755-1234\","
                + "\"payee\":\"李收款\",\"invoiceamount\":300.00,\"totaltax\":18.00,\"totalamount\":318.00,\"itemcount\":1}"), out);
    }
}
