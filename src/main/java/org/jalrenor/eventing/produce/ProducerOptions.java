package org.jalrenor.eventing.produce;

/**
 * Basic options for producing messages.
 */
public class ProducerOptions {
}
