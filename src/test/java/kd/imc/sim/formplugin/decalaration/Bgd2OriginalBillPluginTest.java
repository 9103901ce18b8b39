/*
 * Converts collected customs declarations into original invoicing bills. One declaration is edited
 * and saved first. Converting a declaration with no deal mode fails with a business exception,
 * while the other two convert. The dump shows buyer and seller data, the invoice type, the remark
 * built from the declaration, and the total carried over from the declaration.
 */
package kd.imc.sim.formplugin.decalaration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class Bgd2OriginalBillPluginTest {

    @Test
    void savesDeclarationAndConvertsToOriginalBills() {
        // COLLECT runs the date-range collection first so the declarations exist to convert.
        String out = HostRunner.runScript(DeclarationBillPluginTest.COLLECT
                + "open sim_declaration_bill pk=902\nset issueamount 600.00 0\ndo save\n"
                + "convert sim_declaration_bill_original_bill 900\n"
                + "convert sim_declaration_bill_original_bill 901,902\n"
                + "dump sim_original_bill billno,buyertaxno,buyerbank,salertaxno,invoicetype,invoiceremark,totalamount\n");
        assertTrue(out.contains("> do save\nsave: done ids=[902]"), out);
        // The failure names the declaration whose deal mode is empty.
        assertTrue(out.contains("error: KDBizException: 报关单：I20240508A5G000001成交方式必填"), out);
        assertTrue(out.contains("converted 2 sim_declaration_bill -> sim_original_bill"), out);
        // 买卖双方电子档案：销方全部、购方三要素，数电普票转为电子普票（已申请CA）
        assertTrue(out.contains("\"billno\":\"I20240515A5G000001\",\"buyertaxno\":\"US000123\",\"buyerbank\":\"BOA 0012\","
                + "\"salertaxno\":\"91440300MA5G000001\",\"invoicetype\":\"026\","
                + "\"invoiceremark\":\"报关单号：530020240515000001\\n2024-05-15\\n成交方式：CIF\\nUSD 2475.00\",\"totalamount\":17046.54}"), out);
        assertTrue(out.contains("\"billno\":\"I20240501A5G000001\",\"buyertaxno\":\"US000123\""), out);
        assertTrue(out.contains("goodscode=1040101010000000000 goodsid=bdm_goods_info:600 goodsname=运动鞋"), out);
        // The specification parts are joined with a bar.
        assertTrue(out.matches("(?s).*: amount=600.00 .* num=10 .* specification=100%棉\\|男式 .* unit=件 .*"), out);
    }
}
