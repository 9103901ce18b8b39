/*
 * Prepares fully digital issuing data. One method creates an unsaved async issuing task for an
 * invoice. A static builder turns a bill that has an items collection into the request DTO,
 * copying header fields and mapping each item row in order.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;

/**
 * 数电发票开具
 */
public class AllEleIssueInvoiceImpl {

    /**
     * 为开具中的发票生成异步开票任务（未保存）
     */
    public DynamicObject addAsyncInvoice(DynamicObject invoice, String issueChannel) {
        // The task exists only in memory; the caller must save it.
        DynamicObject asyncInvoice = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        asyncInvoice.set("orderno", invoice.getString("orderno"));
        asyncInvoice.set("salertaxno", invoice.getString("salertaxno"));
        asyncInvoice.set("issuechannel", issueChannel);
        // The query count starts at zero, and the creation time is the current server time.
        asyncInvoice.set("querycount", 0);
        asyncInvoice.set("createdate", new Date());
        return asyncInvoice;
    }

    /**
     * 数电开票报文（红字确认单申请也用它）：购销方、账号、原蓝票、金额与明细；申请方 applicant 为 2 时录入方为销方（0），否则购方（1）
     */
    public static AllEleIssueRequestDTO buildIssueInvoide(DynamicObject bill) {
        AllEleIssueRequestDTO request = new AllEleIssueRequestDTO();
        request.setAccount(bill.getString("account"));
        request.setSalerTaxNo(bill.getString("salertaxno"));
        request.setSalerName(bill.getString("salername"));
        request.setBuyerTaxNo(bill.getString("buyertaxno"));
        request.setBuyerName(bill.getString("buyername"));
        // Entry identity comes from the applicant: "2" gives "0", and any other value, null
        // included, gives "1".
        request.setEnterIdentity("2".equals(bill.getString("applicant")) ? "0" : "1");
        request.setRedReason(bill.getString("redreason"));
        request.setOriginalInvoiceCode(bill.getString("originalinvoicecode"));
        request.setOriginalInvoiceNo(bill.getString("originalinvoiceno"));
        request.setInvoiceAmount(bill.getBigDecimal("invoiceamount"));
        request.setTotalTax(bill.getBigDecimal("totaltax"));
        // One DTO item is appended per row, in the collection's order, to the list the request
        // already holds.
        for (DynamicObject line : bill.getDynamicObjectCollection("items")) {
            AllEleIssueRequestDTO.Item item = new AllEleIssueRequestDTO.Item();
            item.setGoodsName(line.getString("goodsname"));
            item.setGoodsCode(line.getString("goodscode"));
            item.setSpecification(line.getString("specification"));
            item.setUnit(line.getString("unit"));
            item.setNum(line.getBigDecimal("num"));
            item.setUnitPrice(line.getBigDecimal("unitprice"));
            item.setAmount(line.getBigDecimal("amount"));
            item.setTaxRate(line.getBigDecimal("taxrate"));
            item.setTax(line.getBigDecimal("tax"));
            int seq = line.getInt("originalseq");
            // A zero original sequence is sent as null rather than 0, so rows without one carry no
            // sequence.
            item.setOriginalSeq(seq == 0 ? null : seq);
            request.getItems().add(item);
        }
        return request;
    }
}
