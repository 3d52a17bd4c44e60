/*
 * Finds a child view by id and remembers it in a SparseArray held in the parent's tag, so later
 * lookups on the same row view skip the search.
 */
package com.pelvitec.vpnui.adapters;

import android.util.SparseArray;
import android.view.View;

/**
 * This class encapsulates the findViewById lookups needed to
 * find application specific widgets.
 */
final class CookieListViewFinder {
	
	@SuppressWarnings("unchecked")
	public static <V extends View> V findCachedView(
			View parent, int viewId)
	{
		
	    // Only an empty tag or a SparseArray<View> is allowed here; any other object makes the
	    // cast throw.
	    SparseArray<View> viewHolder = (SparseArray<View>) parent.getTag();

	    if (viewHolder == null) {
	        viewHolder = new SparseArray<View>();
	        parent.setTag(viewHolder);
	    }

	    View childView = viewHolder.get(viewId);
	    if (childView == null) {
	        childView = parent.findViewById(viewId);
	        viewHolder.put(viewId, childView);
	    }

	    return (V) childView;
	}
}
