/*
 * Orders items by last-modified time, oldest first when asc is true and newest first otherwise, by
 * swapping the operands of Long.compareTo.
 */
package com.cylavia.uninstall;

import java.util.Comparator;

public class AppLastModifiedComparator implements Comparator<Item> {

	private boolean asc = true;

	public AppLastModifiedComparator(boolean asc) {
		super();
		this.asc = asc;
	}

	@Override
	public int compare(Item item1, Item item2) {
		Long value1 = item1.getLastModified();
		Long value2 = item2.getLastModified();
		if (asc) {
			return value1.compareTo(value2);
		} else {
			return value2.compareTo(value1);
		}
	}
}
