/*
 * Tests produce, outbox and consume round trips against the shared in-process broker through one
 * facade, opened before all tests and closed after them. Each test makes a fresh one-partition
 * topic, so offsets from other tests never apply. receive subscribes, commits every batch and
 * returns once enough messages have come. options gives short timeouts, so the redelivery and
 * failure paths finish within a second or two.
 */
package org.jalrenor.eventing.facade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.kafka.common.errors.TimeoutException;
import org.jalrenor.eventing.consume.InitialPosition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KafkaMessagingTest {
    /**
     * Millisecond precision because Kafka keeps timestamps as epoch milliseconds, so produced and
     * consumed messages compare equal.
     */
    private static final Instant TIMESTAMP = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    private static KafkaEventingFacade facade;

    @BeforeAll
    static void open() throws Exception {
        facade = new KafkaEventingFacade(TestBroker.settings());
    }

    @AfterAll
    static void close() {
        facade.close();
    }

    @Test
    void producedMessagesComeBackIntact() throws Exception {
        TopicId topic = newTopic();
        List<Throwable> acks = new CopyOnWriteArrayList<>();
        facade.produce(List.of(message("a", acks::add), message("b", acks::add)), topic);
        // Each commitFunc has received null, the success value, by the time produce returns.
        assertEquals(Arrays.asList(null, null), acks);
        List<Message> expected = List.of(message("a", null), message("b", null));
        // Consumed messages also carry the tenant and payload-version headers that produce adds,
        // so the expected ones get them too; version 2 is written as the text 2.
        expected.forEach(message -> message.getHeaders().putAll(Map.of(KafkaEventingFacade.CE_TENANTID,
                message.getTenantId(), KafkaEventingFacade.CE_PAYLOADVERSION, "2")));
        assertEquals(expected, messages(receive(topic, "intact", 2)));
    }

    @Test
    void undeliverableMessageFailsProduceAndItsCommitFunc() {
        List<Throwable> acks = new CopyOnWriteArrayList<>();
        TopicId missing = new TopicId("missing-" + UUID.randomUUID(), null);
        // The broker does not create topics on its own and max.block.ms is 2000, so the send times
        // out; produce rethrows Kafka's TimeoutException unwrapped, and the commitFunc receives it
        // too.
        assertThrows(TimeoutException.class, () -> facade.produce(List.of(message("a", acks::add)), missing));
        assertTrue(acks.get(0) instanceof TimeoutException);
    }

    @Test
    void outboxRecordsArriveWithAndWithoutId() throws Exception {
        TopicId topic = newTopic();
        facade.produceViaOutbox(List.of(message("a", null)), topic, "outbox-1");
        facade.produceViaOutbox(List.of(message("b", null)), topic);
        // The relay sends queued records in order, so a comes before b.
        assertEquals(List.of("a", "b"), keys(receive(topic, "outbox", 2)));
    }

    @Test
    void consumesFromCheckpointUntilTheSubscriptionIsRemoved() throws Exception {
        TopicId topic = newTopic();
        produce(topic, "a", "b", "c", "d", "e");
        List<List<Message>> first = receive(topic, "group", 5);
        assertEquals(List.of("a", "b", "c", "d", "e"), keys(first));
        // maxBatchSize 2 caps every batch.
        assertTrue(first.stream().allMatch(batch -> batch.size() <= 2));
        produce(topic, "f", "g");
        // The same group resumes after its committed e, so only the new messages come.
        assertEquals(List.of("f", "g"), keys(receive(topic, "group", 2)));
        assertEquals(5, keys(first).size());

        // Deleting the group's offsets makes it start over from EARLIEST and read all seven; a
        // group with no offsets yields false.
        assertTrue(facade.removeSubscription(topic.getName(), "group"));
        assertFalse(facade.removeSubscription(topic.getName(), "never-consumed"));
        assertEquals(List.of("a", "b", "c", "d", "e", "f", "g"), keys(receive(topic, "group", 7)));
    }

    /**
     * With maxRedeliveryCount 2 the uncommitted a reaches the callback three times, each pass
     * ending with a 500 ms ack timeout; the next pass skips it by committing, and then b arrives
     * and is committed.
     */
    @Test
    void uncommittedBatchComesAgainUntilSkipped() throws Exception {
        TopicId topic = newTopic();
        produce(topic, "a");
        List<String> seen = new CopyOnWriteArrayList<>();
        try (Cancellable subscription = facade.consume(topic, "redelivery",
                options().maxBatchSize(1).maxRedeliveryCount(2).build(), batch -> {
                    seen.add(batch.getMessages().get(0).getKey());
                    if (seen.size() > 3) {
                        commit(batch);
                    }
                })) {
            await(() -> seen.size() == 3);
            produce(topic, "b");
            await(() -> seen.size() == 4);
        }
        assertEquals(List.of("a", "a", "a", "b"), seen);
    }

    /**
     * The validator counts its calls and always returns false, so the first ack timeout ends the
     * subscription instead of reopening it; the 1.5 s sleep gives time for a second delivery that
     * would fail the count.
     */
    @Test
    void resubscribeValidatorEndsTheSubscription() throws Exception {
        TopicId topic = newTopic();
        produce(topic, "a");
        AtomicInteger deliveries = new AtomicInteger();
        AtomicInteger validations = new AtomicInteger();
        try (Cancellable subscription = facade.consume(topic, "validator",
                options().resubscribeValidator(() -> validations.incrementAndGet() < 0).build(),
                batch -> deliveries.incrementAndGet())) {
            await(() -> validations.get() == 1);
            Thread.sleep(1_500);
        }
        assertEquals(1, deliveries.get());
    }

    /**
     * EARLIEST lets each new group read what was produced before it subscribed.
     */
    private static ConsumeOptions.ConsumeOptionsBuilder options() {
        return ConsumeOptions.builder().initialPosition(InitialPosition.EARLIEST).maxBatchSize(2)
                .pollingTimeoutMs(100).batchCollectionTimeoutMs(300).ackTimeoutMs(500).errorRetryDelayMs(100);
    }

    private static TopicId newTopic() {
        TopicId topic = new TopicId("messages-" + UUID.randomUUID(), null);
        facade.createTopic(topic, 1);
        return topic;
    }

    private static Message message(String key, Consumer<Throwable> commitFunc) {
        // The map is mutable so that expected messages can be given extra headers.
        Map<String, String> headers = new HashMap<>(Map.of(CloudEventsHeaders.CE_TYPE, "order.created", "trace", key));
        return new Message(key.getBytes(UTF_8), 2, key, TIMESTAMP, headers, "tenant-" + key, commitFunc);
    }

    private static void produce(TopicId topic, String... keys) throws Exception {
        facade.produce(Arrays.stream(keys).map(key -> message(key, null)).toList(), topic);
    }

    /**
     * Consumes and commits batches until count messages came, then leaves the subscription.
     */
    private static List<List<Message>> receive(TopicId topic, String consumerId, int count) throws Exception {
        List<List<Message>> batches = new CopyOnWriteArrayList<>();
        try (Cancellable subscription = facade.consume(topic, consumerId, options().build(), batch -> {
            batches.add(batch.getMessages());
            commit(batch);
        })) {
            // Waits, at most 30 seconds, until all batches together hold at least count messages.
            await(() -> messages(batches).size() >= count);
        }
        return batches;
    }

    private static void commit(MessageBatch batch) {
        try {
            batch.commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Message> messages(List<List<Message>> batches) {
        return batches.stream().flatMap(List::stream).toList();
    }

    private static List<String> keys(List<List<Message>> batches) {
        return messages(batches).stream().map(Message::getKey).toList();
    }

    /**
     * Checks every 50 ms and fails the test after 30 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
