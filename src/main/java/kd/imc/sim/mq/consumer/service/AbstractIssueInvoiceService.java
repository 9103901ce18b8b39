/*
 * Base for queue services that issue invoices. Subclasses implement issueInvoice and can read an
 * organisation's issuing settings through getOrderByAndErrorContinue.
 */
package kd.imc.sim.mq.consumer.service;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票消息的处理服务：消息体为待开发票的流水号，处理完后确认、拒绝或丢弃消息
 */
public abstract class AbstractIssueInvoiceService {

    public abstract void issueInvoice(Object msgBody, String messageId, boolean resend, MessageAcker ack);

    /**
     * 组织的开票设置（bdm_issue_inv_setting）：左为前置发票开票失败时后续发票是否不再开具（errorcontinue 为 0），
     * 右为开票顺序的字段（issueinvoiceorder，默认单据编号 billno）
     */
    protected Pair<Boolean, String> getOrderByAndErrorContinue(long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("bdm_issue_inv_setting",
                "issueinvoiceorder,errorcontinue", new QFilter("org", "=", orgId).toArray());
        // With no setting row for the organisation, the defaults are false and billno.
        if (setting == null) {
            return Pair.of(Boolean.FALSE, "billno");
        }
        // Only errorcontinue "0" yields true; "1", blank or any other value yields false. A blank
        // issueinvoiceorder falls back to billno.
        return Pair.of("0".equals(setting.getString("errorcontinue")),
                StringUtils.defaultIfBlank(setting.getString("issueinvoiceorder"), "billno"));
    }
}
