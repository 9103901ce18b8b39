/*
 * Converts two seeded invoices with DynamicObjectUtil.invoiceDyanmicObj2InvoicePdf and checks the
 * InvoicePdf fields the conversion rewrites: the seller and buyer data, the remark, which item
 * rows are kept and how item names are shown.
 */
package kd.ismc.dim.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ismc.dim.common.model.InvoicePdf;

class DynamicObjectUtilTest {

    @Test
    void invoiceToPdfModel() {
        HostRunner.runScript("seed dim/invoices.json");
        // 收购发票：购销方互换；差额征税写入备注；蓝票中无商品编码的行不打印
        InvoicePdf purchase = DynamicObjectUtil.invoiceDyanmicObj2InvoicePdf(BusinessDataServiceHelper.loadSingle(701L, "iim_vat_invoice"));
        assertEquals("深圳食品有限公司", purchase.getSalerName());
        assertEquals("91440300MA5G0000XY", purchase.getBuyerTaxNo());
        assertEquals("差额征税：50.00。", purchase.getRemark());
        // Only one item row is kept for invoice 701, so get(0) below is that printed row; its tax
        // rate is plain text with no percent sign.
        assertEquals(1, purchase.getItems().size());
        assertEquals("13", purchase.getItems().get(0).getTaxRate());
        // 卷票(已配置volumeInvoiceCreate)：商品名称去掉分类简称
        InvoicePdf volume = DynamicObjectUtil.invoiceDyanmicObj2InvoicePdf(BusinessDataServiceHelper.loadSingle(702L, "iim_vat_invoice"));
        assertEquals("餐费", volume.getItems().get(0).getGoodsName());
    }
}
