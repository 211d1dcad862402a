/*
 * Holds a topic's name and partition count, as the facade's create and find calls return them.
 */
package org.jalrenor.eventing.admin;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Information about a topic.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopicInfo {
    private String name;
    private int partitions;
}
