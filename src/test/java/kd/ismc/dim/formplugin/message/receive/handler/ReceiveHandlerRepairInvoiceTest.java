/*
 * Sends repairInvoice messages through a host script. It seeds invoices, sends two repair records,
 * dumps the invoice fields, then sends one record whose invoice number was never seeded. It checks
 * the reply codes and the repaired rows; the dump runs before the last message, so it shows only
 * the first message's effect.
 */
package kd.ismc.dim.formplugin.message.receive.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class ReceiveHandlerRepairInvoiceTest {

    @Test
    void repairsInvoicesAndSendsThemThenRefusesAnUnknownOne() {
        String out = HostRunner.runScript("seed dim/invoices.json\n"
                + "receive repairInvoice [{\"invoicecode\":\"044031900111\",\"invoiceno\":\"10000001\",\"skm\":\"03*+<9/51\",\"checkcode\":\"11223344556677889900\",\"invoicestatus\":\"0\"},"
                + "{\"invoicecode\":\"033001900211\",\"invoiceno\":\"20000002\",\"skm\":\"<<8-2+07\",\"checkcode\":\"99887766554433221100\",\"invoicestatus\":\"6\"}]\n"
                + "dump iim_vat_invoice invoiceno,skm,checkcode,ofdstatus,filefailtimes,invoicestatus\n"
                + "receive repairInvoice [{\"invoicecode\":\"044031900111\",\"invoiceno\":\"10009999\",\"skm\":\"x\",\"checkcode\":\"y\",\"invoicestatus\":\"0\"}]\n");
        // contains only proves that a 0000 reply appears somewhere in the output, not which
        // message it answers.
        assertTrue(out.contains("response 0000\n"), out);
        // Each repaired invoice takes the sent skm, check code and status, and is left with
        // ofdstatus 0 and filefailtimes 1.
        assertTrue(out.contains("{\"id\":701,\"invoiceno\":\"10000001\",\"skm\":\"03*+<9/51\",\"checkcode\":\"11223344556677889900\",\"ofdstatus\":\"0\",\"filefailtimes\":1,\"invoicestatus\":\"0\"}"), out);
        assertTrue(out.contains("{\"id\":702,\"invoiceno\":\"20000002\",\"skm\":\"<<8-2+07\",\"checkcode\":\"99887766554433221100\",\"ofdstatus\":\"0\",\"filefailtimes\":1,\"invoicestatus\":\"6\"}"), out);
        // The unseeded number 10009999 gets code 3333 and a message that the invoice does not
        // exist in the tax-control cloud.
        assertTrue(out.contains("response 3333 该发票在税控系统云不存在\n"), out);
    }
}
