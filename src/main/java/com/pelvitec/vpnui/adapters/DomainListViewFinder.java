/*
 * Caches child views by id in a SparseArray kept as the row view's tag, so rebinding a recycled
 * row avoids repeated findViewById calls.
 */
package com.pelvitec.vpnui.adapters;

import android.util.SparseArray;
import android.view.View;

final class DomainListViewFinder {


    @SuppressWarnings("unchecked")
	public static <V extends View> V findView(View view, int id)
    {

        // The tag must be empty or such a map.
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
        return (V) ret;
    }
}
