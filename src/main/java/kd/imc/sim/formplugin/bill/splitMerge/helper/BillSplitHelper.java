/*
 * Splits one bill into as many invoices as there are requested amounts. splitBill walks the bill's
 * items in order and fills each invoice up to its tax-inclusive amount. When an item does not fit,
 * portion cuts off a piece exactly the size of the remaining room, and the rest of that item
 * carries over in left to the next invoice. newInvoice, addLine and relation copy the bill, the
 * item and each share. MatchBillRedHelper.sumItems then totals every invoice.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.sim.common.helper.MatchBillRedHelper;

/**
 * 单据按含税金额拆分成发票：依次把明细装入每张发票，直到该发票的价税合计；装不下的明细按含税金额比例拆开（数量同比例），
 * 最后一张发票装入剩余全部明细
 */
public final class BillSplitHelper {

    private static final String ITEM = "sim_original_bill_item";

    private BillSplitHelper() {
    }

    public static SplitResponseDTO splitBill(SplitRequestDTO request) {
        DynamicObject bill = request.getBill();
        List<BigDecimal> amounts = request.getAmounts();
        List<DynamicObject> invoices = new ArrayList<>(amounts.size());
        List<BillRelationDTO> relations = new ArrayList<>();
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        // next is the index of the item being placed. left holds what remains of that item as
        // {taxamount, amount, tax, num}, or null before the item is started.
        int next = 0;
        BigDecimal[] left = null;
        for (int i = 0; i < amounts.size(); i++) {
            DynamicObject invoice = newInvoice(bill, request.getBillNoMap(), i);
            DynamicObjectCollection lines = invoice.getDynamicObjectCollection("items");
            boolean last = i == amounts.size() - 1;
            BigDecimal room = amounts.get(i);
            // A non-last invoice stops once its room is used up. The last invoice takes every
            // remaining item, whatever its amount.
            while (next < items.size() && (last || room.signum() > 0)) {
                DynamicObject item = items.get(next);
                if (left == null) {
                    left = new BigDecimal[]{item.getBigDecimal("taxamount"), item.getBigDecimal("amount"), item.getBigDecimal("tax"),
                        item.getBigDecimal("num")};
                }
                BigDecimal[] part;
                // If the remainder fits, it goes in whole and the walk moves on. For example, with
                // room 500 and an item taxamount of 800, a 500 part is cut and 300 stays in left.
                // Room then reaches 0, and the next invoice starts with that 300.
                if (last || left[0].compareTo(room) <= 0) {
                    part = left;
                    left = null;
                    next++;
                } else {
                    part = portion(item, left, room);
                }
                // Room drops by the part's tax-inclusive amount. An item that exactly fills the
                // room ends this invoice.
                room = room.subtract(part[0]);
                addLine(lines, item, part);
                // lines.size() - 1 is the index of the line just added.
                relations.add(relation(bill, item, i, lines.size() - 1, part));
            }
            MatchBillRedHelper.sumItems(invoice);
            invoices.add(invoice);
        }
        return new SplitResponseDTO(invoices, relations);
    }

    /**
     * 从明细剩余部分中拆出含税金额 taxAmount 的一份：金额按税率倒算，数量按含税金额比例（8位小数）
     */
    private static BigDecimal[] portion(DynamicObject item, BigDecimal[] left, BigDecimal taxAmount) {
        // The amount is backed out with the tax rate: 500 at rate 0.13 gives 500 / 1.13 = 442.48
        // and a tax of 57.52.
        BigDecimal amount = taxAmount.divide(BigDecimal.ONE.add(item.getBigDecimal("taxrate")), 2, RoundingMode.HALF_UP);
        // Quantity is split by share of the remaining tax-inclusive amount. Cutting 500 from a
        // remaining 800 with num 8 gives 5.
        BigDecimal num = left[3].multiply(taxAmount).divide(left[0], 8, RoundingMode.HALF_UP).stripTrailingZeros();
        BigDecimal[] part = {taxAmount, amount, taxAmount.subtract(amount), num};
        // Subtracting keeps left at exactly what is still unplaced, so the earlier cuts plus the
        // final whole part add back up to the item.
        for (int k = 0; k < part.length; k++) {
            left[k] = left[k].subtract(part[k]);
        }
        return part;
    }

    private static DynamicObject newInvoice(DynamicObject bill, Map<String, String> billNoMap, int index) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            // Head values are copied but entry collections are skipped, so the invoice starts with
            // no lines.
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                invoice.set(e.getKey(), e.getValue());
            }
        }
        String billNo = bill.getString("billno");
        String prefix = billNoMap == null ? null : billNoMap.get(billNo);
        // Numbers are 1-based. Bill B001 mapped to B001_M2 gives B001_M2-1, B001_M2-2 and so on;
        // an unmapped bill gives B001-1.
        invoice.set("billno", (prefix == null ? billNo : prefix) + "-" + (index + 1));
        return invoice;
    }

    private static void addLine(DynamicObjectCollection lines, DynamicObject item, BigDecimal[] part) {
        DynamicObject line = lines.addNew();
        for (Map.Entry<String, Object> e : item.values().entrySet()) {
            // id and seq are not copied from the source item.
            if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
                line.set(e.getKey(), e.getValue());
            }
        }
        line.set("taxamount", part[0]);
        line.set("amount", part[1]);
        line.set("tax", part[2]);
        // A zero quantity is stored as null.
        line.set("num", part[3].signum() == 0 ? null : part[3]);
    }

    private static BillRelationDTO relation(DynamicObject bill, DynamicObject item, int invoice, int line, BigDecimal[] part) {
        BillRelationDTO relation = new BillRelationDTO();
        relation.setSbillid(bill.getLong("id"));
        relation.setSbillitemid(item.getLong("id"));
        // Targets are positions rather than ids: tbillid is the 0-based invoice index and
        // tbillitemid is the 0-based line index within it.
        relation.setTbillid((long) invoice);
        relation.setTbillitemid((long) line);
        relation.setAmount(part[1]);
        relation.setTax(part[2]);
        relation.setNum(part[3]);
        return relation;
    }
}
