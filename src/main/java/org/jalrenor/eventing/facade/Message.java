/*
 * Holds one message's payload, key, timestamp, headers and tenant, plus a callback that takes a
 * Throwable. Lombok generates accessors, a builder, both constructors, equality and toString from
 * these fields.
 */
package org.jalrenor.eventing.facade;

import java.time.Instant;
import java.util.Map;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Represents a message in a topic.
 */
@Data
@Builder
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Message {
    private byte[] payload;
    /**
     * A primitive int, so it is 0 whenever the builder or the no-args constructor leaves it unset.
     */
    private int payloadVersion;
    private String key;
    private Instant timestamp;
    private Map<String, String> headers;
    private String tenantId;
    /**
     * Lombok's equals and hashCode include this field, so two messages with different callback
     * instances compare unequal.
     */
    private Consumer<Throwable> commitFunc;
}
