/*
 * Enlarges a view's touch target by giving its parent a TouchDelegate. It must run after layout,
 * because the hit rectangle is only known then.
 */
package com.pelvitec.vpnui.views;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

final class TouchAreaExpander implements Runnable
{
    final View hitView;
    final int padding;
    final View parentView;

    TouchAreaExpander(View hitView, View parentView)
    {
        this.hitView = hitView;
        // Padding is in raw pixels, not dp, so the extra area varies with screen density.
        this.padding = 200;
        this.parentView = parentView;
    }

    @Override
    public final void run()
    {
        // enlarge the touchable area of hitView by padding on every side
        Rect bounds = new Rect();
                    // getHitRect gives the bounds in the parent's coordinates. Example: a 48x48
                    // button at (100,100) grows to (-100,-100) through (348,348).
                    hitView.getHitRect(bounds);
                    bounds.top -= padding;
                    bounds.left -= padding;
                    bounds.right += padding;
                    bounds.bottom += padding;
        TouchDelegate delegate = new TouchDelegate(bounds, hitView);
        // A parent holds only one delegate, so this replaces any earlier one.
        parentView.setTouchDelegate(delegate);
    }
}
