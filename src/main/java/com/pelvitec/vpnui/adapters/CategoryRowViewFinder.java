package com.pelvitec.vpnui.adapters;

import android.util.SparseArray;
import android.view.View;

/**
 * Helper class for view lookup via ViewTag. findCachedView() is a cached
 * variant of View.findViewById().
 */
final class CategoryRowViewFinder {

	/**
	 * View lookup in ViewTag. Surveys the view caches associated with the
	 * viewTag for the presence of the requested view. If it was cached, it is
	 * returned, otherwise a search over the view hierarchy is made to locate
	 * the view, and this newly located view is cached for faster future
	 * retrieval.
	 */
	public static <V extends View> V findCachedView(View view, int viewId)
	{
		// The row's tag must be unused or already hold this cache. Any other tag object fails this
		// cast.
		@SuppressWarnings("unchecked")
		SparseArray<View> viewCache = (SparseArray<View>) view.getTag();
		if (viewCache == null)
		{
			viewCache = new SparseArray<View>();
			view.setTag(viewCache);
		}

		View cachedView = viewCache.get(viewId);
		// An id that is not found is stored as null, so the search repeats on every call.
		if (cachedView == null)
		{
			cachedView = view.findViewById(viewId);
			viewCache.put(viewId, cachedView);
		}

		@SuppressWarnings("unchecked")
		V castedView = (V) cachedView;
		return castedView;
	}

}
