/*
 * Tests the red-letter dialog opened from the issuing page once the issue type is switched to red.
 * The blue invoice can be picked from a list callback or typed in. Invoice 905 is shown first so
 * that the tax platform holds it. The checks cover the input errors, the saved red invoice, and a
 * blue invoice not found in the system.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class RedInvoiceDialogPluginTest {

    /**
     * Sets the issuing page to type 007, switches issue type to 1 and confirms the switch prompt,
     * then opens the red dialog.
     */
    private static final String RED = "open sim_create_invoice\nset invoicetype 007\nset issuetype 1\nconfirm issuetype yes\nopen sim_input_red_invoice\n";

    @Test
    void redLettersTheBlueInvoiceChosenOrTypedIn() throws Exception {
        // 905 reaches the tax platform when shown
        String out = HostRunner.runScript(SEED + "open sim_invoice_show id=905\n" + RED + "click btnok\nset originalinvoicecode 044031900444\n"
                + "set originalinvoiceno 0905\nclick btnok\nclick originalinvoiceno\ncallback invoicecode [905]\nset redreason 1\nclick btnok\n"
                + "custom customcontrolap openinvoice [{\"goodsname\":\"签字笔\",\"taxrate\":0.13,\"num\":-1,\"unitprice\":10.00,\"amount\":-10.00,"
                + "\"tax\":-1.30}]\n" + RED + "set originalinvoicecode 044031900999\nset originalinvoiceno 00000999\n"
                + "set originalissuetime 2024-05-01\nset originalinvoicetype 007\nset redreason 1\nclick btnok\nconfirm issuetype yes\nshow\n"
                + "dump sim_vatinvoice invoiceno,issuetype,invoicestatus,originalinvoiceno,invoiceamount\n");
        // Confirming with neither code nor number is refused.
        assertTrue(out.contains("error: KDBizException: 请输入原蓝票代码和号码"), out);
        // Typed number 0905 has four digits, so it is refused. Picking 905 through the invoicecode
        // callback fills the blue invoice instead.
        assertTrue(out.contains("error: KDBizException: 原蓝票号码须为8位数字"), out);
        // The blue 905 keeps issue type 0 and status "3" after the red invoice is issued against
        // it.
        assertTrue(out.contains("{\"id\":905,\"invoiceno\":\"00000905\",\"issuetype\":\"0\",\"invoicestatus\":\"3\""), out);
        // The red invoice references 00000905 and holds the negative line total of -10.00.
        assertTrue(out.contains("\"issuetype\":\"1\",\"invoicestatus\":\"0\",\"originalinvoiceno\":\"00000905\",\"invoiceamount\":-10.00}"), out);
        // a blue invoice not in the system: red-lettered on its typed-in code and number
        assertTrue(out.contains("confirm YesNo: 蓝票代码：044031900999蓝票号码：00000999在系统中不存在，是否继续红冲 [issuetype]"), out);
        // After the prompt is accepted, the page keeps the typed blue code and number.
        assertTrue(out.contains("originalinvoicecode = 044031900999\n  originalinvoiceno = 00000999"), out);
    }
}
