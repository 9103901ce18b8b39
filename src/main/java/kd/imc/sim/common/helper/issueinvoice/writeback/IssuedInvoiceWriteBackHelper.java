/*
 * Writes fill-in issuing results back onto original bills. For each bill it adds the newly issued
 * amount and tax to every detail row and then to the bill header, recomputes totals and remaining
 * amounts, and sets the invoice codes, invoice numbers and batch number. Row figures come from the
 * response's item map, keyed by row primary key. Header figures come from its bill map, keyed by
 * bill primary key. Nothing is persisted unless save is true.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.common.dto.FillInInvoiceResponseDTO;

/**
 * 已开（回填）发票回写开票申请单
 */
public final class IssuedInvoiceWriteBackHelper {

    /**
     * Default [amount, tax] pair for rows or bills that have no entry in the response, so they
     * keep their current issued figures.
     */
    private static final BigDecimal[] NONE = {BigDecimal.ZERO, BigDecimal.ZERO};

    private IssuedInvoiceWriteBackHelper() {
    }

    /**
     * 回填结果写到单据：明细的已开金额、税额、价税合计与剩余可开金额、税额，单据的已开金额、税额、剩余金额、税额、发票代码、号码与回填批次号
     *
     * @param save 是否在此保存单据
     */
    public static void fillInInvoiceWriteBack2OriginalBill(DynamicObject[] bills, FillInInvoiceResponseDTO response, String fillInBatchNo,
            boolean save) {
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Index 0 is amount and index 1 is tax; results accumulate onto what was already
                // issued, e.g. issuedamount 100 plus a returned 50 gives 150.
                BigDecimal[] issued = response.getItemAmounts().getOrDefault(item.getPkValue(), NONE);
                BigDecimal amount = item.getBigDecimal("issuedamount").add(issued[0]);
                BigDecimal tax = item.getBigDecimal("issuedtax").add(issued[1]);
                item.set("issuedamount", amount);
                item.set("issuedtax", tax);
                item.set("issuedtotaltaxamount", amount.add(tax));
                // Remaining is taken from the cumulative figure: a row amount of 200 with 150
                // issued leaves 50.
                item.set("remainvalidamount", item.getBigDecimal("amount").subtract(amount));
                item.set("remainvalidtax", item.getBigDecimal("tax").subtract(tax));
            }
            BigDecimal[] issued = response.getBillAmounts().getOrDefault(bill.getPkValue(), NONE);
            BigDecimal amount = bill.getBigDecimal("mainissuedamount").add(issued[0]);
            BigDecimal tax = bill.getBigDecimal("mainissuedtax").add(issued[1]);
            bill.set("mainissuedamount", amount);
            bill.set("mainissuedtax", tax);
            bill.set("invoicedamount", amount);
            bill.set("invoicedtax", tax);
            bill.set("invoicedtotalamount", amount.add(tax));
            bill.set("surplusamount", bill.getBigDecimal("invoiceamount").subtract(amount));
            bill.set("surplustax", bill.getBigDecimal("totaltax").subtract(tax));
            // Codes and numbers replace the previous values rather than appending; a bill with no
            // entry gets "", since joining an empty set gives an empty string.
            bill.set("invoicecode", String.join(",", response.getInvoiceCodes().getOrDefault(bill.getPkValue(), Collections.emptySet())));
            bill.set("invoiceno", String.join(",", response.getInvoiceNos().getOrDefault(bill.getPkValue(), Collections.emptySet())));
            bill.set("batchno", fillInBatchNo);
        }
        // With save false the caller must persist the updated bills itself.
        if (save) {
            SaveServiceHelper.update(bills);
        }
    }
}
