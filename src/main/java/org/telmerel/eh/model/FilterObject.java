package org.telmerel.eh.model;

/**
 * Interface implemented by basic filter values.
 */
public interface FilterObject {
    /**
     * Lets filter values such as topics and tags be handled alike by their id and name.
     */
    long getId();
    String getName();
}
