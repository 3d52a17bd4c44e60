/*
 * Resolves child views of a list row by id and memoizes them in a SparseArray set as the row's
 * tag.
 */
package com.pelvitec.vpnui.adapters;

import android.util.SparseArray;
import android.view.View;

final class TagViewFinder {


    @SuppressWarnings("unchecked")
	public static <V extends View> V findView(View theView, int id) {

        // Any other object already in the tag makes this cast throw.
        SparseArray<View> tagMap = (SparseArray<View>) theView.getTag();
        if(tagMap == null)
        {
            tagMap = new SparseArray<View>();
            theView.setTag(tagMap);
        }
        View ret = tagMap.get(id);
        if(ret == null )
        {
            ret = theView.findViewById(id);
            tagMap.put(id, ret);
        }
        return (V) ret;
    }
}
