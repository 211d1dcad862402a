package org.jalrenor.eventing.facade;

import java.util.List;

/**
 * A batch of messages from a topic with ability to commit them.
 */
public interface MessageBatch {
    /**
     * Gets the messages in the batch.
     *
     * @return The list of messages in the batch
     */
    List<Message> getMessages();

    /**
     * Commits the batch.
     *
     * @throws Exception If the commit operation fails
     */
    void commit() throws Exception;
}
