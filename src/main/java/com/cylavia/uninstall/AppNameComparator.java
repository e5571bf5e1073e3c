/*
 * Orders items by label with the case-sensitive String.compareTo; passing false swaps the
 * operands, so the order is reversed.
 */
package com.cylavia.uninstall;

import java.util.Comparator;

public class AppNameComparator implements Comparator<Item> {

	private boolean asc = true;

	public AppNameComparator(boolean asc) {
		super();
		this.asc = asc;
	}

	@Override
	public int compare(Item item1, Item item2) {
		String label1 = item1.getLabel();
		String label2 = item2.getLabel();
		if (asc) {
			return label1.compareTo(label2);
		} else {
			return label2.compareTo(label1);
		}
	}
}
