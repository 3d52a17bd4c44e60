/*
 * Gets a child view by id, keeping found views in a per-row SparseArray held in the view's tag to
 * skip repeat searches.
 */
package com.pelvitec.vpnui.adapters;

import android.util.SparseArray;
import android.view.View;

final class ViewTagLookup {
	@SuppressWarnings("unchecked")
	public static <V extends View> V findView(View view, int id)
    {

        SparseArray<View> tagMap = (SparseArray<View>) view.getTag();
        if(tagMap == null)
        {
            tagMap = new SparseArray<View>();
            view.setTag(tagMap);
        }
        View ret = tagMap.get(id);
        if(ret == null )
        {
            ret = view.findViewById(id);
            tagMap.put(id, ret);
        }
        // Because the cast is unchecked, a wrong type parameter fails at the caller.
        return (V) ret;
    }
}
