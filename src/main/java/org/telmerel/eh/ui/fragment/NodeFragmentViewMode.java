/*
 * String constants naming the three modes NodeFragment reads.
 */
package org.telmerel.eh.ui.fragment;

public class NodeFragmentViewMode {
    public static final String BROWSE = "browse";
    public static final String SEARCH = "search";
    public static final String BACKPACK = "backpack";
}
