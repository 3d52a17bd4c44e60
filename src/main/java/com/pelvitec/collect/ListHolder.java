/*
 * Holds one raw, initially empty ArrayList; getItems returns that same mutable list.
 */
package com.pelvitec.collect;

import java.util.ArrayList;
import java.util.List;

public final class ListHolder {
	private List items = null;
	
	public ListHolder() {
		items = new ArrayList();
	}

	public final List getItems() {
		return items;
	}
}
