/*
 * Lists App entries as checkable rows with each app's name and an enabled or disabled label, and
 * hands row clicks to an AppToggleListener that flips the app's state. Rows are built only when
 * the adapter's TYPE is SSL_intercept_pattern. The package-visible enabled flag is set by the
 * constructor or setEnabled and controls whether rows take clicks; the listener reads it again at
 * click time. setApps and setEnabled both call notifyDataSetChanged so that visible rows are
 * rebound.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.State;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.oc.R;

import java.util.List;

/**
 * Adapter class to provide a list of apps with the modes
 * 
 */
public final class AppListAdapter extends BaseAdapter 
{
	/** LayoutInflater */
	private static LayoutInflater inflater = null;
	
	private Boolean enabledFlag = true;

    /**
     * AppToggleListener reads this directly and ignores clicks while it is false.
     */
    boolean enabled = true;
    
    /** List of packages */
    private List<App> apps;
    
    private TYPE type;
    
    private Activity activity;

    /**
     * Gets the compression label for state.
     * @param value
     * @return
     */
    private String getCompressionLabel(boolean value)
    {
    	// Example: true gives the compression_enabled string and false gives compression_disabled.
    	return this.activity.getResources().getString(value?R.string.compression_enabled:R.string.compression_disabled);
    }
    
    /**
     * Constructor
     */
    public AppListAdapter(Activity context, List<App> apps, TYPE type, boolean enabled)
    {
    	this.activity = context;
        this.apps = apps;
        this.type = type;
        this.enabled = enabled;
        // The inflater is static, so each new adapter replaces the one that every instance uses.
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
     
    /**
     * @param apps the apps to set
     */
    public void setApps(List<App> apps)
    {
    	this.apps = apps;
    	this.notifyDataSetChanged();
    }
    
    public void setEnabled(boolean enabled) {
            this.enabled  = enabled;
            notifyDataSetChanged();
    }
    
    public boolean areAllItemsEnabled() {
            // Returns the list-wide flag rather than checking each row.
            return this.enabled;
    }

     /**
     * {@inheritDoc}
     */
    public int getCount() 
    {
    	return this.apps.size();
    }

    public Object getItem(int position) 
    {
		// Returns the index itself, not the App, so callers must look apps up by position.
		return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View itemView = convertView;
        
		if (this.type == TYPE.SSL_intercept_pattern)
		{
	    	if (itemView == null)
	    	{
	    		itemView = inflater.inflate(R.layout.exclusion_list_row, null); 
	    	}
	    	
	    	// Child views are found once per row view and then kept in its tag by
	    	// AppListViewFinder.
	    	CheckBox checkbox = AppListViewFinder.findCachedView(itemView, R.id.exclusion_checkbox);
	        TextView title = AppListViewFinder.findCachedView(itemView, R.id.title);
	        ImageView icon = AppListViewFinder.findCachedView(itemView, R.id.list_image);
	        TextView artist = AppListViewFinder.findCachedView(itemView, R.id.artist);
	        // INVISIBLE hides the icon but keeps its space in the layout.
	        icon.setVisibility(View.INVISIBLE);
			
			// This is applied on every bind because a recycled row keeps whatever settings it had
			// from an earlier bind.
			itemView.setClickable(enabled);
			itemView.setFocusable(enabled);
			itemView.setEnabled(enabled);
			
			App app = apps.get(position);
			String name = app.getName();
			title.setText(name);
			title.setEllipsize(TextUtils.TruncateAt.END);
			
		 	// Only State.Enabled counts as checked; any other state shows unchecked with the
		 	// disabled label.
		 	boolean value = app.getState() == State.Enabled ? true:false;

			artist.setText(getCompressionLabel(value));

			checkbox.setChecked(value);
			// The checkbox cannot be clicked, so taps reach the row, whose listener flips the box.
			checkbox.setClickable(false);
			// A new listener is made on each bind and carries this row's App and both labels, so
			// it can update the row text without a lookup.
			itemView.setOnClickListener(new AppToggleListener(this,this.type, app, 
																getCompressionLabel(true),
																getCompressionLabel(false)));
		}
		else
		{
			// Only SSL intercept patterns have rows
			itemView = null;
		}
        return itemView;
    }
}
