package com.pelvitec.vpnui.adapters;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.util.VpnPreferences;

/**
 * This is a facilitator class to help extract repetitive code out of
 * DataManagerAdapter.
 */
final class CategoryRowHolder {
	/**
	 * Reads categories, maxTraffic, activity and, through the click listeners, the fragment from
	 * this adapter.
	 */
	final DataManagerAdapter owner;
	/**
	 * One holder serves all rows, so these fields hold only the most recently bound row.
	 */
	private int position;
	private ImageView savingsBar;
	private Context context;
	private CategoryTrafficInfo category;
	private ImageView lowerThresholdBadge;
	private ImageView roamingBadge;
	private ImageView dailyLimitBadge;
	private TextView noResultsText;
	private TextView wifiDataView;
	private TextView mobileDataView;
	private TextView roamingDataView;

	CategoryRowHolder(DataManagerAdapter adapter) {
		owner = adapter;
	}

	/**
	 * ClipDrawable levels run from 0 to 10000. A split of 0.4 gives level 4000.
	 */
	static private void setClipLevel(ClipDrawable aDrawable, float aPercentage) {
		aDrawable.setLevel((int) (10000 * aPercentage));
	}

	/**
	 * Populate UI components of the provided View with data derived from the
	 * provided adapter. This method attempts to cache all references to UI
	 * components.
	 * 
	 * @param aView
	 *            A view (most likely not fully constructed, but at least
	 *            inflated), that serves as the container of UI components that
	 *            should be bound to data in the adapter. If the provided view
	 *            does not contain all of the UI components before this method
	 *            is called, then a NullPointerException will occur.
	 * @param aPosition
	 *            The position within the adapter in which the drawing is
	 *            occurring.
	 */
	public void bind(final View aView, int aPosition) {
		// remember current position
		position = aPosition;

		// grab the context
		context = aView.getContext();

		// find the category
		category = owner.categories.get(position);

		// UI components
		TextView title;
		Button rightLayout;
		Button leftLayout;

		// lookup/cache ui components
		leftLayout = (Button) CategoryRowViewFinder.findCachedView(aView, R.id.left_region);
		rightLayout = (Button) CategoryRowViewFinder.findCachedView(aView, R.id.right_region);
		// New listeners on every bind, because a recycled row may now show another category.
		// Keeping the old ones would act on the wrong category.
		rightLayout.setOnClickListener(new RestrictionDialogListener(owner, category, context));
		leftLayout.setOnClickListener(new OpenPerAppClickListener(owner, category, context));
		title = (TextView) CategoryRowViewFinder.findCachedView(aView, R.id.title);
		wifiDataView = (TextView) CategoryRowViewFinder.findCachedView(aView, R.id.wifi_data);
		mobileDataView = (TextView) CategoryRowViewFinder.findCachedView(aView, R.id.mobile_data);
		roamingDataView = (TextView) CategoryRowViewFinder.findCachedView(aView, R.id.roaming_data);
		noResultsText = (TextView) CategoryRowViewFinder.findCachedView(aView, R.id.txtNoRes);
		lowerThresholdBadge = (ImageView) CategoryRowViewFinder.findCachedView(aView, R.id.lower_threshold_badge);
		dailyLimitBadge = (ImageView) CategoryRowViewFinder.findCachedView(aView, R.id.daily_limit_badge);
		roamingBadge = (ImageView) CategoryRowViewFinder.findCachedView(aView, R.id.roaming_badge);
		savingsBar = (ImageView) CategoryRowViewFinder.findCachedView(aView, R.id.savings_bar);

		// get title, this entity should be a category name
		String title_txt = category.getCategoryName();
		title.setText(title_txt);

		// Disabled networks use INVISIBLE, not GONE, so the row keeps its spacing.
		final int dataVisibleWifi = DataManagerAdapter.isWifiEnabled() ? View.VISIBLE : View.INVISIBLE;
		final int dataVisibleMobile = DataManagerAdapter.isMobileEnabled() ? View.VISIBLE : View.INVISIBLE;
		final int dataVisibleRoaming = DataManagerAdapter.isRoamingEnabled() ? View.VISIBLE : View.INVISIBLE;

		// fill in data views

		wifiDataView.setVisibility(dataVisibleWifi);
		mobileDataView.setVisibility(dataVisibleMobile);
		roamingDataView.setVisibility(dataVisibleRoaming);

		long wifiBytes = category.getAppTrafficMap().get("all").getBytes(NetworkType.WIFI);
		long mobileBytes = category.getAppTrafficMap().get("all").getBytes(NetworkType.MOBILE);
		long roamingBytes = category.getAppTrafficMap().get("all").getBytes(NetworkType.ROAMING);
		// Zero bytes is shown as the literal "0 B" rather than formatter output.
		wifiDataView.setText(wifiBytes == 0 ? "0 B" : Formatter.formatShortFileSize(owner.activity, wifiBytes));
		mobileDataView.setText(mobileBytes == 0 ? "0 B" : Formatter.formatShortFileSize(owner.activity, mobileBytes));
		roamingDataView.setText(roamingBytes == 0 ? "0 B" : Formatter.formatShortFileSize(owner.activity, roamingBytes));

		// compute traffic totals depending on selected enablement.
		long wifiTraffic = (DataManagerAdapter.isWifiEnabled()) ? category.getAppTrafficMap().get("all").getBytes(NetworkType.WIFI) : 0;

		long mobileTraffic = (DataManagerAdapter.isMobileEnabled()) ? category.getAppTrafficMap().get("all").getBytes(NetworkType.MOBILE) : 0;

		long roamingTraffic = (DataManagerAdapter.isRoamingEnabled()) ? category.getAppTrafficMap().get("all").getBytes(NetworkType.ROAMING) : 0;

		// Recomputed on every bind so the scale follows flag or list changes made without a
		// recompute. This costs one pass over all categories per row.
		owner.computeMaxTraffic();
		float wifiSplit = (float) wifiTraffic / owner.maxTraffic;
		float mobileSplit = (float) mobileTraffic / owner.maxTraffic;
		float roamingSplit = (float) roamingTraffic / owner.maxTraffic;

		LayerDrawable layerDrawable = (LayerDrawable) savingsBar.getDrawable();
		Drawable layerWIFI = layerDrawable.findDrawableByLayerId(R.id.progressWIFI);
		Drawable layerMoible = layerDrawable.findDrawableByLayerId(R.id.progressMoible);
		Drawable layerRoaming = layerDrawable.findDrawableByLayerId(R.id.progressRoaming);
		// Levels are cumulative. Wifi 100, mobile 300 and roaming 0 against a max of 800 give
		// 1250, 5000 and 5000, so the roaming layer adds nothing.
		setClipLevel((ClipDrawable) layerWIFI, wifiSplit);
		setClipLevel((ClipDrawable) layerMoible, wifiSplit + mobileSplit);
		setClipLevel((ClipDrawable) layerRoaming, wifiSplit + mobileSplit + roamingSplit);

		// check up on the restrictions
		boolean[] blocks = DataManagerAdapter.getRestrictions(category);
		final boolean hasUpperLimits = blocks[0];
		final boolean hasLowerLimits = blocks[1];
		final boolean hasDailyLimits = blocks[2];
		final boolean hasRoamingLimits = blocks[3];

		// make badges visible if a block exists
		final int badgeVisibilityDaily = hasDailyLimits ? View.VISIBLE : View.INVISIBLE;
		final int badgeVisibilityRoaming = hasRoamingLimits ? View.VISIBLE : View.INVISIBLE;

		// Here all four flags are false, so the daily and roaming visibilities above are INVISIBLE
		// and only the prompt text shows.
		if (!(hasUpperLimits || hasLowerLimits || hasDailyLimits
				|| hasRoamingLimits)) {
			// no restrictions set
			lowerThresholdBadge.setVisibility(View.INVISIBLE);
			dailyLimitBadge.setVisibility(badgeVisibilityDaily);
			roamingBadge.setVisibility(badgeVisibilityRoaming);
			noResultsText.setText(R.string.Set_Restrictions);
			noResultsText.setVisibility(View.VISIBLE);
		}
		else {
			// this is show one or the other
			if (hasUpperLimits) {
				lowerThresholdBadge.setImageResource(VpnPreferences.getUpperThreshold(HomeScreen.appContext));
				lowerThresholdBadge.setVisibility(View.VISIBLE);
			}
			else if (hasLowerLimits) {
				lowerThresholdBadge.setImageResource(VpnPreferences.getLowerThreshold(HomeScreen.appContext));
				lowerThresholdBadge.setVisibility(View.VISIBLE);
			}
			else {
				lowerThresholdBadge.setVisibility(View.INVISIBLE);
			}
			dailyLimitBadge.setVisibility(badgeVisibilityDaily);
			roamingBadge.setVisibility(badgeVisibilityRoaming);
			// GONE, not INVISIBLE, so the prompt takes no space when restrictions exist.
			noResultsText.setVisibility(View.GONE);
		}
	}
}
