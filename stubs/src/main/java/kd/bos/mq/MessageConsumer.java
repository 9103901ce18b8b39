// Stand-in of the Kingdee platform (kd.bos): a consumer of a message queue; the host's "mq" command delivers a message to the queue's consumer.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
