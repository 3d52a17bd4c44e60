/*
 * Shows one data category's traffic for the last day or the plan period, with per-network totals,
 * a per-host list and badges for the category's restrictions. Category and range come from the
 * fragment arguments. loadRange either starts a TrafficLoader, forces an expired one to reload or
 * shows its cached items, and each finished load goes through showTraffic. Restrictions are a
 * four-bit mask read from the service. The restrictions dialog and its two listeners share one
 * flags array, and ApplyRestrictionsListener saves the mask and calls refreshBadges.
 * TimeToggleListener flips timeRange and calls loadRange.
 */
package com.pelvitec.vpnui.views;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.TrafficCounts;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.DataManagerPerAppActivity;
import com.pelvitec.vpnui.adapters.DataManagerPerAppAdapter;
import com.pelvitec.vpnui.loaders.TrafficLoader;
import com.pelvitec.vpnui.util.VpnPreferences;

import java.util.ArrayList;
import java.util.List;

public final class DataTypeFragment extends Fragment implements LoaderCallbacks<List<TrafficCounts>>, OnClickListener {
	private DataCategory category;
	/**
	 * Current range; package-private because TimeToggleListener reads and replaces it.
	 */
	BillingPeriod timeRange;
	private ListView listView = null;

	private ProgressBar progressBar = null;
	/**
	 * Only onPause and onResume touch this, and nothing in this class acts on its value.
	 */
	private boolean paused = false;
	private DataManagerPerAppAdapter adapter = null;

	/**
	 * Set by onCreateLoader for loader id 0; while it is null, loadRange must start the loader
	 * through initLoader.
	 */
	TrafficLoader lastDayLoader = null;
	
	/**
	 * Set by onCreateLoader for loader id 2, with the same null rule as lastDayLoader.
	 */
	TrafficLoader planLoader = null;
	private TextView wifiUsed = null;
	private TextView mobileUsed = null;
	private TextView roamingUsed = null;
	private Button wifiButton,mobileButton,roamingButton;
	private TextView usedText;
	private Button rightRegionButton = null;
	private ImageView lowerThresholdBadge, dailyLimitBadge, roamingBadge;
	private LinearLayout noRestrictionLayout = null;
	private TextView noRestrictionText,roamingLabel;

	ImageView timeButton;
	Drawable dayDrawable, planDrawable;

