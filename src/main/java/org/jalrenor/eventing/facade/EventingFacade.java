package org.jalrenor.eventing.facade;

import java.util.List;
import java.util.function.Consumer;

import org.jalrenor.eventing.EventingClient;
import org.jalrenor.eventing.admin.TopicInfo;

/**
 * Facade interface for eventing operations across different providers.
 * 
 * Provides methods for producing, consuming, and managing topics with minimal configuration.
 */
public interface EventingFacade extends EventingClient {

    /**
     * Produces a list of messages to a topic with default options.
     * 
     * @param messages The list of messages to produce
     * @param topicId The target topic and partition
     * @throws Exception If the production fails
     */
    default void produce(List<Message> messages, TopicId topicId) throws Exception {
        // Each call gets a fresh defaults() instance: a 5000 ms delivery timeout, with
        // objectMapper and jsonUtils left null.
        produce(messages, topicId, PublishOptions.defaults());
    }
    
    /**
     * Produces a list of messages to a topic with custom options.
     *
     * @param messages The list of messages to produce
     * @param topicId The target topic and partition
     * @param options Custom publishing options
     * @throws Exception If the production fails
     */
    void produce(List<Message> messages, TopicId topicId, PublishOptions options) throws Exception;
    
    /**
     * Produces a list of messages using the transactional outbox pattern without an outbox identifier.
     * 
     * @param messages The list of messages to produce
     * @param topicId The target topic and partition
     * @throws Exception If the production fails
     */
    default void produceViaOutbox(List<Message> messages, TopicId topicId) throws Exception {
        // This passes a null outboxId, so implementations of the three-argument overload must
        // accept null there.
        produceViaOutbox(messages, topicId, null);
    }
    
    /**
     * Produces a list of messages using the transactional outbox pattern.
     *
     * @param messages The list of messages to produce
     * @param topicId The target topic and partition
     * @param outboxId Custom identifier for the outbox record
     */
    void produceViaOutbox(List<Message> messages, TopicId topicId, String outboxId);
    
    /**
     * Consumes message batches from a topic.
     * 
     * @param topicId The source topic ID
     * @param consumerId ID of the consumer used for checkpointing
     * @param config Configuration options for consumption
     * @param messageBatchConsumer A callback that processes each message batch
     * @return A cancellable handle that can be used to stop consumption
     */
    Cancellable consume(
            TopicId topicId,
            String consumerId,
            ConsumeOptions config,
            Consumer<MessageBatch> messageBatchConsumer) throws Exception;

    /**
     * Creates a new topic with the given number of partitions.
     *
     * @param topicId The unique identifier for the topic
     * @param numPartitions The number of partitions for the topic
     * @return Information about the topic
     */
    default TopicInfo createTopic(TopicId topicId, Integer numPartitions) {
        // Only partitions is set, so skipIfExists is null rather than false as in
        // TopicCreationOptions.defaults(). A null numPartitions also passes through unchanged.
        // Whatever creation rules the options overload applies also apply to this shortcut.
        return createTopic(topicId, TopicCreationOptions.builder().partitions(numPartitions).build());
    }

    /**
     * Creates a new topic with the given options.
     *
     * @param topicId The unique identifier for the topic
     * @param options Configuration options including number of partitions and whether to skip if exists
     * @return Information about the topic
     */
    TopicInfo createTopic(TopicId topicId, TopicCreationOptions options);

    /**
     * Deletes a topic.
     *
     * @param topicId The unique identifier for the topic to delete
     * @return true if the topic was deleted, false otherwise
     */
    boolean deleteTopic(TopicId topicId);

    /**
     * Checks if a topic exists.
     *
     * @param topicId The unique identifier for the topic to check
     * @return true if the topic exists, false otherwise
     */
    boolean topicExists(TopicId topicId);
    /**
     * Finds a topic by ID.
     *
     * @param topicId The unique identifier for the topic to find
     * @return The topic if found, null otherwise
     */
    TopicInfo findTopic(TopicId topicId);

    /**
     * Removes checkpoint data for a specific consumer on the specified topic.
     * 
     * <p>Further retrieving or committing checkpoint data for this consumer should fail after calling this method.
     *
     * @param topicName Name of the topic
     * @param consumerId ID of the consumer to remove checkpoint for
     * @return true if the checkpoint was removed, false otherwise
     */
    boolean removeSubscription(String topicName, String consumerId) throws Exception;

    /**
     * Checks the health and connectivity with the eventing provider.
     * 
     * This method should be used to verify that the facade can successfully
     * connect to its required dependencies.
     * 
     * @throws Exception If the health check fails or the provider is unreachable
     */
    void checkHealth() throws Exception;
}
