package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.asimov.ocengine.common.TrafficCounts;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.ListItem;

/**
 * This is a facilitator class to help extract repetitive code out of
 * DataManagerPerAppAdapter.
 */
final class PerAppRowHolder
{
	/**
	 * Reads apps, maxTraffic and activity straight from this adapter.
	 */
	final DataManagerPerAppAdapter owner;

	/**
	 * One holder serves all rows, so these fields hold only the most recently bound row.
	 */
	private int position;
	private ImageView savingsBar;
	private Context context;
	private TrafficCounts appTraffic;

	// ui component cache
	private TextView wifiDataView;
	private TextView mobileDataView;
	private TextView roamingDataView;

	PerAppRowHolder(DataManagerPerAppAdapter adapter)
	{
		owner = adapter;
	}

	/**
	 * ClipDrawable levels run from 0 to 10000. A split of 0.25 gives level 2500, a quarter of the
	 * bar.
	 */
	static private void setClipLevel(ClipDrawable aDrawable, float aPercentage)
	{
		aDrawable.setLevel((int) (10000 * aPercentage));
	}

	/**
	 * Populate UI components of the provided View with data derived from
	 * the provided adapter.  This method attempts to cache all references
	 * to UI components.
	 * @param aView A view (most likely not fully constructed, but at least
	 * inflated), that serves as the container of UI components that should
	 * be bound to data in the adapter.  If the provided view does not contain
	 * all of the UI components before this method is called, then a
	 * NullPointerException will occur.
	 * @param aPosition The position within the adapter in which the drawing
	 * is occurring.
	 */
	public void bind(final View aView, int aPosition)
	{
		// remember current position
		position = aPosition;

		// grab the context
		context = aView.getContext();

		// find the app
		appTraffic = owner.apps.get(position);

		// UI components
		TextView title;
		ImageView listImage;

		// lookup/cache ui components
		title = (TextView) PerAppRowViewFinder.findCachedView(aView, R.id.title);
		wifiDataView = (TextView) PerAppRowViewFinder.findCachedView(aView, R.id.wifi_data);
		mobileDataView = (TextView) PerAppRowViewFinder.findCachedView(aView, R.id.mobile_data);
		roamingDataView = (TextView) PerAppRowViewFinder.findCachedView(aView, R.id.roaming_data);
		savingsBar = (ImageView) PerAppRowViewFinder.findCachedView(aView, R.id.savings_bar);
		listImage = (ImageView) PerAppRowViewFinder.findCachedView(aView, R.id.list_image);

		// get title, taken from the package info cache when available
		String entityTitle = appTraffic.getHost();

		// Without cached package info, the raw host is shown as the title with the platform's
		// default app icon.
		ListItem cachedInfo = PackageInfoCache.getInstance().getCachedInfo(entityTitle);
		title.setText(cachedInfo != null ? cachedInfo.getTitle() : entityTitle);

		listImage.setImageDrawable(cachedInfo == null ? owner.activity.getResources().getDrawable(android.R.drawable.sym_def_app_icon) : cachedInfo.getIcon());

		// Disabled networks use INVISIBLE, not GONE, so the row keeps its spacing.
		final int dataVisibleWifi = DataManagerAdapter.isWifiEnabled() ? View.VISIBLE : View.INVISIBLE;
		final int dataVisibleMobile = DataManagerAdapter.isMobileEnabled() ? View.VISIBLE : View.INVISIBLE;
		final int dataVisibleRoaming = DataManagerAdapter.isRoamingEnabled() ? View.VISIBLE : View.INVISIBLE;

		// fill in data views

		wifiDataView.setVisibility(dataVisibleWifi);
		mobileDataView.setVisibility(dataVisibleMobile);
		roamingDataView.setVisibility(dataVisibleRoaming);

		long wifiBytes = appTraffic.getWifiBytes();
		// Zero bytes is shown as the literal "0 B" rather than formatter output.
		wifiDataView.setText(wifiBytes == 0 ? "0 B" :
			Formatter.formatShortFileSize(owner.activity, wifiBytes));

		long mobileBytes = appTraffic.getMobileBytes();
		mobileDataView.setText(mobileBytes == 0 ? "0 B" :
			Formatter.formatShortFileSize(owner.activity,mobileBytes));

		long roamingBytes = appTraffic.getRoamingBytes();
		roamingDataView.setText(roamingBytes == 0 ? "0 B" :
			Formatter.formatShortFileSize(owner.activity, roamingBytes));

		// compute traffic totals depending on selected enablement.
		long wifiTraffic =
			(DataManagerAdapter.isWifiEnabled()) ? appTraffic.getWifiBytes() : 0;

		long mobileTraffic =
			(DataManagerAdapter.isMobileEnabled()) ?
				appTraffic.getMobileBytes() : 0;

		long roamingTraffic =
			(DataManagerAdapter.isRoamingEnabled()) ?
				appTraffic.getRoamingBytes() : 0;

		// maxTraffic must be computed with the same inclusion flags as these totals, or the splits
		// go out of proportion.
		float wifiSplit = (float) wifiTraffic / owner.maxTraffic;
		float mobileSplit = (float) mobileTraffic / owner.maxTraffic;
		float roamingSplit = (float) roamingTraffic / owner.maxTraffic;

		LayerDrawable layerDrawable = (LayerDrawable) savingsBar.getDrawable();
		Drawable layerWIFI = layerDrawable.findDrawableByLayerId(R.id.progressWIFI);
		Drawable layerMoible = layerDrawable.findDrawableByLayerId(R.id.progressMoible);
		Drawable layerRoaming =	layerDrawable.findDrawableByLayerId(R.id.progressRoaming);
		// Levels are cumulative, so each layer reaches past the one before. Wifi 200, mobile 300
		// and roaming 100 against a max of 1000 give 2000, 5000 and 6000; the largest app reaches
		// 10000.
		setClipLevel((ClipDrawable) layerWIFI, wifiSplit);
		setClipLevel((ClipDrawable) layerMoible, wifiSplit + mobileSplit);
		setClipLevel((ClipDrawable) layerRoaming, wifiSplit + mobileSplit + roamingSplit);
	}
}
