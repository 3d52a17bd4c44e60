/*
 * Returns a row's child view by id, caching lookups in a SparseArray stored in the view's tag so
 * recycled rows reuse them.
 */
package com.pelvitec.vpnui.adapters;

import android.util.SparseArray;
import android.view.View;

final class ManagedViewFinder {
	@SuppressWarnings("unchecked")
	public static <V extends View> V findView(View view, int id)
    {

        SparseArray<View> tagMap = (SparseArray<View>) view.getTag();
        if(tagMap == null)
        {
            tagMap = new SparseArray<View>();
            // The cache is created on first use for each row view.
            view.setTag(tagMap);
        }
        View ret = tagMap.get(id);
        if(ret == null )
        {
            ret = view.findViewById(id);
            tagMap.put(id, ret);
        }
        return (V) ret;
    }
}
