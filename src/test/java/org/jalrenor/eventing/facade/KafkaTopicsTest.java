/*
 * Tests the topic lifecycle on the in-process broker, and that checkHealth fails when nothing is
 * listening; each test opens and closes its own facade.
 */
package org.jalrenor.eventing.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.apache.kafka.common.errors.TopicExistsException;
import org.jalrenor.eventing.admin.TopicInfo;
import org.junit.jupiter.api.Test;

class KafkaTopicsTest {

    @Test
    void createsFindsAndDeletesTopics() throws Exception {
        try (KafkaEventingFacade facade = new KafkaEventingFacade(TestBroker.settings())) {
            TopicId topic = new TopicId("topics-" + UUID.randomUUID(), null);
            TopicInfo info = new TopicInfo(topic.getName(), 3);
            assertEquals(info, facade.createTopic(topic, 3));
            assertTrue(facade.topicExists(topic));
            assertEquals(info, facade.findTopic(topic));
            // Creating the topic again without skipIfExists throws.
            assertThrows(TopicExistsException.class, () -> facade.createTopic(topic, 1));
            // With skipIfExists the existing 3-partition topic is returned, not a 1-partition one.
            assertEquals(info,
                    facade.createTopic(topic, TopicCreationOptions.builder().partitions(1).skipIfExists(true).build()));
            assertTrue(facade.deleteTopic(topic));
            // A second delete finds no topic and returns false.
            assertFalse(facade.deleteTopic(topic));
            assertNull(facade.findTopic(topic));
            assertFalse(facade.topicExists(topic));
        }
    }

    @Test
    void checkHealthFailsWithoutABroker() throws Exception {
        try (KafkaEventingFacade facade = new KafkaEventingFacade(TestBroker.settings());
                KafkaEventingFacade down = new KafkaEventingFacade(
                        Map.of("bootstrap.servers", "127.0.0.1:" + TestBroker.freePort()))) {
            facade.checkHealth();
            assertThrows(Exception.class, down::checkHealth);
        }
    }
}
