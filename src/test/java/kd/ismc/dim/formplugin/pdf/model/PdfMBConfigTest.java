/*
 * Checks PdfMBConfig.getQzMap for 3 items of type 026 and for 12 items of type 028: the first
 * gives a template under fpfile0 with seal top 330, the second a detail template under fpfile with
 * seal top 740.
 */
package kd.ismc.dim.formplugin.pdf.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PdfMBConfigTest {

    @Test
    void templateAndSealPositionByItemCount() {
        Map<String, String> single = PdfMBConfig.getQzMap(3, "026");
        assertEquals("electricnormal.pdf", single.get("fpfile0"));
        assertEquals("330", single.get("qztop"));
        Map<String, String> detail = PdfMBConfig.getQzMap(12, "028");
        assertEquals("message/pdf/templates//detailelectricspecial.pdf", detail.get("fpfile"));
        assertEquals("740", detail.get("qztop"));
    }
}