	/**
	 * Needs the badge views, noRestrictionText and noRestrictionLayout already bound by
	 * onCreateView.
	 */
	void refreshBadges() {
		// Index order matches the mask bits: 0 and 1 are the two plan-percentage options of the
		// dialog, 2 is the daily limit and 3 is roaming.
		boolean flags[] = getRestrictionFlags(category);
		boolean lowerThresh = flags[0];
		boolean upperThresh = flags[1];
		boolean dailyLimit = flags[2];
		boolean roamingLimit = flags[3];

		int dailyVisibility = dailyLimit ? View.VISIBLE : View.INVISIBLE;
		int roamingVisibility = roamingLimit ? View.VISIBLE : View.INVISIBLE;

		// With no flag set, every badge is hidden and the prompt to set restrictions is shown
		// instead; dailyVisibility and roamingVisibility are INVISIBLE here anyway.
		if (!lowerThresh && !upperThresh && !dailyLimit && !roamingLimit) {
			lowerThresholdBadge.setVisibility(View.INVISIBLE);
			dailyLimitBadge.setVisibility(dailyVisibility);
			roamingBadge.setVisibility(roamingVisibility);
			
			noRestrictionText.setText(R.string.Set_Restrictions);
			noRestrictionLayout.setVisibility(View.VISIBLE);
		} else {
			// One badge serves both percentage flags. Flag 0 wins and takes its image from
			// VpnPreferences.getUpperThreshold; flag 1 on its own takes getLowerThreshold.
			if (lowerThresh) {
            	lowerThresholdBadge.setImageResource(VpnPreferences.getUpperThreshold(DataManagerPerAppActivity.appContext));
            	lowerThresholdBadge.setVisibility(View.VISIBLE);
            } else if (upperThresh) {
            	lowerThresholdBadge.setImageResource(VpnPreferences.getLowerThreshold(DataManagerPerAppActivity.appContext));
            	lowerThresholdBadge.setVisibility(View.VISIBLE);
            } else {
            	lowerThresholdBadge.setVisibility(View.INVISIBLE);
			}
			dailyLimitBadge.setVisibility(dailyVisibility);
			roamingBadge.setVisibility(roamingVisibility);
			// GONE rather than INVISIBLE, so the prompt takes no layout space while any
			// restriction is set.
			noRestrictionLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Bundle args = getArguments();
		// Bundle.getInt returns 0 for a missing key, so absent arguments select the first enum
		// constant; an index past the enum's size throws on the lookups below.
		int dataTypeIndex = args.getInt("DATA_TYPE_KEY");
		int timeRangeIndex = args.getInt("TIME_RANGE_KEY");
		category = DataCategory.values()[dataTypeIndex];
		timeRange = BillingPeriod.values()[timeRangeIndex];
		final View layout = inflater.inflate(R.layout.fragment_data_manager_per_type, container, false);
		listView = (ListView) layout.findViewById(R.id.list_day);

		progressBar = (ProgressBar) layout.findViewById(R.id.progress);

		if (progressBar != null) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
		
		roamingLabel = (TextView)layout.findViewById(R.id.Roaming_I);
		rightRegionButton = (Button) layout.findViewById(R.id.right_region);
		// This fragment handles clicks for the restrictions button and for the three network
		// buttons; onClick dispatches on the view id.
		rightRegionButton.setOnClickListener(this);
		noRestrictionLayout = (LinearLayout) layout.findViewById(R.id.Norestriction);

		usedText = (TextView) layout.findViewById(R.id.Used_Text);
		usedText.setVisibility(View.INVISIBLE);
		lowerThresholdBadge = (ImageView) layout.findViewById(R.id.lower_threshold_badge);
		dailyLimitBadge = (ImageView) layout.findViewById(R.id.daily_limit_badge);
		roamingBadge = (ImageView) layout.findViewById(R.id.roaming_badge);
		
		noRestrictionText = (TextView) layout.findViewById(R.id.txtNoRes);
		timeButton = (ImageView) layout.findViewById(R.id.time_button);
		dayDrawable = getActivity().getResources().getDrawable(R.drawable.day_button);
		planDrawable = getActivity().getResources().getDrawable(R.drawable.plan_button);
		
		if (timeRange == BillingPeriod.LASTDAY) {
			timeButton.setImageDrawable(dayDrawable);
		} else {
			timeButton.setImageDrawable(planDrawable);
		}

		timeButton.setOnClickListener(new TimeToggleListener(this));

		// The adapter starts empty and must exist before the enabled checks below and before
		// loadRange, which clears it.
		adapter = new DataManagerPerAppAdapter(getActivity(), new ArrayList<TrafficCounts>());
		listView.setAdapter(adapter);
		
		wifiButton = (Button) layout.findViewById(R.id.wifi_button);
		mobileButton = (Button) layout.findViewById(R.id.mobile_button);
		roamingButton = (Button) layout.findViewById(R.id.roaming_button);
		
		wifiUsed = (TextView) layout.findViewById(R.id.Wifi_used);
		mobileUsed = (TextView) layout.findViewById(R.id.Mobile_used);
		roamingUsed = (TextView) layout.findViewById(R.id.Roaming_used);
		
		refreshBadges();
		
		// Button backgrounds follow the adapter's current network filters; onClick keeps them in
		// step after each toggle.
		if (adapter.isWifiEnabled()) {
			wifiButton.setBackgroundResource(R.drawable.data_control_button_wifi);
		} else {
			wifiButton.setBackgroundResource(R.drawable.data_control_button_wifi_disabled);
		}

		if (adapter.isMobileEnabled()) {
			mobileButton.setBackgroundResource(R.drawable.data_control_button_mobile);
		} else {
			mobileButton.setBackgroundResource(R.drawable.data_control_button_mobile_disabled);
		}

		if (adapter.isRoamingEnabled()) {
			roamingButton.setBackgroundResource(R.drawable.data_control_button_roaming);
		} else {
			roamingButton.setBackgroundResource(R.drawable.data_control_button_roaming_disabled);
		}
		
		// Starts or reuses the loader for the initial range; the data arrives later through
		// onLoadFinished unless cached items are shown at once.
		loadRange(timeRange);

		wifiButton.setOnClickListener(this);
		mobileButton.setOnClickListener(this);
		roamingButton.setOnClickListener(this);
		
		return layout;
	}

	private void showTraffic(List<TrafficCounts> items) {
		progressBar.setVisibility(ProgressBar.GONE);
		
		TrafficCounts all = null;
		
		List<TrafficCounts> filtered = new ArrayList<TrafficCounts>();
		
		for (TrafficCounts entry : items) 
		{
			// The row whose host is the literal "all" holds the totals and is kept out of the
			// list; if several rows match, the last one wins.
			if ("all".equals(entry.getHost())) { 
				all = entry;  
			} else {
				filtered.add(entry);
			}
		}

		// Without an "all" row every total stays 0 and is shown as "0 B".
		long wifi = 0, mobile = 0, roaming = 0;

		if (all != null) {
			wifi = all.getWifiBytes();
			mobile = all.getMobileBytes();
			roaming = all.getRoamingBytes();
		}

		// Non-zero byte counts use the platform's short size format.
		wifiUsed.setText(wifi == 0 ? "0 B" : Formatter.formatShortFileSize(DataManagerPerAppActivity.appContext, wifi));
		mobileUsed.setText(mobile == 0 ? "0 B" : Formatter.formatShortFileSize(DataManagerPerAppActivity.appContext, mobile));
		
		// The roaming total and its label appear only when roaming traffic is non-zero; otherwise
		// both are hidden and usedText shows "used".
		if (roaming != 0) {
			roamingUsed.setVisibility(View.VISIBLE);
			roamingLabel.setVisibility(View.VISIBLE);
			roamingUsed.setText(roaming == 0 ? "0 B" : Formatter.formatShortFileSize(DataManagerPerAppActivity.appContext, roaming));	
		} else {
			roamingUsed.setVisibility(View.INVISIBLE);
			roamingLabel.setVisibility(View.INVISIBLE);
			usedText.setVisibility(View.VISIBLE);
			usedText.setText("used");
		}

		adapter.setApps(filtered);
	}

	private static boolean[] getRestrictionFlags(DataCategory type) {
		// These defaults are returned when the service is not connected or a service call throws.
		boolean flags[] = {true, false, true, true};
		try {
			if (ServiceApiManager.getInstance().isConnected()) {
				int limits = ServiceApiManager.getInstance().getCategoryConditionMask(type);
				// bit i of the stored value holds option i
				for (int i = 0; i < 4; i++) {
					// For example, a mask of 5 (binary 0101) gives {true, false, true, false}, the
					// inverse of ApplyRestrictionsListener's encoding.
					flags[i] = (limits & (1 << i)) != 0;
				}
			}
		} catch (Exception e) { }
		return flags;
	}

	void loadRange(BillingPeriod range) {
		// Clears the list and shows the spinner before any of the three paths below runs.
		adapter.setApps(new ArrayList<TrafficCounts>());
		progressBar.setVisibility(ProgressBar.VISIBLE);
		// A null field means no loader exists yet for this range. initLoader takes the range's
		// ordinal as its id, and onCreateLoader builds loaders only for ids 0 and 2, returning
		// null for any other id.
		if ((BillingPeriod.LASTDAY == range && lastDayLoader == null)
		|| (BillingPeriod.PLAN == range && planLoader == null)) {
			getLoaderManager().initLoader(range.ordinal(), null, this);
		} else {
			TrafficLoader loader = null;
			if (range == BillingPeriod.LASTDAY) {
				loader = lastDayLoader;
			} else if (range == BillingPeriod.PLAN) {
				loader = planLoader;
			}
			// An expired loader is reloaded and its result reaches showTraffic through
			// onLoadFinished; a fresh one has its cached items shown at once.
			if (loader.isExpired()) {
				loader.forceLoad();
			} else {
				showTraffic(loader.getCachedItems());
			}
		}
	}

	@Override
	public final Loader<List<TrafficCounts>> onCreateLoader(int which, Bundle args) {
		TrafficLoader loader = null;
		// Each new loader is also stored in its field, so later loadRange calls can reuse it
		// instead of calling initLoader again.
		switch (which) {
			case 0:
				lastDayLoader = new TrafficLoader(getActivity(), category, BillingPeriod.LASTDAY);
				loader = lastDayLoader;
				break;
			case 2: 
				planLoader = new TrafficLoader(getActivity(), category, BillingPeriod.PLAN);
				loader = planLoader;
				break;
		}
		return loader;
	}

	@Override
	public final void onLoadFinished(Loader<List<TrafficCounts>> loader, List<TrafficCounts> items) {
		// Both loaders deliver here, and whichever finishes replaces what is shown.
		showTraffic(items);
	}

	@Override
	public final void onLoaderReset(Loader<List<TrafficCounts>> loader) {
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		   
		// Always starts loader 0, the last-day loader, even when the fragment opened on the plan
		// range; if loadRange already created it, the LoaderManager reuses the existing loader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public final void onResume() {
		super.onResume();

		if (paused) {
			paused = false;
		}
	}

	@Override
	public final void onClick(View v) {
		CategoryTrafficInfo info;
		boolean[] flags;
		AlertDialog.Builder builder;
		String items[];
		CategoryChoiceListener choiceListener;
		ApplyRestrictionsListener positiveButtonListener;
		CancelListener negativeButtonListener;
		AlertDialog alert;
		
		switch (v.getId()) {
			case R.id.right_region:
				// flags is loaded from the service, and that same array becomes the dialog's
				// checked items, the array CategoryChoiceListener edits and the array
				// ApplyRestrictionsListener encodes on OK.
				info = new CategoryTrafficInfo(category);
				flags = getRestrictionFlags(info.getCategory());

				items = new String[4];
				// Items 0 and 1 show the service's high and low percentages; if that call throws,
				// the stack trace is printed and items 2 and 3 are still set.
				try {
					items[0] = ServiceApiManager.getInstance().getHighThresholdPercent() + "% of plan";
					items[1] = ServiceApiManager.getInstance().getLowThresholdPercent() + "% of plan";
				} catch (Exception e) { e.printStackTrace(); }
				items[2] = "Daily limit";
				items[3] = "Roaming";

				builder = new AlertDialog.Builder(DataManagerPerAppActivity.appContext);
				builder.setTitle("Limit " + info.getCategoryName() + " on mobile at:");

				choiceListener = new CategoryChoiceListener(this, flags);

				builder.setMultiChoiceItems(items, flags, choiceListener);
				positiveButtonListener = new ApplyRestrictionsListener(this, flags, info);
				builder.setPositiveButton("OK", positiveButtonListener);
				negativeButtonListener = new CancelListener(this);
				builder.setNegativeButton("Cancel", negativeButtonListener);
				alert = builder.create();
				alert.show();
				break;
			case R.id.wifi_button:
				// Toggle first, then read the new state back to pick the background; refresh
				// applies the filter to the list. The mobile and roaming cases follow the same
				// steps.
				adapter.setWifiEnabled(!adapter.isWifiEnabled());
				
				if (!adapter.isWifiEnabled()) {
					v.setBackgroundResource(R.drawable.data_control_button_wifi_disabled);
				} else {
					v.setBackgroundResource(R.drawable.data_control_button_wifi);
				}

				adapter.refresh();
				break;
			case R.id.mobile_button:
				adapter.setMobileEnabled(!adapter.isMobileEnabled());
				
				if (!adapter.isMobileEnabled()) {
					v.setBackgroundResource(R.drawable.data_control_button_mobile_disabled);
				} else {
					v.setBackgroundResource(R.drawable.data_control_button_mobile);
				}
				
				adapter.refresh();
				break;
			case R.id.roaming_button:
				adapter.setRoamingEnabled(!adapter.isRoamingEnabled());
				
				if (!adapter.isRoamingEnabled()) {
					v.setBackgroundResource(R.drawable.data_control_button_roaming_disabled);
				} else {
					v.setBackgroundResource(R.drawable.data_control_button_roaming);
				}
				
				adapter.refresh();
				break;
		}
	}
}
