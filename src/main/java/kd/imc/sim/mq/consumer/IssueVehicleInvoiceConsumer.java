/*
 * Takes each message from the vehicle invoice queue and passes body, id, resend flag and acker
 * unchanged to a new IssueVehicleInvoiceServiceImpl.
 */
package kd.imc.sim.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;

/**
 * 机动车发票开票队列的消费者：消息为机动车发票的流水号列表
 */
public class IssueVehicleInvoiceConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        new IssueVehicleInvoiceServiceImpl().issueInvoice(message, messageId, resend, acker);
    }
}
