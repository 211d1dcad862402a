/*
 * Implements the eventing facade over Kafka with one admin client and one producer, both built
 * from a shared copy of the settings. Each consume call gets its own thread and consumer. Direct
 * produce sends a whole list and waits for every send. The outbox path queues records that a
 * daemon relay thread sends one at a time, retrying each until it succeeds. Subscriptions read a
 * batch, hand it to a callback and wait for it to be committed, reopening their consumer after a
 * failure. close stops the relay and every subscription before it closes the producer the relay
 * uses and the admin client.
 */
package org.jalrenor.eventing.facade;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.jalrenor.eventing.admin.TopicInfo;

/**
 * EventingFacade on Apache Kafka. The admin client, the producer and every consumer are built from
 * the same Kafka client settings (bootstrap.servers and, for a hosted endpoint, its security settings).
 */
@Slf4j
public class KafkaEventingFacade implements EventingFacade {
    /**
     * Header that carries the tenant id; produce writes it and toMessage reads it back into
     * tenantId.
     */
    static final String CE_TENANTID = CloudEventsHeaders.CE_PREFIX + "tenantid";
    /**
     * Header that carries the payload version as decimal text; a record without it reads back as
     * version 0.
     */
    static final String CE_PAYLOADVERSION = CloudEventsHeaders.CE_PREFIX + "payloadversion";
    private static final int HEALTH_TIMEOUT_MS = 5_000;
    /**
     * Pause between attempts when the relay fails to send an outbox record.
     */
    private static final long OUTBOX_RETRY_DELAY_MS = 1_000;

    /**
     * Immutable copy of the client settings; each subscription's consumer starts from it.
     */
    private final Map<String, Object> settings;
    private final Admin admin;
    private final KafkaProducer<String, byte[]> producer;
    /**
     * Unbounded queue filled by produceViaOutbox and drained in order by the relay thread.
     */
    private final LinkedBlockingQueue<OutboxRecord> outbox = new LinkedBlockingQueue<>();
    private final Thread relay = new Thread(this::relayOutbox, "eventing-outbox-relay");
    /**
     * Concurrent set because subscription threads remove themselves when they end while close
     * iterates it.
     */
    private final Set<Subscription> subscriptions = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public KafkaEventingFacade(Map<String, Object> settings) {
        // Map.copyOf rejects null keys and values with NullPointerException, and later changes to
        // the caller's map do not reach the clients.
        this.settings = Map.copyOf(settings);
        admin = Admin.create(this.settings);
        producer = new KafkaProducer<>(this.settings, new StringSerializer(), new ByteArraySerializer());
        // As a daemon the relay does not hold the JVM open by itself; close still interrupts and
        // joins it.
        relay.setDaemon(true);
        relay.start();
    }

