package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.views.DataManagerFragment;

import java.util.List;

/**
 * Adapter class to enable usage of a ListView in the Data Usage Manager
 * screen.
 */
public class DataManagerAdapter extends BaseAdapter
{
	private static final TaggedLogger log = TaggedLogger.getInstance(DataManagerAdapter.class);
	/**
	 * Static, so each constructor replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	DataManagerFragment fragment;
	Activity activity;
	List<CategoryTrafficInfo> categories;
	long maxTraffic;
	/**
	 * One holder binds every row, so its fields describe only the last bound row.
	 */
	private CategoryRowHolder rowHolder;

	/**
	 * Class constructor.
	 * @param activityParam Activity context
	 * @param categoryTypesParam Full category information
	 */
	public DataManagerAdapter(Activity activityParam, List<CategoryTrafficInfo> categoryTypesParam)
	{
		activity = activityParam;
		categories = categoryTypesParam;
		// This runs before any null check, so the initial list must be non-null and every category
		// must have an "all" traffic entry.
		computeMaxTraffic();
		inflater = (LayoutInflater) activity.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		rowHolder = new CategoryRowHolder(this);
	}

	/**
	 * Get the current settings of a certain category
	 * @param category The category to query
	 * @return boolean[] The settings [Upper, Lower, Daily, Roaming]
	 */
	static boolean[] getRestrictions(CategoryTrafficInfo category)
	{
		// The order is [Upper, Lower, Daily, Roaming]. These defaults are returned when the
		// service is not connected or the query throws.
		boolean[] restrictions = new boolean[] { true, false, true, true };
		int limits = 0;
		try
		{
			if (ServiceApiManager.getInstance().isConnected())
			{
				limits = ServiceApiManager.getInstance().getCategoryConditionMask(category.getCategory());
				for (int i = 0; i < 4; i++)
				{
					// Bit i sets flag i. For example, 5 (binary 0101) turns on Upper and Daily and
					// turns off Lower and Roaming.
					restrictions[i] = (limits & (1 << i)) != 0;
				}
			}
		}
		catch (Exception e)
		{
		}
		return restrictions;
	}

	/**
	 * Static and shared with DataManagerPerAppAdapter and both row holders, so a change affects
	 * every screen that reads them.
	 */
	public static boolean wifiEnabled = true;
	public static boolean mobileEnabled = true;
	public static boolean roamingEnabled = true;

	/**
	 * Get the current wifi data inclusion flag.
	 * @return whether wifi data should be included in calculations (true: include)
	 */
	public static boolean isWifiEnabled()
	{
		return wifiEnabled;
	}

	/**
	 * Get the current mobile data inclusion flag.
	 * @return whether mobile data should be included in calculations (true: include)
	 */
	public static boolean isMobileEnabled()
	{
		return mobileEnabled;
	}

	/**
	 * Get the current roaming data inclusion flag.
	 * @return whether roaming data should be included in calculations (true: include)
	 */
	public static boolean isRoamingEnabled()
	{
		return roamingEnabled;
	}

	/**
	 * Take current inclusion flags and calculate the max traffic for all the categories.
	 */
	final void computeMaxTraffic()
	{
		// This local shadows the field, which is assigned only at the end.
		long maxTraffic = 0;

		for (CategoryTrafficInfo e : categories)
		{
			long totalTraffic = 0;
			// Only the "all" entry is summed, once per enabled network.
			if (wifiEnabled) { totalTraffic += e.getAppTrafficMap().get("all").getBytes(NetworkType.WIFI); }
			if (mobileEnabled) { totalTraffic += e.getAppTrafficMap().get("all").getBytes(NetworkType.MOBILE); }
			if (roamingEnabled) { totalTraffic += e.getAppTrafficMap().get("all").getBytes(NetworkType.ROAMING); }

			maxTraffic = Math.max(totalTraffic, maxTraffic);
		}

		this.maxTraffic = maxTraffic;
	}

	/**
	 * Refresh the adapter
	 */
	public final void refresh()
	{
		// Does not recompute maxTraffic; row binding recomputes it itself.
		notifyDataSetChanged();
	}

	/**
	 * Set the fragment that this adapter is bound to.
	 * @param aFragment The fragment
	 */
	public final void setFragment(DataManagerFragment aFragment)
	{
		fragment = aFragment;
	}

	/**
	 * Set the categories this adapter shows
	 * @param aNewCategories The categories
	 */
	public final void setCategories(List<CategoryTrafficInfo> aNewCategories)
	{
		// The maximum is not recomputed here; CategoryRowHolder recomputes it on every bind.
		categories = aNewCategories;
		notifyDataSetChanged();
	}

	/**
	 * Sets whether wifi data is included in calculations
	 * @param aWifiEnabled Flag for including wifi data usages
	 */
	public final void setWifiEnabled(boolean aWifiEnabled)
	{
		// Writes the shared static flag and recomputes the maximum but does not redraw; call
		// refresh to update the rows.
		wifiEnabled = aWifiEnabled;
		computeMaxTraffic();
	}

	/**
	 * Sets whether mobile data is included in calculations
	 * @param aMobileEnabled Flag for including mobile data usages
	 */
	public final void setMobileEnabled(boolean aMobileEnabled)
	{
		mobileEnabled = aMobileEnabled;
		computeMaxTraffic();
	}

	/**
	 * Sets whether roaming data is included in calculations
	 * @param aRoamingEnabled Flag for including roaming data usages
	 */
	public final void setRoamingEnabled(boolean aRoamingEnabled)
	{
		roamingEnabled = aRoamingEnabled;
		computeMaxTraffic();
	}


	/**
	 * Gets the number of categories in the adapter
	 * @return The number of categories
	 */
	public int getCount()
	{
		// A null list counts as empty here, though computeMaxTraffic and getItem both need a list.
		return categories == null ? 0 : categories.size();
	}

	/**
	 * Gets an item from the adapter
	 * @return The item
	 */
	public Object getItem(int position)
	{
		return categories.get(position);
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
			view = inflater.inflate(R.layout.data_manager_list_row, null);
		}

		rowHolder.bind(view, position);

		return view;
	}

}
