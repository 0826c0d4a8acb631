package com.elratix.integration.data;

/**
 * Receives data events that could not be processed.
 */
public interface DataEventProcessor {
}
