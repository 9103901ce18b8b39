/*
 * Accumulates fill-in results across calls. addItem adds each amount and tax both to a per-item
 * total and to a per-bill total. addInvoice records the invoice codes and numbers seen for each
 * bill. The getters return the live maps. Only the bill-total map keeps the order in which bills
 * first arrived; the other three are unordered.
 */
package kd.imc.sim.common.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 回填结果：每张单据、每行明细回填到的金额与税额，每张单据回填的发票代码、号码
 */
public class FillInInvoiceResponseDTO {

    /**
     * Insertion-ordered, so iterating bill totals follows first arrival; each value is a
     * two-element array with amount at index 0 and tax at index 1.
     */
    private final Map<Object, BigDecimal[]> billAmounts = new LinkedHashMap<>();
    private final Map<Object, BigDecimal[]> itemAmounts = new HashMap<>();
    private final Map<Object, Set<String>> invoiceCodes = new HashMap<>();
    private final Map<Object, Set<String>> invoiceNos = new HashMap<>();

    /**
     * 记下明细（及其单据）回填到的金额、税额
     */
    public void addItem(Object billPk, Object itemPk, BigDecimal amount, BigDecimal tax) {
        // merge stores a fresh array for a new key and otherwise replaces it with the element-wise
        // sum, e.g. (10, 1.30) then (5, 0.65) gives (15, 1.95); a null amount or tax throws on the
        // second add for that key.
        itemAmounts.merge(itemPk, new BigDecimal[]{amount, tax}, FillInInvoiceResponseDTO::add);
        billAmounts.merge(billPk, new BigDecimal[]{amount, tax}, FillInInvoiceResponseDTO::add);
    }

    public void addInvoice(Object billPk, String invoiceCode, String invoiceNo) {
        // Null or empty codes are skipped, so a bill may have numbers but no entry in
        // invoiceCodes; numbers are added unconditionally, and a repeated code or number is kept
        // once.
        if (invoiceCode != null && !invoiceCode.isEmpty()) {
            invoiceCodes.computeIfAbsent(billPk, k -> new LinkedHashSet<>()).add(invoiceCode);
        }
        invoiceNos.computeIfAbsent(billPk, k -> new LinkedHashSet<>()).add(invoiceNo);
    }

    /**
     * Builds a new array rather than changing the existing one, so an array read earlier through a
     * getter keeps its old totals.
     */
    private static BigDecimal[] add(BigDecimal[] a, BigDecimal[] b) {
        return new BigDecimal[]{a[0].add(b[0]), a[1].add(b[1])};
    }

    /**
     * Returns the internal map itself, so changes made by the caller alter this object.
     */
    public Map<Object, BigDecimal[]> getBillAmounts() {
        return billAmounts;
    }

    public Map<Object, BigDecimal[]> getItemAmounts() {
        return itemAmounts;
    }

    public Map<Object, Set<String>> getInvoiceCodes() {
        return invoiceCodes;
    }

    public Map<Object, Set<String>> getInvoiceNos() {
        return invoiceNos;
    }
}
