package org.jalrenor.eventing.facade;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Configuration options for creating topics.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class TopicCreationOptions {
    /**
     * The number of partitions for the topic.
     */
    private Integer partitions;
    /**
     * Whether to skip topic creation if it already exists.
     */
    private Boolean skipIfExists;
    
    /**
     * Creates a TopicCreationOptions instance with default values.
     * Default settings:
     * - partitions: 1
     * - skipIfExists: false
     * 
     * @return A new TopicCreationOptions instance with default values
     */
    public static TopicCreationOptions defaults() {
        // Only this method sets these values. The builder and the no-argument constructor leave
        // both fields null, and the createTopic(topicId, numPartitions) shortcut leaves
        // skipIfExists null.
        return builder()
                .partitions(1)
                .skipIfExists(false)
                .build();
    }
}
