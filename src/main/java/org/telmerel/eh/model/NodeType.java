/*
 * Holds the two strings SingleNode stores in its type field to tell entry nodes from topic nodes.
 */
package org.telmerel.eh.model;

/**
 * Type identifiers of a {@link SingleNode}.
 *
 */
public class NodeType {
	public static final String ENTRY  = "entry";
	public static final String TOPIC  = "topic";
}
