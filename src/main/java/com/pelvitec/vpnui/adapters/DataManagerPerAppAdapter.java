package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvitec.asimov.ocengine.common.TrafficCounts;
import com.pelvitec.oc.R;

import java.util.List;

/**
 * Adapter class to enable usage of a ListView in the Data Usage per app
 * screen.
 */
public final class DataManagerPerAppAdapter extends BaseAdapter
{
	/**
	 * Static, so each constructor replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	Activity activity;
	List<TrafficCounts> apps;
	long maxTraffic = 0;
	/**
	 * One holder binds every row, so its fields describe only the last bound row.
	 */
	private PerAppRowHolder rowHolder;

	/**
	 * Class constructor.
	 * @param activityParam Activity context
	 * @param appTrafficParam Full application data usage
	 */
	public DataManagerPerAppAdapter(Activity activityParam, List<TrafficCounts> appTrafficParam)
	{
		activity = activityParam;
		apps = appTrafficParam;
		inflater = (LayoutInflater) activity.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		// maxTraffic stays 0 until setApps or refresh runs.
		rowHolder = new PerAppRowHolder(this);

	}

	/**
	 * Set whether wifi data should be included in calculations.
	 * @param aWifiEnabled true: include wifi usage in calculations.
	 */
	public static void setWifiEnabled(boolean aWifiEnabled)
	{
		// The inclusion flags are static fields on DataManagerAdapter, so this screen and the
		// category screen share one setting.
		DataManagerAdapter.wifiEnabled = aWifiEnabled;
	}

	/**
	 * Get the current wifi data inclusion flag.
	 * @return whether wifi data should be included in calculations (true: include)
	 */
	public static boolean isWifiEnabled()
	{
		return DataManagerAdapter.wifiEnabled;
	}

	/**
	 * Set whether mobile data should be included in calculations.
	 * @param aMobileEnabled true: include mobile usage in calculations.
	 */
	public static void setMobileEnabled(boolean aMobileEnabled)
	{
		DataManagerAdapter.mobileEnabled = aMobileEnabled;
	}

	/**
	 * Get the current mobile data inclusion flag.
	 * @return whether mobile data should be included in calculations (true: include)
	 */
	public static boolean isMobileEnabled()
	{
		return DataManagerAdapter.mobileEnabled;
	}

	/**
	 * Set whether roaming data should be included in calculations.
	 * @param aRoamingEnabled true: include roaming usage in calculations.
	 */
	public static void setRoamingEnabled(boolean aRoamingEnabled)
	{
		DataManagerAdapter.roamingEnabled = aRoamingEnabled;
	}

	/**
	 * Get the current roaming data inclusion flag.
	 * @return whether roaming data should be included in calculations (true: include)
	 */
	public static boolean isRoamingEnabled()
	{
		return DataManagerAdapter.roamingEnabled;
	}

	/**
	 * Take current inclusion flags and calculate the max traffic for all the apps.
	 */
	private long computeMaxTraffic()
	{
		// This local shadows the field; callers store the returned value.
		long maxTraffic = 0;

		for (TrafficCounts e : apps)
		{
			long totalTraffic = 0;
			// Only enabled networks count. With wifi 300, mobile 200, roaming 50 and roaming off,
			// the total is 500. The largest total across apps becomes the bar scale, and an empty
			// list gives 0.
			if (DataManagerAdapter.wifiEnabled) { totalTraffic += e.getWifiBytes(); }
			if (DataManagerAdapter.mobileEnabled) { totalTraffic += e.getMobileBytes(); }
			if (DataManagerAdapter.roamingEnabled) { totalTraffic += e.getRoamingBytes(); }

			maxTraffic = Math.max(totalTraffic, maxTraffic);
		}
		return maxTraffic;
	}


	/**
	 * Change the apps of the adapter
	 * @param aNewApps The list of current apps
	 */
	public final void setApps(List<TrafficCounts> aNewApps)
	{
		apps = aNewApps;
		maxTraffic = computeMaxTraffic();
		notifyDataSetChanged();
	}

	/**
	 * Recompute the max traffic and refresh the adapter
	 */
	public final void refresh()
	{
		// Call this after changing an inclusion flag, because the static setters do not recompute
		// the maximum.
		maxTraffic = computeMaxTraffic();
		notifyDataSetChanged();
	}


	/**
	 * Gets the number of applications in the adapter
	 * @return The number of applications
	 */
	public int getCount()
	{
		return apps.size();
	}

	/**
	 * Gets an item from the adapter
	 * @return The host of the item
	 */
	public Object getItem(int position)
	{
		// Returns the host string, not the TrafficCounts entry.
		return apps.get(position).getHost();
	}

	/**
	 * The position serves as the ID
	 * @return The ID
	 */
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Updates views with the contents of the new list
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if (view == null)
		{
			view = inflater.inflate(R.layout.data_manager_per_app_list_row, null);
		}

		rowHolder.bind(view, position);
		return view;
	}
}
