// Stand-in of the Kingdee platform (kd.bos): a publisher of messages to one queue.
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {

    void publish(Object message);

    @Override
    void close();
}
