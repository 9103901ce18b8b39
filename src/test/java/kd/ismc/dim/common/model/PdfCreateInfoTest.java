/*
 * Loads two seeded iim_vat_invoice rows, 701 and 702, and checks the PdfCreateInfo that
 * InvoiceUtil.getPdfCreateInfo derives from each. The checks cover the purchase, template,
 * virtual-ukey and paper flags, the cancel-stamp flag and the combined code-and-number text.
 */
package kd.ismc.dim.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ismc.dim.common.invoice.InvoiceUtil;

class PdfCreateInfoTest {

    @Test
    void pdfInfoOfPurchaseAndVoidedVolumeInvoices() {
        HostRunner.runScript("seed dim/invoices.json");
        // 收购发票按购方税号+机器编号取模板配置(2:新模板)，开票来源3为虚拟ukey
        PdfCreateInfo purchase = InvoiceUtil.getPdfCreateInfo(BusinessDataServiceHelper.loadSingle(701L, "iim_vat_invoice"));
        assertTrue(purchase.isSGInvoice());
        assertTrue(purchase.isUseNewTempalte());
        assertTrue(purchase.isVirtualUkey());
        assertFalse(purchase.isPaperInvoice());
        // 已作废卷票：按电子版式生成并加作废章
        PdfCreateInfo volume = InvoiceUtil.getPdfCreateInfo(BusinessDataServiceHelper.loadSingle(702L, "iim_vat_invoice"));
        assertFalse(volume.isPaperInvoice());
        assertTrue(volume.isAddCancelLable());
        // The code and number are joined with a hyphen, code first.
        assertEquals("033001900211-20000002", volume.getInvoiceCodeAndNo());
    }
}
