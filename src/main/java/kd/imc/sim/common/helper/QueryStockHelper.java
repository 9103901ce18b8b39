/*
 * Refreshes one device stock record by querying the component equipment once for each of four
 * invoice types. For each type it sums the remaining counts of that type's rolls and writes the
 * total into the matching stock field. It then stamps the modify time and saves the record.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.PaperInvoiceRollInfoDTO;
import kd.imc.bdm.common.helper.EquipmentHelper;

/**
 * 设备发票库存(bdm_stock_manage)：问税控开票组件设备中各种发票的剩余份数（各发票卷剩余之和），更新库存及刷新时间
 */
public final class QueryStockHelper {

    /** 库存字段及其发票种类 */
    private static final String[][] STOCKS = {{"einvoicestock", InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode()},
            {"especialinvoicestock", InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()},
            {"invoicestock", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()},
            {"specialinvoicestock", InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()}};

    private QueryStockHelper() {
    }

    public static void refreshStock(DynamicObject stock) {
        String equipmentNo = stock.getString("equipmentno");
        // Each STOCKS entry pairs a stock field name with an invoice type code, and the queries
        // run in array order.
        for (String[] kind : STOCKS) {
            PaperInvoiceRollInfoDTO info = EquipmentHelper.queryComponentEquipmentInfo(kind[1], equipmentNo, 0);
            int remainder = 0;
            // Each roll's remainder arrives as text and is parsed here, so a non-numeric value
            // throws NumberFormatException before the save. An empty roll list leaves 0. For
            // example, rolls "20" and "5" give 25.
            for (PaperInvoiceRollInfoDTO.RollInfo roll : info.getVolumn()) {
                remainder += Integer.parseInt(roll.getRemainder());
            }
            stock.set(kind[0], remainder);
        }
        stock.set("modifytime", new Date());
        // The save runs only after all four fields are set. If any query or parse fails, nothing
        // is saved, although the in-memory object may already hold some new values.
        SaveServiceHelper.save(new DynamicObject[]{stock});
    }
}
