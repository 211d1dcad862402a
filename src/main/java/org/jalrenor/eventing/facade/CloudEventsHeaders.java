package org.jalrenor.eventing.facade;

/**
 * Standard CloudEvents and Event Hubs Kafka headers.
 */
public final class CloudEventsHeaders {
    // Prefixes
    public static final String CE_PREFIX = "ce-";
    /**
     * This prefix is declared next to CE_PREFIX, but no constant in this class is built from it.
     */
    public static final String EH_PREFIX = "eh-";
    
    // CloudEvents attribute headers (for context attributes)
    public static final String CE_SPECVERSION = CE_PREFIX + "specversion";
    /**
     * Each name is CE_PREFIX plus the lowercase CloudEvents attribute, so changing the prefix
     * renames every header below.
     */
    public static final String CE_ID = CE_PREFIX + "id";
    public static final String CE_SOURCE = CE_PREFIX + "source";
    public static final String CE_TYPE = CE_PREFIX + "type";
    public static final String CE_SUBJECT = CE_PREFIX + "subject";
    public static final String CE_DATACONTENTTYPE = CE_PREFIX + "datacontenttype";
    public static final String CE_DATASCHEMA = CE_PREFIX + "dataschema";
    
    // CloudEvents extension patterns
    // For custom extensions, use the pattern: ce-[EXTENSION_NAME]: [EXTENSION VALUE]
    // Example: ce-customext: customvalue

    private CloudEventsHeaders() {
        // Private constructor to prevent instantiation
    }
}
