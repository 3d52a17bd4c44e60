/*
 * Copies the NumberPicker's value into the owning SetDataPlanPref's pickerValue on every change,
 * so the owner always holds the latest pick.
 */
package com.pelvitec.vpnui.views;

import android.widget.NumberPicker;

final class DataPlanValueListener implements NumberPicker.OnValueChangeListener
{
    final SetDataPlanPref owner;

    DataPlanValueListener(SetDataPlanPref owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue)
    {
        owner.pickerValue = picker.getValue();
    }
}
