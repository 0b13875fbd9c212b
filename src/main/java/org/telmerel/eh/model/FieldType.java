/*
 * Defines seven string constants naming entry field types; the class has no state or behaviour
 * beyond these values.
 */
package org.telmerel.eh.model;

/**
 * String constants for different entry field types.
 */
public class FieldType {
    public static final String SPECIFICATION = "spec";
    public static final String TEXT = "text";
    public static final String MEDIA = "media";
    public static final String LINKS = "links";
    public static final String TOP_TIPS = "top-tips";
    public static final String NEED_HELP = "need-help";
    public static final String TOOL = "tool";
}
