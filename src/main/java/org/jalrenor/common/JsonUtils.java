package org.jalrenor.common;

/**
 * JSON helpers that can be handed to the publishing options.
 */
public class JsonUtils {
}
