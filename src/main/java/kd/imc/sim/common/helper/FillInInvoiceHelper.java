/*
 * Turns the invoice entry grid and the selected bills into per-bill, per-item amount and tax
 * allocations plus bill-to-invoice links. In invoice mode, generateInvoiceFillInRequest drops
 * rowtype 1 rows, and fillInvoice then sums the kept invoices and spreads the totals over the bill
 * items in order. In detail mode, getDetailFillInInvoiceResponse takes each row's own amounts and
 * finds its bill through billdetailid.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.sim.common.dto.FillInInvoiceRequestDTO;
import kd.imc.sim.common.dto.FillInInvoiceResponseDTO;

/**
 * 开票申请单回填发票：算出回填的发票金额落到每张单据、每行明细上的金额与税额
 */
public final class FillInInvoiceHelper {

    /**
     * Entry name of bill items. Their pk values are the item keys used in responses.
     */
    private static final String ITEM = "sim_original_bill_item";

    private FillInInvoiceHelper() {
    }

    /**
     * 按发票回填的请求：回填界面的发票行（折扣行除外）与所选单据
     */
    public static FillInInvoiceRequestDTO generateInvoiceFillInRequest(DynamicObjectCollection entryEntity, DynamicObject[] bills) {
        FillInInvoiceRequestDTO request = new FillInInvoiceRequestDTO();
        for (DynamicObject row : entryEntity) {
            // rowtype 1 rows are skipped so discount amounts are not added to the totals.
            if (!"1".equals(row.getString("rowtype"))) {
                request.getInvoices().add(row);
            }
        }
        request.setBills(bills);
        return request;
    }

    /**
     * 按发票回填：发票的金额、税额按单据与明细的顺序分摊，每行最多分到其自身金额、税额，余数落在最后一行；每张单据都关联全部发票
     */
    public static FillInInvoiceResponseDTO fillInvoice(FillInInvoiceRequestDTO request) {
        // Running totals that the loop below consumes. At any point they hold what is still
        // unassigned.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject invoice : request.getInvoices()) {
            amount = amount.add(invoice.getBigDecimal("invoiceamount"));
            tax = tax.add(invoice.getBigDecimal("totaltax"));
        }
        FillInInvoiceResponseDTO response = new FillInInvoiceResponseDTO();
        DynamicObject[] bills = request.getBills();
        for (int b = 0; b < bills.length; b++) {
            DynamicObject bill = bills[b];
            for (DynamicObject invoice : request.getInvoices()) {
                response.addInvoice(bill.getPkValue(), invoice.getString("invoicecode"), invoice.getString("invoiceno"));
            }
            List<DynamicObject> items = bill.getDynamicObjectCollection(ITEM);
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                // The last item of the last bill absorbs whatever remains, so item sums equal the
                // invoice totals. Example: remaining 100 over items of 60, 30 and 20 gives 60
                // (remain 40), then 30 (remain 10), then 10. If the last bill has no items, no
                // item is marked last.
                boolean last = b == bills.length - 1 && i == items.size() - 1;
                BigDecimal itemAmount = last ? amount : share(amount, item.getBigDecimal("amount"));
                BigDecimal itemTax = last ? tax : share(tax, item.getBigDecimal("tax"));
                response.addItem(bill.getPkValue(), item.getPkValue(), itemAmount, itemTax);
                amount = amount.subtract(itemAmount);
                tax = tax.subtract(itemTax);
            }
        }
        return response;
    }

    /** 剩余金额中分给一行的：不超过该行自身（同号时取两者绝对值较小者） */
    private static BigDecimal share(BigDecimal remain, BigDecimal own) {
        // Differing signs give zero. Remain -50 against own 30 gives 0, and remain 0 against own 5
        // also gives 0.
        if (remain.signum() != own.signum()) {
            return BigDecimal.ZERO;
        }
        // Returns the value smaller in magnitude: remain 40 with own 60 gives 40, and remain 100
        // with own 60 gives 60.
        return remain.abs().compareTo(own.abs()) < 0 ? remain : own;
    }

    /**
     * 按明细回填：每行明细回填到其发票行的金额、税额（折扣行的发票与其上一行相同，不另计）
     */
    public static FillInInvoiceResponseDTO getDetailFillInInvoiceResponse(DynamicObjectCollection entryEntity, DynamicObject[] bills) {
        // Index from item pk, as a string, to its bill pk, so entry rows can find their bill by
        // billdetailid.
        Map<String, Object> billOfItem = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
                billOfItem.put(String.valueOf(item.getPkValue()), bill.getPkValue());
            }
        }
        FillInInvoiceResponseDTO response = new FillInInvoiceResponseDTO();
        for (DynamicObject row : entryEntity) {
            Object billPk = billOfItem.get(row.getString("billdetailid"));
            // Rows whose billdetailid matches no item of the given bills are dropped, as are
            // rowtype 1 rows.
            if (billPk == null || "1".equals(row.getString("rowtype"))) {
                continue;
            }
            // Reached only when billdetailid equals an item pk string. Long.valueOf needs that
            // string to be numeric.
            response.addItem(billPk, Long.valueOf(row.getString("billdetailid")), row.getBigDecimal("invoiceamount"), row.getBigDecimal("totaltax"));
            response.addInvoice(billPk, row.getString("invoicecode"), row.getString("invoiceno"));
        }
        return response;
    }
}
