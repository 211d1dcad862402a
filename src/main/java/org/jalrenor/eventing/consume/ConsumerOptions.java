/*
 * Mutable holder for a batch size cap and a start position; Lombok makes its setters chainable,
 * and unset fields stay null.
 */
package org.jalrenor.eventing.consume;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Basic options for consuming messages.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class ConsumerOptions {
    private Integer maxBatchSize;
    private InitialPosition initialPosition;
}
