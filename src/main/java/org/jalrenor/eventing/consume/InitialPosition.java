package org.jalrenor.eventing.consume;

/**
 * Where a consumer with no checkpoint starts reading.
 */
public enum InitialPosition {
    EARLIEST,
    LATEST
}
