/*
 * Takes the facade through one round: a health check, a new 2-partition topic, three direct sends
 * and one outbox send. A consumer then prints each message and commits its batch until all four
 * arrive or 60 seconds pass. Afterwards the program looks the topic up, removes the consumer
 * group's offsets on it and deletes it.
 */
package org.jalrenor.eventing.facade;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jalrenor.eventing.consume.InitialPosition;

/**
 * Runs the library's jobs once against the Kafka broker whose address is the first argument, or
 * against an in-process broker when there is no argument.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the in-process test broker is started.
        String bootstrapServers = args.length > 0 ? args[0] : TestBroker.bootstrapServers();
        TopicId topic = new TopicId("example-" + UUID.randomUUID(), null);
        try (KafkaEventingFacade facade = new KafkaEventingFacade(Map.of("bootstrap.servers", bootstrapServers))) {
            facade.checkHealth();
            System.out.println("Broker " + bootstrapServers + " is healthy; created " + facade.createTopic(topic, 2));
            facade.produce(List.of(order(1), order(2), order(3)), topic);
            facade.produceViaOutbox(List.of(order(4)), topic, "outbox-1");
            CountDownLatch received = new CountDownLatch(4);
            // EARLIEST lets the new group read messages sent before it subscribed; singlePoll
            // hands over each poll's records without gathering more.
            ConsumeOptions options = ConsumeOptions.builder().initialPosition(InitialPosition.EARLIEST)
                    .singlePoll(true).build();
            try (Cancellable subscription = facade.consume(topic, "example-consumer", options, batch -> {
                for (Message message : batch.getMessages()) {
                    System.out.printf("key=%s payload=%s headers=%s tenantId=%s%n", message.getKey(),
                            new String(message.getPayload(), UTF_8), message.getHeaders(), message.getTenantId());
                    received.countDown();
                }
                try {
                    batch.commit();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            })) {
                // Prints false if the latch did not reach zero within 60 seconds; the program goes
                // on either way.
                System.out.println("All four received: " + received.await(60, TimeUnit.SECONDS));
            }
            System.out.println("Found " + facade.findTopic(topic));
            System.out.println("Subscription removed: " + facade.removeSubscription(topic.getName(), "example-consumer"));
            System.out.println("Topic deleted: " + facade.deleteTopic(topic));
        }
        // the in-process broker's threads would keep the JVM running
        System.exit(0);
    }

    /**
     * Every order carries tenant-a and the same event type header; the key and the JSON payload
     * carry the number.
     */
    private static Message order(int number) {
        return Message.builder().key("order-" + number).payload(("{\"order\":" + number + "}").getBytes(UTF_8))
                .headers(Map.of(CloudEventsHeaders.CE_TYPE, "order.created")).tenantId("tenant-a").build();
    }
}
