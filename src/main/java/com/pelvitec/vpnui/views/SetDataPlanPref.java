package com.pelvitec.vpnui.views;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;

/**
 * Preference for the monthly data plan, picked in steps of 100 MB (100 MB to 20 GB). The value
 * picked is stored under the preference's key as the number of steps and sent to the service as
 * megabytes (applyLimit), as DataPlanDialog does.
 */
public class SetDataPlanPref extends DialogPreference
{
    private static final TaggedLogger log = TaggedLogger.getInstance(SetDataPlanPref.class);
    static final int STEP_MB = 100;
    static final int MAX_STEPS = 200;

    /** Written by DataPlanValueListener while the picker turns. */
    int pickerValue = 10;
    private NumberPicker picker = null;

    public SetDataPlanPref(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
    }

    @Override
    protected View onCreateDialogView()
    {
        picker = new NumberPicker(getContext());
        picker.setMinValue(1);
        picker.setMaxValue(MAX_STEPS);
        String[] labels = new String[MAX_STEPS];
        for (int i = 1; i <= MAX_STEPS; i++) {
            int mb = i * STEP_MB;
            labels[i - 1] = (mb < 1000) ? mb + " MB" : (mb / 1000) + "." + ((mb % 1000) / 100) + " GB";
        }
        picker.setDisplayedValues(labels);
        picker.setOnValueChangedListener(new DataPlanValueListener(this));
        return picker;
    }

    @Override
    protected void onBindDialogView(View v)
    {
        super.onBindDialogView(v);
        pickerValue = getPersistedInt(pickerValue);
        picker.setValue(pickerValue);
    }

    @Override
    public CharSequence getSummary()
    {
        int mb = getPersistedInt(pickerValue) * STEP_MB;
        return (mb < 1000) ? mb + " MB" : (mb / 1000) + "." + ((mb % 1000) / 100) + " GB";
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            persistInt(pickerValue);
            try {
                ServiceApiManager.getInstance().applyLimit(pickerValue * STEP_MB);
            } catch (Exception e) {
                log.warn("Data plan not sent to the service: " + e.getMessage());
            }
            notifyChanged();
        }
    }
}
