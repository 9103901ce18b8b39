/*
 * Seeds the dim invoices, then checks several InvoiceUtil helpers in one run: lookup by order
 * number, which gives null for an unknown order, the retry count, the busy flag written to
 * CacheHelper, and the invoice type mapped from a type code.
 */
package kd.ismc.dim.common.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.ismc.dim.common.model.InvoiceTypeEnum;
import kd.ismc.dim.common.util.CacheHelper;

class InvoiceUtilTest {

    @Test
    void findsInvoicesByOrderNoAndReadsRetryConfig() {
        HostRunner.runScript("seed dim/invoices.json");
        assertEquals("20000002", InvoiceUtil.getInvoiceByOrderOrNull("DIM-002").getString("invoiceno"));
        assertNull(InvoiceUtil.getInvoiceByOrderOrNull("DIM-404"));
        assertEquals(3, InvoiceUtil.getRetryNum());
        // consumeBusy is checked only through its side effect: the DimConsumerBusy cache key then
        // holds "id".
        InvoiceUtil.consumeBusy();
        assertEquals("id", CacheHelper.get("DimConsumerBusy"));
        assertEquals(InvoiceTypeEnum.ELECTRONIC_SPECIAL, InvoiceUtil.getInvoiceType("028"));
    }
}