    @Override
    public void produce(List<Message> messages, TopicId topicId, PublishOptions options) throws Exception {
        List<Future<RecordMetadata>> sends = new ArrayList<>();
        for (Message message : messages) {
            // A null message timestamp stays null in the record, which leaves the producer to
            // stamp the send time.
            Long timestamp = message.getTimestamp() == null ? null : message.getTimestamp().toEpochMilli();
            // A null partition leaves the choice of partition to the producer; otherwise every
            // record goes to that one partition.
            ProducerRecord<String, byte[]> record = new ProducerRecord<>(topicId.getName(), topicId.getPartition(),
                    timestamp, message.getKey(), message.getPayload());
            if (message.getHeaders() != null) {
                // Caller headers go in first as UTF-8 bytes, then tenant and version are appended;
                // if a caller header has one of those names, toMessage keeps the later value.
                message.getHeaders().forEach((name, value) -> record.headers().add(name, value.getBytes(UTF_8)));
            }
            if (message.getTenantId() != null) {
                record.headers().add(CE_TENANTID, message.getTenantId().getBytes(UTF_8));
            }
            // The payload version is always written, even when it is zero.
            record.headers().add(CE_PAYLOADVERSION, String.valueOf(message.getPayloadVersion()).getBytes(UTF_8));
            // Sends are queued without waiting, so the whole list is in flight at once; the
            // callback passes the broker error, or null on success, to the message's commit
            // function.
            sends.add(producer.send(record, (metadata, error) -> {
                if (message.getCommitFunc() != null) {
                    message.getCommitFunc().accept(error);
                }
            }));
        }
        Integer timeoutMs = options.getDeliveryTimeoutMs();
        // One deadline is shared by all sends: with 5000 ms, if the first get takes 3000 ms the
        // rest have 2000 ms left; with no timeout the deadline is Long.MAX_VALUE and each get
        // waits practically without limit.
        long deadline = timeoutMs == null ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        try {
            for (Future<RecordMetadata> send : sends) {
                send.get(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
        } catch (ExecutionException e) {
            // Unwraps the send failure so callers see the producer's own exception, for example
            // Kafka's TimeoutException for an unknown topic; a cause that is not an Exception
            // keeps the ExecutionException.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    @Override
    public void produceViaOutbox(List<Message> messages, TopicId topicId, String outboxId) {
        // Returns at once; the id, random when null, is used only in the relay's retry log.
        outbox.add(new OutboxRecord(outboxId == null ? UUID.randomUUID().toString() : outboxId, messages, topicId));
    }

    /**
     * Retries each record every OUTBOX_RETRY_DELAY_MS until it is sent, so a failing record holds
     * back every record queued after it. The interrupt from close wakes take or sleep and ends the
     * thread; records still queued then are not sent.
     */
    private void relayOutbox() {
        try {
            while (!closed) {
                OutboxRecord record = outbox.take();
                while (!closed) {
                    try {
                        produce(record.messages(), record.topicId());
                        break;
                    } catch (Exception e) {
                        // closed is checked again because close's interrupt can itself make the
                        // send fail; that failure is not logged.
                        if (closed) {
                            return;
                        }
                        log.warn("Outbox record {} failed, retrying in {} ms", record.id(), OUTBOX_RETRY_DELAY_MS, e);
                        Thread.sleep(OUTBOX_RETRY_DELAY_MS);
                    }
                }
            }
        } catch (InterruptedException e) {
            // the facade is closing
        }
    }

    @Override
    public Cancellable consume(TopicId topicId, String consumerId, ConsumeOptions config,
            Consumer<MessageBatch> messageBatchConsumer) {
        // A null config is replaced by a new ConsumeOptions, so option() always has a config to
        // read before it falls back to the defaults.
        Subscription subscription = new Subscription(topicId, consumerId,
                config == null ? new ConsumeOptions() : config, messageBatchConsumer);
        // Registered before the thread starts, so close can cancel it even before it first polls.
        subscriptions.add(subscription);
        subscription.thread.start();
        return subscription;
    }

    @Override
    public TopicInfo createTopic(TopicId topicId, TopicCreationOptions options) {
        String name = topicId.getName();
        try {
            // A null partition count and the empty replication factor leave both to the broker's
            // defaults.
            NewTopic topic = new NewTopic(name, Optional.ofNullable(options.getPartitions()), Optional.empty());
            // Returns the partition count the broker reports for the new topic.
            return new TopicInfo(name, await(admin.createTopics(List.of(topic)).numPartitions(name)));
        } catch (TopicExistsException e) {
            if (!Boolean.TRUE.equals(options.getSkipIfExists())) {
                throw e;
            }
            // With skipIfExists the existing topic's info is returned, so a 3-partition topic is
            // reported as 3 even when 1 was asked for.
            return findTopic(topicId);
        }
    }

    @Override
    public boolean deleteTopic(TopicId topicId) {
        try {
            // An unknown topic maps to false; any other failure propagates from await.
            await(admin.deleteTopics(List.of(topicId.getName())).all());
            return true;
        } catch (UnknownTopicOrPartitionException e) {
            return false;
        }
    }

    @Override
    public boolean topicExists(TopicId topicId) {
        return findTopic(topicId) != null;
    }

    @Override
    public TopicInfo findTopic(TopicId topicId) {
        String name = topicId.getName();
        try {
            return new TopicInfo(name, await(admin.describeTopics(List.of(name)).topicNameValues().get(name))
                    .partitions().size());
        } catch (UnknownTopicOrPartitionException e) {
            // A missing topic gives null rather than an exception, and topicExists relies on that.
            return null;
        }
    }

    @Override
    public boolean removeSubscription(String topicName, String consumerId) throws Exception {
        // Lists every committed offset of the group named consumerId and keeps those on topicName;
        // the blocking get here throws ExecutionException on failure, because this path does not
        // use await.
        Set<TopicPartition> checkpoints = admin.listConsumerGroupOffsets(consumerId).partitionsToOffsetAndMetadata()
                .get().keySet().stream().filter(partition -> partition.topic().equals(topicName))
                .collect(Collectors.toSet());
        // False when the group has no checkpoint on the topic, including a group that never
        // consumed.
        if (checkpoints.isEmpty()) {
            return false;
        }
        // After deletion the group starts that topic again from its initial position.
        admin.deleteConsumerGroupOffsets(consumerId, checkpoints).all().get();
        return true;
    }

    @Override
    public void checkHealth() throws Exception {
        // Fails if the cluster does not answer within HEALTH_TIMEOUT_MS; the cluster id itself is
        // discarded.
        await(admin.describeCluster(new DescribeClusterOptions().timeoutMs(HEALTH_TIMEOUT_MS)).clusterId());
    }

    @Override
    public void close() {
        // Set before the interrupt so the relay sees it after waking and does not retry.
        closed = true;
        relay.interrupt();
        // Each cancel joins its subscription thread, so no subscription consumer is polling once
        // this line completes.
        subscriptions.forEach(Subscription::cancel);
        try {
            relay.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The producer closes only after the relay has stopped, because the relay sends with it.
        producer.close();
        admin.close();
    }

    /**
     * Blocks on an admin future: a runtime cause is rethrown as is, a checked cause is wrapped in
     * KafkaException, and an interrupt becomes Kafka's InterruptException, which keeps the
     * thread's interrupt flag set.
     */
    private static <T> T await(KafkaFuture<T> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new KafkaException(e.getCause());
        } catch (InterruptedException e) {
            throw new InterruptException(e);
        }
    }

    private static Message toMessage(ConsumerRecord<String, byte[]> record) {
        Map<String, String> headers = new LinkedHashMap<>();
        // Header values are decoded as UTF-8 in record order; a repeated key keeps its last value
        // and a null value stays null.
        record.headers().forEach(h -> headers.put(h.key(), h.value() == null ? null : new String(h.value(), UTF_8)));
        String payloadVersion = headers.get(CE_PAYLOADVERSION);
        // The tenant and version headers stay in the headers map as well; a version header that is
        // not a number throws NumberFormatException.
        return Message.builder().key(record.key()).payload(record.value())
                .timestamp(Instant.ofEpochMilli(record.timestamp())).headers(headers)
                .tenantId(headers.get(CE_TENANTID))
                .payloadVersion(payloadVersion == null ? 0 : Integer.parseInt(payloadVersion)).build();
    }

    private record OutboxRecord(String id, List<Message> messages, TopicId topicId) {
    }

    /**
     * One consume() subscription: its own thread and consumer, closed and opened again after a failure.
     */
    @RequiredArgsConstructor
    private class Subscription implements Cancellable {
        private final TopicId topicId;
        private final String consumerId;
        private final ConsumeOptions config;
        private final Consumer<MessageBatch> callback;
        /**
         * Fallback for every option that config leaves null.
         */
        private final ConsumeOptions defaults = ConsumeOptions.defaults();
        private final Thread thread = new Thread(this::run, "eventing-consumer");
        private volatile boolean cancelled;
        /**
         * The consumer currently open, published so that cancel on another thread can wake its
         * poll.
         */
        private volatile KafkaConsumer<String, byte[]> consumer;
        /**
         * Total failures over the subscription's life, used only to thin out the error log.
         */
        private long errors;
        /**
         * Failures since the last batch that was committed or skipped; compared with
         * maxRedeliveryCount.
         */
        private int failuresInARow;

        /**
         * The option's value in config, or else in ConsumeOptions.defaults().
         */
        private <T> T option(Function<ConsumeOptions, T> field) {
            T value = field.apply(config);
            return value != null ? value : field.apply(defaults);
        }

        @Override
        public void cancel() {
            // Set first so that a woken poll or wait sees it and exits.
            cancelled = true;
            KafkaConsumer<String, byte[]> current = consumer;
            if (current != null) {
                // wakeup makes a blocked poll throw WakeupException, which run treats as the end
                // because cancelled is already set.
                current.wakeup();
            }
            synchronized (this) {
                // Wakes waitFor, whether it is waiting for a commit or for a retry delay.
                notifyAll();
            }
            // A callback that cancels runs on the subscription thread, and a thread joining itself
            // would block forever.
            if (Thread.currentThread() != thread) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void run() {
            try {
                while (!cancelled) {
                    // After each failure the consumer is closed and a fresh one opened, which
                    // resumes from the group's last commit, so an uncommitted batch is read again.
                    try (KafkaConsumer<String, byte[]> opened = open()) {
                        while (!cancelled) {
                            deliver(nextBatch());
                        }
                    } catch (Exception e) {
                        // A failure after cancel, such as the wakeup, ends the loop without
                        // logging.
                        if (cancelled) {
                            break;
                        }
                        failuresInARow++;
                        // Logs the first failure and every errorLogInterval-th after it; with an
                        // interval of 10, failures 1, 10 and 20 are logged.
                        if (++errors == 1 || errors % option(ConsumeOptions::getErrorLogInterval) == 0) {
                            log.error("Subscription {} to {} failed ({} failures so far)", consumerId,
                                    topicId.getName(), errors, e);
                        }
                        // Sleeps for the retry delay, but cancel cuts the wait short.
                        waitFor(() -> false, option(ConsumeOptions::getErrorRetryDelayMs));
                        BooleanSupplier validator = option(ConsumeOptions::getResubscribeValidator);
                        // A validator that returns false ends the subscription instead of
                        // reopening the consumer.
                        if (validator != null && !validator.getAsBoolean()) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // the subscription ends
            } finally {
                // Runs on every exit, so the set holds only live subscriptions.
                subscriptions.remove(this);
            }
        }

        private KafkaConsumer<String, byte[]> open() {
            Map<String, Object> props = new HashMap<>(settings);
            props.put(ConsumerConfig.GROUP_ID_CONFIG, consumerId);
            // Auto commit is off, so offsets move only through Batch.commit.
            props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
            // EARLIEST and LATEST become earliest and latest, the values Kafka accepts.
            props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG,
                    option(ConsumeOptions::getInitialPosition).name().toLowerCase());
            // One poll returns at most maxBatchSize records, though nextBatch may poll several
            // times.
            props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, option(ConsumeOptions::getMaxBatchSize));
            KafkaConsumer<String, byte[]> opened =
                    new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer());
            // With no partition the consumer joins the group and gets partitions from it; a fixed
            // partition is assigned directly.
            if (topicId.getPartition() == null) {
                opened.subscribe(List.of(topicId.getName()));
            } else {
                opened.assign(List.of(new TopicPartition(topicId.getName(), topicId.getPartition())));
            }
            // Published before returning so that cancel and nextBatch use this consumer.
            consumer = opened;
            return opened;
        }

        private List<ConsumerRecord<String, byte[]>> nextBatch() {
            List<ConsumerRecord<String, byte[]>> records = new ArrayList<>();
            int maxBatchSize = option(ConsumeOptions::getMaxBatchSize);
            long start = System.currentTimeMillis();
            // Unless singlePoll is set, polling continues while the batch is under maxBatchSize
            // and either the collection window is still open or fewer than pollingMinBatchSize
            // records have come. With max 10, min 1 and a 300 ms window, it stops at 10 records,
            // or after 300 ms once one record is there.
            do {
                consumer.poll(Duration.ofMillis(option(ConsumeOptions::getPollingTimeoutMs))).forEach(records::add);
            } while (!option(ConsumeOptions::getSinglePoll) && records.size() < maxBatchSize
                    && (System.currentTimeMillis() - start < option(ConsumeOptions::getBatchCollectionTimeoutMs)
                            || records.size() < option(ConsumeOptions::getPollingMinBatchSize)));
            // With maxBatchSize 2 and polls of 1 then 2 records there are 3; if the third is at
            // offset 7 of partition p, the consumer seeks p to 7 and the batch keeps 2. Only the
            // first leftover offset per partition counts, and clearing the sublist drops the
            // leftovers from records.
            if (records.size() > maxBatchSize) {
                // the records past maxBatchSize are read again for the next batch
                List<ConsumerRecord<String, byte[]>> rest = records.subList(maxBatchSize, records.size());
                Map<TopicPartition, Long> positions = new HashMap<>();
                rest.forEach(r -> positions.putIfAbsent(new TopicPartition(r.topic(), r.partition()), r.offset()));
                positions.forEach(consumer::seek);
                rest.clear();
            }
            return records;
        }

        private void deliver(List<ConsumerRecord<String, byte[]>> records) throws Exception {
            // An empty poll returns early and leaves failuresInARow unchanged.
            if (records.isEmpty()) {
                return;
            }
            Batch batch = new Batch(consumer, records);
            Integer maxRedeliveryCount = option(ConsumeOptions::getMaxRedeliveryCount);
            // With maxRedeliveryCount 2 a batch reaches the callback three times (failuresInARow
            // 0, 1, 2); at 3 it is committed without delivery. A null count never skips.
            if (maxRedeliveryCount != null && failuresInARow > maxRedeliveryCount) {
                log.warn("Skipping a batch of {} messages from {} for {} after {} failures in a row", records.size(),
                        topicId.getName(), consumerId, failuresInARow);
                batch.commit();
            } else {
                // The callback may commit at once or later from another thread; delivery waits
                // only on the committed flag.
                callback.accept(batch);
                // No commit within ackTimeoutMs fails this pass and reopens the consumer; a cancel
                // during the wait ends quietly instead.
                if (!waitFor(() -> batch.committed, option(ConsumeOptions::getAckTimeoutMs)) && !cancelled) {
                    throw new TimeoutException("The batch was not committed in time");
                }
            }
            // Reached only once the batch is committed, so the count resets after each settled
            // batch.
            failuresInARow = 0;
        }

        /**
         * Waits until done is true, the subscription is cancelled or the time is up; returns done.
         */
        private synchronized boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
            // Synchronized so that wait releases the monitor that Batch.commit and cancel notify
            // on; the loop checks again after each wake, and with ms at 0 or below it does not
            // wait at all.
            long deadline = System.currentTimeMillis() + ms;
            for (long left = ms; !done.getAsBoolean() && !cancelled && left > 0;
                    left = deadline - System.currentTimeMillis()) {
                wait(left);
            }
            return done.getAsBoolean();
        }

        private class Batch implements MessageBatch {
            /**
             * The consumer that read these records; the commit goes through it.
             */
            private final KafkaConsumer<String, byte[]> source;
            private final List<Message> messages;
            private final Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
            private volatile boolean committed;

            Batch(KafkaConsumer<String, byte[]> source, List<ConsumerRecord<String, byte[]>> records) {
                this.source = source;
                messages = records.stream().map(KafkaEventingFacade::toMessage).toList();
                // Keeps one next offset per partition; records arrive in offset order, so the last
                // one wins, and offsets 4 and 5 on p commit 6.
                records.forEach(r -> offsets.put(new TopicPartition(r.topic(), r.partition()),
                        new OffsetAndMetadata(r.offset() + 1)));
            }

            @Override
            public List<Message> getMessages() {
                return messages;
            }

            @Override
            public void commit() {
                // Commits synchronously before setting the flag, so deliver moves on only after
                // the offsets are stored; a commit error leaves committed false.
                source.commitSync(offsets);
                synchronized (Subscription.this) {
                    // Set under the subscription's monitor so the notify cannot slip between
                    // waitFor's check and its wait.
                    committed = true;
                    Subscription.this.notifyAll();
                }
            }
        }
    }
}
