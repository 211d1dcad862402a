package org.jalrenor.eventing.facade;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The target topic and partition; a null partition means no fixed partition.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopicId {
    private String name;
    private Integer partition;
}
