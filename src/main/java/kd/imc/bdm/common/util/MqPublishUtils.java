/*
 * Publishes one message to a named queue in a region, and closes the publisher after each call
 * through try-with-resources.
 */
package kd.imc.bdm.common.util;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 发布消息到消息队列
 */
public final class MqPublishUtils {

    private MqPublishUtils() {
    }

    public static void publish(String region, String queue, Object message) {
        try (MessagePublisher publisher = MQFactory.get().createSimplePublisher(region, queue)) {
            publisher.publish(message);
        }
    }
}
