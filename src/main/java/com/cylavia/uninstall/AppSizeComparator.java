/*
 * Orders items by size in bytes, smallest first when asc is true; sizes 10 and 20 compare
 * negative, putting 10 first.
 */
package com.cylavia.uninstall;

import java.util.Comparator;

public class AppSizeComparator implements Comparator<Item> {

	private boolean asc = true;
	
	public AppSizeComparator(boolean asc) {
		super();
		this.asc = asc;
	}

	@Override
	public int compare(Item item1, Item item2) {
		Long value1 = item1.getSize();
		Long value2 = item2.getSize();
		if (asc) {
			return value1.compareTo(value2);
		} else {
			return value2.compareTo(value1);
		}
	}

}
