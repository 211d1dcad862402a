package org.jalrenor.eventing;

/**
 * A client of an eventing provider that holds connections and threads until it is closed.
 */
public interface EventingClient extends AutoCloseable {

    /**
     * Releases the provider clients and threads this client opened.
     */
    @Override
    void close();
}
