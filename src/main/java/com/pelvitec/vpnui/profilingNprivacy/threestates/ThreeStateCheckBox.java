/*
 * LinearLayout that pairs a ThreeStateButton with a text label, both inflated in onFinishInflate,
 * and shows the button's state in the label. Clicks on the box or label are turned into a click on
 * the button, which changes its state, and the button then reports through CheckBoxStateForwarder
 * to the listener set by setStateListener. setState fills the label from string resources for the
 * Privacy and Profiling types, and from the State's own text otherwise.
 */
package com.pelvitec.vpnui.profilingNprivacy.threestates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;

public class ThreeStateCheckBox extends LinearLayout
{
    ThreeStateButton button;
    /**
     * clickListener is only stored by setOnClickListener; stateListener receives this box after
     * each user state change.
     */
    OnClickListener clickListener, stateListener;
    TextView label;
	/**
	 * Never set to true here, so the button's setInitialized always receives false.
	 */
	private boolean askAllowed = false;
	private TYPE type;

    public ThreeStateCheckBox(Context context_, AttributeSet attrs_)
    {
        super(context_, attrs_);

        setOrientation(LinearLayout.HORIZONTAL);
    }

    private void setLabelText(CharSequence text_)
    {
        label.setText(text_);        
    }

    public final State getState()
    {
        return button.getState();
    }
    
    public final void setStateListener(OnClickListener stateListener_)
    {
        stateListener = stateListener_;
    }

    /**
     * button and label exist only after onFinishInflate, so this must not be called earlier.
     */
    public final void setState(State state_)
    {
        button.setState(state_);
        // type is null until setType is called, so the first setState in onFinishInflate shows the
        // State's own text until the state is set again.
        if (type == TYPE.Privacy || type == TYPE.Profiling)
	{
		if (state_ == State.Disabled)
		{
			setLabelText(getContext().getString(R.string.state_blocked));
		}
		else if (state_ == State.Enabled)
		{
			setLabelText(getContext().getString(R.string.state_allowed));
		}
		else
		{
			setLabelText(getContext().getString(R.string.state_ask));
		}
	}
	else
	{
        	setLabelText(state_.toString());            
    	}
    }
    
    public final void setType(TYPE type_)
    {
    	type = type_;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Inflating with this as the root adds the button and label as children of this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.profiling_three_state_checkbox, this);

        if (!isInEditMode())
        {
            button = (ThreeStateButton) findViewById(R.id.box);
            label = (TextView) findViewById(R.id.label);

            setState(State.Disabled);

            CheckBoxClickListener listener = new CheckBoxClickListener(this);

            // Calls super directly because the override below only stores the listener and never
            // registers it with the view.
            super.setOnClickListener(listener);
            label.setOnClickListener(listener);

            //hook up intermediate listener to replace click with state change listener
            button.setClickListener(new CheckBoxStateForwarder(this));

            // Passes askAllowed as the button's initialized flag.
            button.setInitialized(askAllowed);
        }
    }

    @Override
    public void setEnabled(boolean enabled_)
    {
        super.setEnabled(enabled_);

        // Passes the flag to both children so the button also switches its gray filter.
        label.setEnabled(enabled_);
        button.setEnabled(enabled_);
    }

    /**
     * Stores the listener without registering it; clicks on this box go to CheckBoxClickListener.
     */
    @Override
    public void setOnClickListener(OnClickListener clickListener_)
    {
        clickListener = clickListener_;
    }
}
