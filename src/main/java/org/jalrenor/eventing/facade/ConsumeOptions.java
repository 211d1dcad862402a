package org.jalrenor.eventing.facade;

import java.util.function.BooleanSupplier;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.jalrenor.eventing.consume.ConsumerOptions;
import org.jalrenor.eventing.consume.InitialPosition;

/**
 * Configuration options for consuming messages from topics.
 * 
 * <p>Inherits basic options from ConsumerOptions and adds additional configuration
 * specific to the facade's consumption behavior.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class ConsumeOptions extends ConsumerOptions {
    
    /**
     * All fields are boxed, so null means not set. Only defaults() fills them; a bare builder or
     * the no-argument constructor leaves every field null.
     */
    private Integer batchCollectionTimeoutMs;
    private Integer pollingTimeoutMs;
    private Integer ackTimeoutMs;
    private Integer pollingMinBatchSize;
    private Boolean singlePoll;
    private Integer errorRetryDelayMs;
    /**
     * defaults() sets this field to null explicitly, unlike the other fields it sets.
     */
    private Integer maxRedeliveryCount;
    private Integer errorLogInterval;

    /**
     * Optional validator for resubscription.
     * If set, this function is called before each resubscription attempt.
     * Returns true if resubscription is allowed, false to cancel resubscription.
     * Use this to implement a circuit breaker pattern.
     */
    private BooleanSupplier resubscribeValidator;

    /**
     * Creates a new builder for ConsumeOptions.
     *
     * @return A new builder instance
     */
    public static ConsumeOptionsBuilder builder() {
        // Every call wraps a new ConsumeOptions, so separate builders never share state.
        return new ConsumeOptionsBuilder();
    }

    /**
     * Creates ConsumeOptions with default values.
     * Default settings:
     * - maxBatchSize: 50
     * - batchCollectionTimeoutMs: 10000 (10 seconds)
     * - initialPosition: LATEST
     * - pollingTimeoutMs: 25000 (25 seconds)
     * - ackTimeoutMs: 30000 (30 seconds)
     * - pollingMinBatchSize: 0
     * - singlePoll: false
     * - errorRetryDelayMs: 5000 (5 seconds)
     * - errorLogInterval: 100
     * - maxRedeliveryCount: null
     *
     * @return A new ConsumeOptions instance with default values
     */
    public static ConsumeOptions defaults() {
        // A new instance is built on every call, so changing one result does not affect another.
        // resubscribeValidator is left null.
        return builder()
                .maxBatchSize(50)
                .batchCollectionTimeoutMs(10_000)
                .initialPosition(InitialPosition.LATEST)
                .pollingTimeoutMs(25_000)
                .ackTimeoutMs(30_000)
                .pollingMinBatchSize(0)
                .singlePoll(false)
                .errorRetryDelayMs(5_000)
                .errorLogInterval(100)
                .maxRedeliveryCount(null)
                .build();
    }
    
    /**
     * Builder for ConsumeOptions.
     */
    public static class ConsumeOptionsBuilder {
        /**
         * The builder mutates this single instance directly. build() returns it without copying,
         * so builder calls made after build() still change the returned options.
         */
        private final ConsumeOptions options = new ConsumeOptions();
        
        public ConsumeOptionsBuilder batchCollectionTimeoutMs(Integer ms) {
            options.setBatchCollectionTimeoutMs(ms);
            return this;
        }
        
        public ConsumeOptionsBuilder pollingTimeoutMs(Integer ms) {
            options.setPollingTimeoutMs(ms);
            return this;
        }
        
        public ConsumeOptionsBuilder ackTimeoutMs(Integer ms) {
            options.setAckTimeoutMs(ms);
            return this;
        }
        
        public ConsumeOptionsBuilder pollingMinBatchSize(Integer size) {
            options.setPollingMinBatchSize(size);
            return this;
        }
        
        public ConsumeOptionsBuilder singlePoll(Boolean singlePoll) {
            options.setSinglePoll(singlePoll);
            return this;
        }
        
        public ConsumeOptionsBuilder errorRetryDelayMs(Integer ms) {
            options.setErrorRetryDelayMs(ms);
            return this;
        }
        
        public ConsumeOptionsBuilder maxRedeliveryCount(Integer count) {
            options.setMaxRedeliveryCount(count);
            return this;
        }
        
        public ConsumeOptionsBuilder errorLogInterval(Integer interval) {
            options.setErrorLogInterval(interval);
            return this;
        }

        /**
         * Sets a validator function that determines if resubscription should be allowed.
         * This can be used to implement a circuit breaker pattern.
         *
         * @param validator Function that returns true if resubscription is allowed, false otherwise
         * @return This builder for chaining
         */
        public ConsumeOptionsBuilder resubscribeValidator(BooleanSupplier validator) {
            options.setResubscribeValidator(validator);
            return this;
        }
        
        // Inherited builder methods
        public ConsumeOptionsBuilder initialPosition(InitialPosition position) {
            // The inherited fields are set through the ConsumerOptions setters. These two methods
            // return this builder type, so a chain can mix them with the facade-specific setters.
            options.setInitialPosition(position);
            return this;
        }
        
        public ConsumeOptionsBuilder maxBatchSize(Integer maxBatchSize) {
            options.setMaxBatchSize(maxBatchSize);
            return this;
        }

        /**
         * Calling build() more than once returns the same object every time.
         */
        public ConsumeOptions build() {
            return options;
        }
    }
}
