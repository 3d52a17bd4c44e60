/*
 * Looks up a row's child by id, remembering results in a SparseArray held as the row's tag.
 */
package com.pelvitec.vpnui.adapters;

import android.util.SparseArray;
import android.view.View;

final class IndexedViewFinder {
	@SuppressWarnings("unchecked")
	public static <V extends View> V findView(View rootView, int id)
    {
        
        SparseArray<View> viewMap = (SparseArray<View>) rootView.getTag();
        if(viewMap == null)
        {
            viewMap = new SparseArray<View>();
            rootView.setTag(viewMap);
        }
        View ret = viewMap.get(id);
        // Ids missing from the layout stay null and are searched again on each call.
        if(ret == null )
        {
            ret = rootView.findViewById(id);
            viewMap.put(id, ret);
        }
        return (V) ret;
    }
}
