package org.jalrenor.eventing.facade;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.produce.ProducerOptions;

/**
 * Configuration options for producing messages to topics.
 *
 * Inherits basic options from ProducerOptions and adds additional configuration.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class PublishOptions extends ProducerOptions {
    /**
     * This field is boxed, so an unset timeout is null; only defaults() assigns a value.
     */
    private Integer deliveryTimeoutMs;

    /**
     * Both fields are null unless set through the builder; defaults() assigns neither.
     */
    private ObjectMapper objectMapper;
    private JsonUtils jsonUtils;

    /**
     * Creates a new builder for PublishOptions.
     *
     * @return A new builder instance
     */
    public static PublishOptionsBuilder builder() {
        return new PublishOptionsBuilder();
    }

    /**
     * Creates PublishOptions with default values.
     * 
     * Default settings:
     * - deliveryTimeoutMs: 5000 (5 seconds)
     * 
     * @return A new PublishOptions instance with default values
     */
    public static PublishOptions defaults() {
        // Each call builds a new instance with only the delivery timeout set. Inherited
        // ProducerOptions fields keep their no-argument constructor values.
        return builder()
                .deliveryTimeoutMs(5000)
                .build();
    }

    /**
     * Builder for PublishOptions.
     */
    public static class PublishOptionsBuilder {
        /**
         * build() returns this instance itself, so setters called afterwards still change options
         * that were already handed out.
         */
        private final PublishOptions options = new PublishOptions();

        /**
         * Sets the delivery timeout in milliseconds.
         * The timeout should account for potential network latency, producer buffer delays,
         * and other factors that might delay message delivery.
         *
         * @param deliveryTimeoutMs The delivery timeout in milliseconds
         * @return This builder for chaining
         */
        public PublishOptionsBuilder deliveryTimeoutMs(Integer deliveryTimeoutMs) {
            options.setDeliveryTimeoutMs(deliveryTimeoutMs);
            return this;
        }

        public PublishOptionsBuilder objectMapper(ObjectMapper objectMapper) {
            options.setObjectMapper(objectMapper);
            return this;
        }

        public PublishOptionsBuilder jsonUtils(JsonUtils jsonUtils) {
            options.setJsonUtils(jsonUtils);
            return this;
        }
        
        public PublishOptions build() {
            return options;
        }
    }
}
