package org.jalrenor.eventing.facade;

/**
 * Represents a handle to control a consumer subscription.
 *
 * This is returned by the consume() method and allows for cancellation of ongoing consumer operations.
 * Implementing AutoCloseable allows using this interface in try-with-resources blocks.
 */
public interface Cancellable extends AutoCloseable {
    
    /**
     * Cancels the consumer subscription.
     *
     * <p>
     * Once cancelled, the consumer stops receiving messages.
     */
    void cancel();

    /**
     * Implementation of AutoCloseable.close() that simply calls cancel().
     */
    @Override
    default void close() {
        // close() and cancel() are the same call, so a try-with-resources block stops the
        // subscription on exit, even when the body throws.
        cancel();
    }
}
