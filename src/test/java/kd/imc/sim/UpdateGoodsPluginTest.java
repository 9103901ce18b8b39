/*
 * Drives the goods-update form through a host script and checks, from the printed output, which
 * waiting invoices and bills get the new tax classification code. HostRunner.runScript runs the
 * script lines in order against the seeded data and returns all the text the session printed. Each
 * assertion then looks for one fragment of that text.
 */
package kd.imc.sim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class UpdateGoodsPluginTest {

    @Test
    void updatesTaxCodeOfWaitingInvoicesAndRecentBills() {
        String out = HostRunner.runScript("seed updategoods/seed.json\n"
                + "open sim_update_goods\n"
                + "item update\n"
                + "set goodscode @bdm_goods_info:610\n"
                + "item update\n"
                + "dump sim_vatinvoice items.goodsname,items.goodscode,items.zzstsgl\n"
                + "dump sim_original_bill sim_original_bill_item.goodscode,sim_original_bill_item.policycontants\n");
        // The first update runs before any goods item is set, so it must only show this tip and
        // change nothing.
        assertTrue(out.contains("tip: 请先选择开票项\n"), out);
        // The second update, after goods 610 is set, reports two invoices and one bill as updated.
        assertTrue(out.contains("success: 更新发票数量：2,更新开票申请但数量：1\n"), out);
        assertTrue(out.contains("{\"id\":920,\"items.goodsname\":\"*饮料*矿泉水\",\"items.goodscode\":\"1030307020000000000\",\"items.zzstsgl\":\"免税\"}"), out);
        assertTrue(out.contains("{\"id\":921,\"items.goodsname\":\"*饮料*矿泉水\""), out);
        // Invoice 922 has a different goods name, so it keeps its old code and gets no tax policy.
        assertTrue(out.contains("{\"id\":922,\"items.goodsname\":\"*水*矿泉水\",\"items.goodscode\":\"1000000000000000000\"}"), out);
        assertTrue(out.contains("{\"id\":930,\"sim_original_bill_item.goodscode\":\"1030307020000000000\",\"sim_original_bill_item.policycontants\":\"免税\"}"), out);
        // Bill 931 keeps its old code and an empty policy text.
        assertTrue(out.contains("{\"id\":931,\"sim_original_bill_item.goodscode\":\"1000000000000000000\",\"sim_original_bill_item.policycontants\":\"\"}"), out);
    }
}
