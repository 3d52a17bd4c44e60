/*
 * Shows icons for up to six installed packages: the constructor trims the package list, getCount
 * reports the trimmed size, and getView inflates a row layout and loads each icon through the
 * supplied PackageManager. getItem and getItemId return fixed placeholders, null and 0.
 */
package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvitec.oc.R;

import java.util.ArrayList;

public final class AppIconAdapter extends BaseAdapter
{
	private Context context;
	
	private ArrayList<String> packageNames;
	
	private PackageManager packageManager;
	
	
	/**
	 * Constructor; keeps at most the first six packages.
	 * 
	 * @param context
	 * @param packageNames
	 * @param packageManager
	 */
	public AppIconAdapter(Context context, 
			ArrayList<String> packageNames, 
			PackageManager packageManager
			) {
		
		int max = 6;
		// Example: 9 names give size 6, 4 names give 4, and an empty list gives an adapter with no
		// rows.
		int size = packageNames.size() <= max ? packageNames.size() : max;
		this.context = context;
		// The sublist is copied into a new ArrayList, so later changes to the caller's list do not
		// reach this adapter.
		this.packageNames = new ArrayList<String>(packageNames.subList(0, size));
		this.packageManager = packageManager;
	}
	
	
	
	public int getCount() {
		return packageNames.size();
	}

	public Object getItem(int i) {
		return null;
	}

	public long getItemId(int i) {
		return 0;
	}

	/**
	 * A recycled view is reused as is; otherwise the row layout is inflated, and then its image is
	 * set from the package at pos.
	 */
	public View getView(int pos, View view, ViewGroup viewGroup) {
		
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = view;
		if (convertView == null) {
	    	convertView = new View(context);
	        // Inflating with a null parent means the parent's layout params are not applied to the
	        // row.
	        convertView = inflater.inflate(R.layout.test, null);
		}
	        ImageView imageView = (ImageView)convertView.findViewById(R.id.bad_image);
	        
	        
	        try {
		        // An unknown package prints a stack trace, and the view keeps the image it had.
		        imageView.setImageDrawable(packageManager.getApplicationIcon(packageNames.get(pos)));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		return convertView;
	}

}
