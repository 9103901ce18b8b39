// Stand-in of the Kingdee platform (kd.bos): makes publishers of a message queue; a message goes at once to the consumer the registry (kind "mq") names for its queue.
package kd.bos.mq;

import java.util.List;

import kd.bos.host.Registry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {

    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory FACTORY = new MQFactory();

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                // Delivery here happens at once, in the publishing thread, to the first consumer
                // the registry names; the platform's queue hands messages to consumers
                // asynchronously.
                List<String> names = Registry.names("mq", queue);
                if (names.isEmpty()) {
                    LOG.info("queue " + region + "/" + queue + " has no consumer; message kept: " + message);
                    return;
                }
                MessageAcker acker = new MessageAcker() {
                    @Override
                    public void ack(String id) {
                    }

                    @Override
                    public void deny(String id) {
                    }

                    @Override
                    public void discard(String id) {
                    }
                };
                ((MessageConsumer) Registry.newInstance(names.get(0))).onMessage(message, queue + "-" + System.nanoTime(), false, acker);
            }

            @Override
            public void close() {
            }
        };
    }
}
