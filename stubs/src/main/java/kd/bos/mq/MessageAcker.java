// Stand-in of the Kingdee platform (kd.bos): how a consumer settles a message: done, give back for redelivery, or drop.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
