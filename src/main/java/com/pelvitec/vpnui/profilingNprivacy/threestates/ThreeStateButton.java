/*
 * ImageView that holds one of the State values, shows a drawable for it, and moves to the next
 * state on each click or D-pad center release. cycleState picks the next ordinal, skipping Ask
 * when askAllowed is false, then tells clickListener, which is how ThreeStateCheckBox learns of
 * user changes; setState alone notifies no one. When disabled, the image is grayed with a
 * zero-saturation color filter.
 */
package com.pelvitec.vpnui.profilingNprivacy.threestates;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.oc.R;

public class ThreeStateButton extends ImageView
{
    private ColorMatrixColorFilter grayFilter;
    private OnClickListener clickListener = null;
    private boolean initialized;
    /**
     * Outside edit mode the constructor replaces this with Disabled.
     */
    private State state = State.Enabled;
	/**
	 * Never reassigned in this class, so cycleState never skips Ask.
	 */
	private boolean askAllowed = true;

    public ThreeStateButton(Context context_, AttributeSet attrs_)
    {
        super(context_, attrs_);

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(colorMatrix);

        // Edit mode is the layout preview, so the state image and click handler are set only at
        // run time.
        if (!isInEditMode())
        {
            initialized = true;
            setState(State.Disabled);

            setOnClickListener(new ButtonToggleListener(this));
        }
    }

    final void cycleState()
    {
		// The modulo wraps from the last value back to ordinal 0; for example, with three values,
		// ordinal 2 gives (2 + 1) % 3 = 0.
		int nextIndex = (state.ordinal() + 1) % State.values().length;
		// When Ask is not allowed its successor is taken instead, wrapping again if Ask is the
		// last value.
		if (!askAllowed && nextIndex == State.Ask.ordinal())
		{
			nextIndex++;
			nextIndex = nextIndex % State.values().length;			
		}
		
		setState(State.values()[nextIndex]);
        if (clickListener != null)
        {
            clickListener.onClick(ThreeStateButton.this);
        }
    }

    public final State getState()
    {
        return state;
    }

    public final void setClickListener(OnClickListener clickListener_)
    {
        clickListener = clickListener_;
    }

    /**
     * Does not call clickListener, so programmatic updates such as row binding are not reported as
     * user changes.
     */
    public final void setState(State state_)
    {
        state = state_;
        if (state == State.Enabled)
        {
            setImageResource(R.drawable.profiling_checked);
        }
        else if (state == State.Disabled)
        {
            setImageResource(R.drawable.profiling_unchecked);
        }
        else if (state == State.Ask)
        {
            setImageResource(R.drawable.profiling_grayed_out);
        }
        
        invalidate();
    }
    
    public final void setInitialized(boolean init)
    {
        initialized = init;
    }

    @Override
    public boolean isPressed()
    {
        return state == State.Enabled;
    }

    @Override
    public boolean onKeyUp(int keyCode_, KeyEvent event_)
    {
        // Returning false leaves the key event unhandled, so it can still reach other handlers.
        if (keyCode_ == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if (event_.getAction() == KeyEvent.ACTION_UP)
            {
                cycleState();
                setPressed(false);
            }
        }

        return false;
    }

    @Override
    public void setEnabled(boolean enabled_)
    {
        super.setEnabled(enabled_);

        // Reads isEnabled after super so the filter follows the flag the view actually stores.
        if (isEnabled())
        {
            // no filter
            setColorFilter(null);
        }
        else
        {
            setColorFilter(grayFilter);
        }
    }
}
