/*
 * Single entry point that each mapper implements to receive one message at a time.
 */
package com.elratix.cache.persistence;

public interface MessagePersistence {
    void doProcess(Object message);
}
