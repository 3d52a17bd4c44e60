/*
 * Lets the user pick a time of day for either the start or the end of a window, kept in four
 * integer shared preferences: start hour and minute, end hour and minute. The preference key from
 * the XML decides which pair is read and written; any key other than the start-time string is
 * treated as the end time. The constructor loads the stored time into calendar at once. The dialog
 * shows a TimePicker seeded from calendar, and on OK the picked time is checked against the other
 * end before it is saved and shown as the summary.
 */
package com.pelvitec.vpnui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.pelvitec.oc.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePreference extends DialogPreference 
{
    /**
     * Only the hour and minute matter here; the date stays at the epoch, so comparing it with
     * other epoch calendars compares the time of day.
     */
    private Calendar calendar;
    private TimePicker picker = null;
    private String key;
    private Context context;
    
    private SharedPreferences prefs;
    
    /**
     * Preference names shared by the start and end instances, so each can check the other's saved
     * value.
     */
    private final String startHourKey  = "oc_start_hour_key";
    private final String startMinuteKey = "oc_start_min_key";
    private final String endHourKey = "oc_end_hour_key";
    private final String endMinuteKey = "oc_end_min_key";

    public TimePreference(Context ctxt, AttributeSet attrs)
    {
        this(ctxt, attrs, (byte) 0);
    }

    private TimePreference(Context ctxt, AttributeSet attrs, byte unused)
    {
        super(ctxt, attrs, 0);
        
        context = ctxt;
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);

        calendar = newEpochCalendar();
        // The android:key attribute may be a string resource reference or a literal; a resource id
        // of 0 means it was written literally.
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "key", 0);
        if (resId == 0){
        	key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
        }
        else{
        	key = context.getString(resId);
        }
        
        prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
        
        // Called directly so calendar and the summary show the saved time as soon as the
        // preference is built; missing values fall back to 00:00 for start and 23:59 for end.
        onSetInitialValue(true, null);
    }
    
    private static  GregorianCalendar newEpochCalendar()
    {
    	// The epoch in the default time zone, not GMT
    	GregorianCalendar c = new GregorianCalendar();
    	c.setTimeInMillis(0);
    	return c;
    }
    
    private void showError(String message){
		 AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
         alertbox.setIcon(android.R.drawable.ic_dialog_alert);
         alertbox.setMessage(message);
         alertbox.setTitle(R.string.error);
         alertbox.setPositiveButton(R.string.ok, new TimePreferenceCancelListener(this));
         alertbox.show();
	 }

	@Override
    public CharSequence getSummary() 
	{
		if (calendar == null)
			return null;

		// Formats with the user's 12- or 24-hour setting, e.g. 1:05 PM or 13:05.
		return DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()));
    }   

    @Override 
    protected void onBindDialogView(View v) 
    {
        super.onBindDialogView(v);
        // picker comes from onCreateDialogView, which the dialog calls before this bind.
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }
    
    @Override
    protected View onCreateDialogView() 
    {
        picker = new TimePicker(getContext());
        return(picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
        {
        	// Get the time from the TimePicker
        	Calendar proposedCalendar = newEpochCalendar();
        	int proposedHour = picker.getCurrentHour();
        	int proposedMin = picker.getCurrentMinute();
        	proposedCalendar.set(Calendar.HOUR_OF_DAY, proposedHour);
        	proposedCalendar.set(Calendar.MINUTE, proposedMin);
        	
        	boolean okToSave = true;
        	String message = "";
        	if (key.equals(context.getString(R.string.oc_start_time) ))
            {
            	// The timePicker is editing the start time. Therefore the new start time must be
            	// before the end time
            	Calendar endCal = newEpochCalendar();
            	endCal.set(Calendar.HOUR_OF_DAY, prefs.getInt(endHourKey, 23));
            	endCal.set(Calendar.MINUTE, prefs.getInt(endMinuteKey, 59));
            	
            	// after() is strict, so a start equal to the end is allowed; with an end of 08:30,
            	// a start of 09:00 is rejected but 08:30 is accepted.
            	if (proposedCalendar.after(endCal))
            	{
            		okToSave = false;
            		message = getContext().getString(R.string.start_time_must_be_before_end_time_changes_not_saved_);
            	}
            }
            
            if (key.equals(context.getString(R.string.oc_end_time)) )
            {
            	// The timePicker is editing the end time. Therefore the new end time must be
            	// after the start time.
            	Calendar startCal = newEpochCalendar();
            	
            	startCal.set(Calendar.HOUR_OF_DAY, prefs.getInt(startHourKey, 0));
            	startCal.set(Calendar.MINUTE, prefs.getInt(startMinuteKey, 0));
            	// An end equal to the start also passes; a missing start counts as 00:00, so with
            	// no saved start any end is accepted.
            	if (proposedCalendar.before(startCal))
            	{
            		okToSave = false;
            		message = getContext().getString(R.string.end_time_must_be_after_start_time_changes_not_saved_);
            	}
            }
            
            // A rejected time is neither stored nor put into calendar; the error dialog gives the
            // reason.
            if (!okToSave)
            {
            	showError(message);
            }
            else
            {
	            int hour = picker.getCurrentHour();
	            int min = picker.getCurrentMinute();
	
	            calendar.set(Calendar.HOUR_OF_DAY, hour);
	            calendar.set(Calendar.MINUTE, min);
	            
	            // Only the start-time key writes the start pair; every other key writes the end
	            // pair.
	            if (key.equals(context.getString(R.string.oc_start_time) ))
	            {
	            	prefs.edit().putInt(startHourKey, hour).apply();
	            	prefs.edit().putInt(startMinuteKey, min).apply();
	            }
	            else
	            {
	            	prefs.edit().putInt(endHourKey, hour).apply();
	            	prefs.edit().putInt(endMinuteKey, min).apply();
	            }
	            
	            setSummary(getSummary());
            }
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) 
    {
        // Read back as a string, but onSetInitialValue ignores defaultValue.
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
    {
        // When restoreValue is true, the saved pair is read with 00:00 or 23:59 as fallbacks; when
        // false, those same values are set without touching the preferences.
        if (restoreValue) 
        {
        	if (key.equals(context.getString(R.string.oc_start_time) ))
        	{
        		calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt(startHourKey, 0));
        		calendar.set(Calendar.MINUTE, prefs.getInt(startMinuteKey, 0));
        	}
        	else
        	{
        		calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt(endHourKey, 23));
        		calendar.set(Calendar.MINUTE, prefs.getInt(endMinuteKey, 59));
        	}
        } 
        else 
        {
        	if (key.equals(context.getString(R.string.oc_start_time) ))
        	{
        		calendar.set(Calendar.HOUR_OF_DAY, 00);
        		calendar.set(Calendar.MINUTE, 00);
        	}
        	else
        	{
        		calendar.set(Calendar.HOUR_OF_DAY, 23);
        		calendar.set(Calendar.MINUTE, 59);
        	}
        }
        setSummary(getSummary());
    }
}
