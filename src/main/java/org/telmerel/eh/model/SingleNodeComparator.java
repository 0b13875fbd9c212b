/*
 * Orders nodes alphabetically by name, ignoring case; NodeList uses it to sort folder listings.
 */
package org.telmerel.eh.model;

import java.util.Comparator;

public class SingleNodeComparator implements Comparator<SingleNode>{

	@Override
	public int compare(SingleNode left, SingleNode right) {
		return left.getName().compareToIgnoreCase(right.getName()) ;
	}

}
