/*
 * Builds QFilter conditions for invoices: lookup by code and number, successful issue status, and
 * an issue-date range.
 */
package kd.imc.sim.common.utils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 发票（sim_vatinvoice）的常用查询条件
 */
public final class InvoiceQFilterUtil {

    /** 已开具发票的状态：正常、部分红冲、全额红冲、作废 */
    private static final String[] ISSUED_INVOICE_STATUS = {"0", "2", "3", "6"};

    private InvoiceQFilterUtil() {
    }

    /**
     * 按发票代码和号码；代码为空（数电发票）时只按号码
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            // The code is added only when present, so a blank code matches on number alone.
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }

    /**
     * 开具成功的发票
     */
    public static QFilter getInvoiceStatusQFilter() {
        // Requires both the ok issue status and one of the listed invoice statuses.
        return new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode()).and("invoicestatus", "in", ISSUED_INVOICE_STATUS);
    }

    /**
     * 开票日期在[开始日,结束日]内（按天，含结束日当天）
     */
    public static QFilter getIssueTimeRangeQFilter(Date startDate, Date endDate) {
        // Start is truncated, so the range begins at the start of that day.
        QFilter filter = new QFilter("issuetime", ">=", DateUtils.trunc(startDate));
        if (endDate != null) {
            // The end bound is exclusive at the start of the next day, which covers all of the end
            // day; a null end leaves the range open-ended.
            filter.and("issuetime", "<", DateUtils.addDay(DateUtils.trunc(endDate), 1));
        }
        return filter;
    }
}
