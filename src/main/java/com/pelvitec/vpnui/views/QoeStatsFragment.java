/*
 * Shows the user's quality-of-experience (QoE) readings as colored hexagons on a Google map, with
 * rating bars for the newest reading and the average, and a warning card above them. A loader per
 * time range (last day or last week) supplies a list of hexagon summaries. onSummariesLoaded picks
 * the newest summary per network type, drawPolygons colors every hexagon, and updateLatestReading
 * fills the bars and outlines the newest hexagon. The Wi-Fi, mobile and roaming buttons edit
 * activeNetworks, which every rating and color calculation filters on, and then redraw from the
 * stored list without reloading. VPN state and help progress decide which warning card
 * refreshWarning shows.
 */
package com.pelvitec.vpnui.views;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;
import com.pelvitec.asimov.ocengine.common.NetworkTypeStats;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.activity.VPNBaseActivity;
import com.pelvitec.vpnui.activity.VPNStatusReceiver;
import com.pelvitec.vpnui.activity.VpnStateListener;
import com.pelvitec.vpnui.loaders.QoeStatsLoader;
import com.pelvitec.vpnui.util.Duration;
import com.pelvitec.vpnui.util.MapGeometry;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class QoeStatsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<List<HexagonQoeSummary>>, View.OnClickListener, VpnStateListener,
		DisplayUpdater {
	private static final TaggedLogger log = TaggedLogger
			.getInstance(QoeStatsFragment.class);
	/**
	 * Static, so one inflated view is shared by all instances; onCreateView detaches it from any
	 * old parent before inflating again.
	 */
	private static View layoutView = null;
	BillingPeriod timeRange = BillingPeriod.LASTDAY;

	private ColorRatingBar lastRatingBar;
	private ColorRatingBar averageRatingBar;

	private TextView lastTimeText = null;

	private TextView warningTitle = null;
	private TextView warningDescription = null;
	private Button actionButton = null;
	private ImageView warningIcon = null;

	private RelativeLayout warningLayout = null;

	RelativeLayout mapBorderLayout = null;

	private Button wifiButton;
	private Button mobileButton;
	private Button roamingButton;

	/**
	 * Set through showSummary; the next action-button tap opens data usage settings instead of its
	 * usual action, and clears it.
	 */
	private DataRestrictionCheckTask pendingTask;

	private boolean wasPaused = false;
	/**
	 * Set by onResume after a pause and cleared by the first camera move in updateLatestReading,
	 * so the camera recenters at most once per resume.
	 */
	private boolean pendingCameraMove = false;

	/**
	 * The last list drawn, kept so the network toggle buttons can redraw without reloading.
	 */
	List<HexagonQoeSummary> summaries;

	QoeStatsLoader dayLoader = null;
	QoeStatsLoader weekLoader = null;

	/**
	 * Network types whose readings count toward colors and ratings; all three start enabled.
	 */
	private Set<NetworkType> activeNetworks = new HashSet<NetworkType>();
	private int dataFlags = 0;

	private HexagonQoeSummary mobileSummary;
	private HexagonQoeSummary wifiSummary;
	private HexagonQoeSummary roamingSummary;

	/**
	 * Options of the highlighted hexagon, kept so onSummaryClicked can redraw it with a white
	 * outline when the highlight moves.
	 */
	private PolygonOptions currentPolygon;
	/**
	 * In the same units as the summaries' coordinates; isInsideHexagon uses half of it as a hit
	 * radius.
	 */
	double hexagonSize = 0.045;

	private MapLocationSource mapController;
	ImageView timeButton;
	Drawable dayDrawable;
	Drawable weekDrawable;
	boolean mapScrollEnabled = false;
	GoogleMap map;

	Handler handler = new Handler();
	Runnable delayedTask = new HideViewRunnable(this);
	private final int defaultValue = 16;

	private VPNStatusReceiver statusReceiver;

	{
		activeNetworks.add(NetworkType.WIFI);
		activeNetworks.add(NetworkType.MOBILE);
		activeNetworks.add(NetworkType.ROAMING);
	}

	/**
	 * Static bridges that take the fragment explicitly, giving helper classes access to the
	 * private computeQoe and refreshLoader.
	 */
	static float qoeOf(QoeStatsFragment fragment, HexagonQoeSummary summary) {
		return fragment.computeQoe(summary);
	}

	static void reload(QoeStatsFragment fragment, BillingPeriod range) {
		fragment.refreshLoader(range);
	}

	// true when the point lies within half a hexagon size of the hexagon's center
	static boolean isInsideHexagon(QoeStatsFragment fragment,
			HexagonQoeSummary summary, LatLng point) {
		// The test treats the hexagon as a circle, with longitude as x and latitude as y. With
		// size 0.045 the radius is 0.0225, so a point 0.01 east and 0.01 north of the center gives
		// 0.0002 < 0.000506 and counts as inside.
		double radius = fragment.hexagonSize / 2.0;
		boolean inside;
		if (Math.pow(summary.getLocationX() - point.longitude, 2.0)
				+ Math.pow(summary.getLocationY() - point.latitude, 2.0) < radius * radius) {
			inside = true;
		} else {
			Math.sqrt(3.0);
			inside = false;
		}
		return inside;
	}

	static void toggleMapScroll(QoeStatsFragment fragment) {
		if (fragment.mapScrollEnabled) {
			fragment.mapScrollEnabled = false;
		} else {
			fragment.mapScrollEnabled = true;
		}
		// The border is made visible on every toggle, whichever way scrolling went.
		fragment.mapBorderLayout.setVisibility(View.VISIBLE);
		// Removing the queued task before posting keeps only one pending, so quick repeated taps
		// end 200 ms after the last tap.
		fragment.handler.removeCallbacks(fragment.delayedTask);
		fragment.handler.postDelayed(fragment.delayedTask, 200L);
		fragment.map.getUiSettings().setScrollGesturesEnabled(fragment.mapScrollEnabled);
	}

	/**
	 * Maps a rating on a 0..5 scale from red through yellow to green. Example: 0 gives (255,0,0),
	 * 1.25 gives g=127, 2.5 gives (255,255,0), and 5 gives (0,255,0). Callers pass QoE minus one,
	 * so QoE 1..6 covers the whole range.
	 */
	private static int ratingColor(float rating, boolean translucent) {
		int r;
		int g = 255;

		if (rating >= 2.5) {
			// fade red
			r = (int) ((2.5 - (float) (rating - 2.5)) / 2.5 * 255.0);
		} else {
			// fade green
			r = 255;
			g = (int) (rating / 2.5 * 255.0);
		}
		return translucent ? Color.argb(185, r, g, 0) : Color.rgb(r, g, 0);
	}

	private PolygonOptions buildPolygon(HexagonQoeSummary summary,
			boolean setColor) {
		// LatLng takes latitude first, so the summary's Y is latitude and X is longitude.
		final LatLng latLng = new LatLng(summary.getLocationY(), summary.getLocationX());
		PolygonOptions polygon = new PolygonOptions().addAll(MapGeometry
				.hexagonAround(latLng));
		polygon.strokeWidth(2);

		// Without setColor only the outline is built, and callers set its stroke color themselves.
		if (setColor) {
			float qoe = computeQoe(summary);

			log.debug(" Average QoE for hexagon " + qoe);

			// ratings outside 1..6 are not drawn
			if (qoe < 1.0f || qoe > 6.0f) {
				return null;
			}
			polygon.strokeWidth(2);
			polygon.strokeColor(Color.WHITE);
			polygon.fillColor(ratingColor(qoe - 1, true));
		}

		return polygon;
	}

	/**
	 * Returns the summary whose entry for the given type has the newest timestamp, or null if none
	 * has one. Because the comparison is strict, the first of two equal timestamps wins, and a
	 * timestamp of 0 or less is never chosen.
	 */
	private static HexagonQoeSummary latestSummary(
			List<HexagonQoeSummary> summaries, NetworkType type) {
		HexagonQoeSummary latestSum = null;
		long managedTimeStamp = 0L;
		for (HexagonQoeSummary summ : summaries) {
			if (summ.getNetworkTypeMap().get(type) != null
					&& managedTimeStamp < summ.getNetworkTypeMap().get(type)
							.getTimestamp()) {
				latestSum = summ;
				managedTimeStamp = summ.getNetworkTypeMap().get(type)
						.getTimestamp();
			}
		}
		return latestSum;
	}

	@Override
	public Loader<List<HexagonQoeSummary>> onCreateLoader(final int id,
			Bundle args) {
		QoeStatsLoader loader = null;
		// The id is the period's ordinal as passed by refreshLoader, so cases 0 and 1 must match
		// LASTDAY and LASTWEEK. Any other id returns a null loader.
		switch (id) {
		case 0:
			dayLoader = new QoeStatsLoader(getActivity(), BillingPeriod.LASTDAY);
			dayLoader.resetLimit();
			loader = dayLoader;
			break;
		case 1:
			weekLoader = new QoeStatsLoader(getActivity(),
					BillingPeriod.LASTWEEK);
			weekLoader.resetLimit();
			loader = weekLoader;
			break;
		}
		return loader;
	}

	public final void setTimeRange(BillingPeriod timeRange) {
		this.timeRange = timeRange;
	}

	private void setRatings(float last, float average) {
		// Both values are shifted down by one onto ratingColor's 0..5 scale, and the bar gets the
		// same shifted value as its color.
		lastRatingBar.setRatingValue(last - 1);
		int lastColor = ratingColor(last - 1, false);
		lastRatingBar.setRatingColor(lastColor);
		averageRatingBar.setRatingValue(average - 1);
		int averageColor = ratingColor(average - 1, false);
		averageRatingBar.setRatingColor(averageColor);
	}

	@Override
	public final void showSummary(DataRestrictionCheckTask pendingTask) {
		// Only stores the task; the action button consumes it.
		this.pendingTask = pendingTask;
	}

	@Override
	public final void showEntry(String title, CharSequence description,
			String actionTitle, boolean showAction) {
		warningTitle.setText(title);
		warningDescription.setText(description);
		actionButton.setText(actionTitle);
		if (showAction) {
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void setIcon(Drawable icon) {
		warningIcon.setImageDrawable(icon);
	}

	private VpnStatusType vpnState = VpnStatusType.NONE;

	@Override
	public final void onVpnEnabled() {
		refreshWarning();
	}

	@Override
	public final void onVpnDisabled(final int reason) {
		refreshWarning();
	}

	@Override
	public final void setFlag(boolean flag) {
		// Shows or hides the whole warning card; refreshWarning hides it first, then shows it
		// again only for a card it fills.
		if (flag) {
			warningLayout.setVisibility(View.VISIBLE);
		} else {
			warningLayout.setVisibility(View.GONE);
		}
	}

	private void refreshWarning() {
		// Help step 3 decides the card. Until that step is complete, the intro card appears with
		// an OK button, and tapping it marks the step complete. After that the card stays hidden
		// unless disable reason 4 maps to VPN_OFF.
		if (VpnPreferences.isHelpComplete(HomeScreen.appContext, 3)) {
			setFlag(false);
			// Only reason 4 is treated as VPN off; 0 and every other reason give NONE.
			switch (VpnUtils.getDisableReason()) {
			case 0:
				vpnState = VpnStatusType.NONE;
				break;
			case 4:
				vpnState = VpnStatusType.VPN_OFF;
				break;
			default:
				vpnState = VpnStatusType.NONE;
				break;
			}
			if (vpnState == VpnStatusType.VPN_OFF) {
				setFlag(true);
				showEntry(
						"VPN Disconnected",
						"Open Channel uses a VPN to manage traffic on your device.",
						"Connect", true);
				setIcon(getActivity().getResources().getDrawable(
						R.drawable.warningsign));
			}
		} else {
			setFlag(true);
			showEntry(
					"What's this?",
					"Open Channel monitors the quality of your experience and reports it back to you on a map to highlight where your experience is good and where it is not. \n\nOnce we have collected data from more users, you will be able to compare your experience to others.\n\nHint: Tap the map to move around",
					"OK", true);
			setIcon(getActivity().getResources().getDrawable(R.drawable.icon07));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate");
		// The instance is retained, so fields such as map, the loaders and timeRange survive
		// re-creation of the activity while the views are inflated again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		log.debug("onCreateView Called");
		if (layoutView != null) {
			ViewGroup parent = (ViewGroup) layoutView.getParent();
			if (parent != null)
				parent.removeView(layoutView);
		}
		try {

			layoutView = inflater.inflate(R.layout.fragment_qoe_stats,
					container, false);

		} catch (InflateException inflateException) {
			// If inflation fails the error is logged, and the findViewById calls below run on
			// whatever layoutView already holds.
			log.errorWithThrowable("Failed to inflate fragment_qoe_stats",
					inflateException);
		}

		// Registered here and unregistered in onDestroyView, so the two calls pair up with each
		// view creation.
		statusReceiver = new VPNStatusReceiver(this);
		statusReceiver.register(getActivity());
		lastRatingBar = (ColorRatingBar) layoutView
				.findViewById(R.id.ratingBarLast);

		averageRatingBar = (ColorRatingBar) layoutView
				.findViewById(R.id.ratingBarAverage);

		lastTimeText = (TextView) layoutView.findViewById(R.id.Last_QoE_Time);

		mapBorderLayout = (RelativeLayout) layoutView
				.findViewById(R.id.map_blue_border);
		mapBorderLayout.setVisibility(View.INVISIBLE);

		warningLayout = (RelativeLayout) layoutView
				.findViewById(R.id.homescreen_warning);
		warningTitle = (TextView) layoutView
				.findViewById(R.id.homescreen_warning_title);
		warningDescription = (TextView) layoutView
				.findViewById(R.id.homescreen_warning_description);
		warningLayout.setOnClickListener(this);

		actionButton = (Button) layoutView.findViewById(R.id.action_button);
		actionButton.setOnClickListener(this);

		warningIcon = (ImageView) layoutView
				.findViewById(R.id.homescreen_warning_icon);
		timeButton = (ImageView) layoutView.findViewById(R.id.time_button);
		dayDrawable = getActivity().getResources().getDrawable(
				R.drawable.button_day);
		weekDrawable = getActivity().getResources().getDrawable(
				R.drawable.button_week);
		// The time button image reflects the retained timeRange, so a re-created view shows the
		// period that is actually loaded.
		if (timeRange == BillingPeriod.LASTDAY) {
			timeButton.setImageDrawable(dayDrawable);
		} else {
			timeButton.setImageDrawable(weekDrawable);
		}
		timeButton.setOnClickListener(new DayWeekToggleListener(this));
		wifiButton = (Button) layoutView.findViewById(R.id.wifi_button);
		mobileButton = (Button) layoutView.findViewById(R.id.mobile_button);
		roamingButton = (Button) layoutView.findViewById(R.id.roaming_button);

		wifiButton.setOnClickListener(this);
		mobileButton.setOnClickListener(this);
		roamingButton.setOnClickListener(this);

		// The map is fetched only once, because the instance is retained; it comes from the
		// activity's fragment manager, not this fragment's.
		if (map == null) {
			map = ((SupportMapFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.location_map)).getMap();
			if (map != null) {

				map.setMyLocationEnabled(true);

				// Scrolling starts off; toggleMapScroll flips it.
				map.getUiSettings().setScrollGesturesEnabled(false);

				map.getUiSettings().setCompassEnabled(false);

				map.getUiSettings().setRotateGesturesEnabled(false);

				map.getUiSettings().setZoomControlsEnabled(false);
				// start centered on the last known location
				try {
					// Any exception while reading the location is swallowed, and the camera simply
					// stays where it is.
					if (ServiceApiManager.getInstance().isConnected()) {
						Location lastLocation = ServiceApiManager
								.getInstance().getLocation();
						if (lastLocation != null) {
							map.moveCamera(CameraUpdateFactory
									.newLatLngZoom(
											new LatLng(lastLocation
													.getLatitude(),
													lastLocation
															.getLongitude()),
											10));
						}
					}
				} catch (Exception e) {
				}

				map.setOnMapClickListener(new MapClickListener(this));
				mapController = new MapLocationSource(getActivity(), map);

				log.debug("Maximum Zoom level " + map.getMaxZoomLevel()
						+ " Minimum Zoom level " + map.getMinZoomLevel());
			} else {
				log.warn("GoogleMap view not found in QoE");
			}
		}
		refreshWarning();
		return layoutView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// First load. Later loads come from onResume after a pause, from the day/week toggle, or
		// from the toggle buttons' redraws.
		refreshLoader(timeRange);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEvents.logContentView("Tab", "Tab_Experience");
		log.debug("OnResume Called");

		// Data is reloaded only after a pause, so the first resume doesn't repeat the load started
		// in onActivityCreated.
		if (wasPaused) {
			wasPaused = false;
			pendingCameraMove = true;
			refreshLoader(timeRange);
		}
		refreshWarning();
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
		//check if google play services is present
		try {
			// If the Google Play services package is missing, the map fragment is hidden instead
			// of showing an empty map.
			this.getActivity().getPackageManager()
					.getApplicationInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			SupportMapFragment mapFrag = (SupportMapFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(R.id.location_map);
			getActivity().getSupportFragmentManager().beginTransaction().hide(mapFrag).commit();
		}
		// A fresh restriction check runs on every resume, with this fragment as its display
		// target.
		DataRestrictionCheckTask dataCheck = new DataRestrictionCheckTask(getActivity(), this);
		dataCheck.execute(new Object[] {null});
	}

	@Override
	public void onPause() {
		super.onPause();
		log.debug("QOE onPause Called");
		// Marks the next onResume as needing a reload and a camera move.
		wasPaused = true;
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.debug("onDestroy");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		log.debug("onDestroyView Called");
		statusReceiver.unregister(getActivity());
	}

	@Override
	public void onLoaderReset(Loader<List<HexagonQoeSummary>> loader) {

	}

	@Override
	public void onLoadFinished(Loader<List<HexagonQoeSummary>> loader,
			final List<HexagonQoeSummary> theSummaries) {
		onSummariesLoaded(theSummaries);
	}

	
	/**
	 * A first request for a period goes through initLoader, which calls onCreateLoader and later
	 * delivers the data to onLoadFinished. After that, a stale loader is forced to reload
	 * asynchronously, and a fresh one hands back its cached result at once. Either way,
	 * setLoading(true) is undone in onSummariesLoaded.
	 */
	private void refreshLoader(final BillingPeriod theTimeRange) {
		log.debug("refreshLoader Called");
		log.debug("refreshStarted Called");

		setLoading(true);

		if ((BillingPeriod.LASTDAY == theTimeRange && dayLoader == null)
				|| (BillingPeriod.LASTWEEK == theTimeRange && weekLoader == null)) {
			getLoaderManager().initLoader(theTimeRange.ordinal(), null, this);
		} else {
			// Starts from dayLoader, so any period other than LASTDAY or LASTWEEK falls back to
			// the day loader.
			QoeStatsLoader loader = dayLoader;
			if (theTimeRange == BillingPeriod.LASTDAY) {
				loader = dayLoader;
			} else if (theTimeRange == BillingPeriod.LASTWEEK) {
				loader = weekLoader;
			}

			if (loader.isStale()) {
				log.debug("Get the new Data so call forceload " + theTimeRange);
				loader.forceLoad();
			} else {
				log.debug("No need to refresh. return old data " + theTimeRange);
				onSummariesLoaded(loader.getResult());
			}
		}
	}

	/**
	 * The newest summary per type is computed from the full list, before any filtering, and the
	 * toggles filter them later. The order matters here: drawPolygons clears the map, so
	 * updateLatestReading must run after it to add the highlight back.
	 */
	private void onSummariesLoaded(final List<HexagonQoeSummary> theSummaries) {
		log.debug("onLoadFinished Called, HexagonQoeSummary size:"
				+ theSummaries.size());
		setLoading(false);

		mobileSummary = latestSummary(theSummaries, NetworkType.MOBILE);
		wifiSummary = latestSummary(theSummaries, NetworkType.WIFI);
		roamingSummary = latestSummary(theSummaries, NetworkType.ROAMING);
		drawPolygons(theSummaries);
		updateLatestReading();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// A pending restriction task takes priority. Otherwise, once help step 3 is done the
		// button enables savings ("Connect"); before that it marks the step complete ("OK").
		case R.id.action_button:
			if (pendingTask != null) {
				pendingTask.openDataUsageSettings();
				pendingTask = null;
			} else {
				if (VpnPreferences.isHelpComplete(HomeScreen.appContext, 3)) {
					((VPNBaseActivity) getActivity()).enableSavings();
					refreshWarning();
				} else {
					VpnPreferences.setHelpComplete(HomeScreen.appContext, 3);
					refreshWarning();
				}
			}
			break;
		case R.id.wifi_button:

			// Each network button toggles its type in activeNetworks and swaps its background. The
			// same steps repeat for mobile and roaming below.
			if (activeNetworks.contains(NetworkType.WIFI)) {
				activeNetworks.remove(NetworkType.WIFI);
				view.setBackgroundResource(R.drawable.data_control_button_wifi_disabled);
			} else {
				activeNetworks.add(NetworkType.WIFI);
				view.setBackgroundResource(R.drawable.data_control_button_wifi);
			}
			// Redraws from the stored list so colors and ratings reflect the new filter without
			// reloading.
			drawPolygons(summaries);
			updateLatestReading();
			break;
		case R.id.mobile_button:

			if (activeNetworks.contains(NetworkType.MOBILE)) {
				activeNetworks.remove(NetworkType.MOBILE);
				view.setBackgroundResource(R.drawable.data_control_button_mobile_disabled);
			} else {
				activeNetworks.add(NetworkType.MOBILE);
				view.setBackgroundResource(R.drawable.data_control_button_mobile);
			}
			drawPolygons(summaries);
			updateLatestReading();
			break;
		case R.id.roaming_button:

			if (activeNetworks.contains(NetworkType.ROAMING)) {
				activeNetworks.remove(NetworkType.ROAMING);
				view.setBackgroundResource(R.drawable.data_control_button_roaming_disabled);
			} else {
				activeNetworks.add(NetworkType.ROAMING);
				view.setBackgroundResource(R.drawable.data_control_button_roaming);
			}
			drawPolygons(summaries);
			updateLatestReading();
			break;
		}
	}

	private void drawPolygons(List<HexagonQoeSummary> theSummaries) {
		// The list is stored even when the map is missing, so later toggles can still use it.
		this.summaries = theSummaries;
		if (map != null) {
			// clear removes the highlighted hexagon too; updateLatestReading adds it back.
			map.clear();
			if (summaries != null) {
				Iterator<HexagonQoeSummary> iter = theSummaries.iterator();
				while (iter.hasNext()) {
					final HexagonQoeSummary summary = iter.next();
					PolygonOptions polygon = buildPolygon(summary, true);
					if (polygon != null)
						map.addPolygon(polygon);
				}
			}
		}
	}

	/**
	 * The host activity must be a VPNBaseActivity; loading state is shown through its switch
	 * visibility.
	 */
	private void setLoading(final boolean flag) {
		((VPNBaseActivity) getActivity()).setSwitchVisible(flag);

	}

	// QoE is calculated based on the toggle buttons
	private float computeQoe(HexagonQoeSummary hex) {
		// Adds up the QoE sums and reading counts of the active networks that have data, then
		// divides. Example: mobile sum 20 over 5 readings plus Wi-Fi sum 9 over 3 gives 29/8 =
		// 3.625. With no readings the result is 0.
		float avg = 0;
		int nQos = 0;
		int nReads = 0;
		if (activeNetworks.contains(NetworkType.MOBILE)
				&& hex.getNetworkTypeMap().get(NetworkType.MOBILE) != null) {
			nQos += hex.getNetworkTypeMap().get(NetworkType.MOBILE)
					.getQoeSum();
			nReads += hex.getNetworkTypeMap().get(NetworkType.MOBILE)
					.getReadingCount();
		}
		if (activeNetworks.contains(NetworkType.WIFI)
				&& hex.getNetworkTypeMap().get(NetworkType.WIFI) != null) {
			nQos += hex.getNetworkTypeMap().get(NetworkType.WIFI)
					.getQoeSum();
			nReads += hex.getNetworkTypeMap().get(NetworkType.WIFI)
					.getReadingCount();
		}
		if (activeNetworks.contains(NetworkType.ROAMING)
				&& hex.getNetworkTypeMap().get(NetworkType.ROAMING) != null) {
			nQos += hex.getNetworkTypeMap().get(NetworkType.ROAMING)
					.getQoeSum();
			nReads += hex.getNetworkTypeMap().get(NetworkType.ROAMING)
					.getReadingCount();
		}
		if (nReads == 0) {
			avg = 0;
		} else {
			avg = (float) nQos / (float) nReads;
		}
		return avg;
	}

	/**
	 * Picks, among the active networks, the newest summary found in onSummariesLoaded, checking
	 * Wi-Fi, then mobile, then roaming. A strict comparison means an equal timestamp keeps the
	 * earlier network. The last bar shows that network's last QoE, and the average bar shows the
	 * hexagon's QoE over all active networks.
	 */
	private void updateLatestReading() {
		long timeStamp = 0;
		int qosNum = 0;
		HexagonQoeSummary latestSummary = null;

		if (activeNetworks.contains(NetworkType.WIFI)
				&& wifiSummary != null && // wifi summary !=null
				timeStamp < wifiSummary.getNetworkTypeMap().get(
						NetworkType.WIFI).getTimestamp()) // wifiSummary Timestamp > current
													// timestamp
		{
			timeStamp = wifiSummary.getNetworkTypeMap().get(NetworkType.WIFI)
					.getTimestamp();
			latestSummary = wifiSummary;
			qosNum = wifiSummary.getNetworkTypeMap().get(NetworkType.WIFI)
					.getLastQoe();
		}
		if (activeNetworks.contains(NetworkType.MOBILE)
				&& mobileSummary != null
				&& timeStamp < mobileSummary.getNetworkTypeMap().get(
						NetworkType.MOBILE).getTimestamp()) {
			timeStamp = mobileSummary.getNetworkTypeMap().get(
					NetworkType.MOBILE).getTimestamp();
			latestSummary = mobileSummary;
			qosNum = mobileSummary.getNetworkTypeMap()
					.get(NetworkType.MOBILE).getLastQoe();
		}
		if (activeNetworks.contains(NetworkType.ROAMING)
				&& roamingSummary != null
				&& timeStamp < roamingSummary.getNetworkTypeMap().get(
						NetworkType.ROAMING).getTimestamp()) {
			timeStamp = roamingSummary.getNetworkTypeMap().get(
					NetworkType.ROAMING).getTimestamp();
			latestSummary = roamingSummary;
			qosNum = roamingSummary.getNetworkTypeMap().get(
					NetworkType.ROAMING).getLastQoe();
		}

		if (latestSummary == null) {
			// With nothing to show, the bars get 0, which setRatings shifts to -1, and the camera
			// falls back to the device location if a move is pending.
			lastTimeText.setText("No reading");
			setRatings(0, 0);
			if (map != null) {
				try {
					if (ServiceApiManager.getInstance().isConnected()) {
						Location lastLocation = ServiceApiManager
								.getInstance().getLocation();

						if (lastLocation != null && pendingCameraMove) {
							pendingCameraMove = false;
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(
									new LatLng(lastLocation.getLatitude(),
											lastLocation.getLongitude()),
									10));
						}
					}
				} catch (Exception e) {
				}
			}
		} else {
			// Converts elapsed milliseconds to whole minutes. For example, 150000 ms ago gives 2,
			// so the text reads "<Duration of 2> ago". A timestamp in the future gives a value of
			// 0 or less, which shows "Right now".
			long time = Calendar.getInstance().getTimeInMillis() - timeStamp;
			time = (int) (time / (60 * 1000));
			if (time <= 0) {
				lastTimeText.setText("Right now");
			} else if (time == 1) {
				lastTimeText.setText("1 min ago");
			} else {
				Duration dur = new Duration((int) time);
				lastTimeText.setText(dur + " ago");
			}

			setRatings(qosNum, computeQoe(latestSummary));

			if (map != null) {
				if (pendingCameraMove) {
					pendingCameraMove = false;
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							latestSummary.getLocationY(), latestSummary.getLocationX()), 10));
				}
				// An outline only, with a half-transparent blue stroke, drawn over the colored
				// hexagon to mark the newest reading.
				currentPolygon = buildPolygon(latestSummary, false);
				currentPolygon.strokeColor(Color.argb(128, 0, 0, 255));
				map.addPolygon(currentPolygon);

			}
		}
	}

	/**
	 * Shows one clicked hexagon's newest reading among the active networks, using the same Wi-Fi,
	 * mobile, roaming order as updateLatestReading. If no active network has an entry, timeStamp
	 * and qosNum stay 0.
	 */
	protected final void onSummaryClicked(final HexagonQoeSummary summary) {
		long timeStamp = 0;
		log.info("HexagonQoeSummary Clicked:" + summary);

		int qosNum = 0;
		if (activeNetworks.contains(NetworkType.WIFI)
				&& summary.getNetworkTypeMap().get(NetworkType.WIFI) != null && // wifi summary
																// !=null
				timeStamp < summary.getNetworkTypeMap().get(NetworkType.WIFI)
						.getTimestamp()) // wifiSummary Timestamp > current timestamp
		{
			timeStamp = summary.getNetworkTypeMap().get(NetworkType.WIFI)
					.getTimestamp();
			qosNum = summary.getNetworkTypeMap().get(NetworkType.WIFI)
					.getLastQoe();
		}
		if (activeNetworks.contains(NetworkType.MOBILE)
				&& summary.getNetworkTypeMap().get(NetworkType.MOBILE) != null
				&& timeStamp < summary.getNetworkTypeMap().get(NetworkType.MOBILE)
						.getTimestamp()) {
			timeStamp = summary.getNetworkTypeMap().get(NetworkType.MOBILE)
					.getTimestamp();
			qosNum = summary.getNetworkTypeMap().get(NetworkType.MOBILE)
					.getLastQoe();
		}
		if (activeNetworks.contains(NetworkType.ROAMING)
				&& summary.getNetworkTypeMap().get(NetworkType.ROAMING) != null
				&& timeStamp < summary.getNetworkTypeMap().get(NetworkType.ROAMING)
						.getTimestamp()) {
			timeStamp = summary.getNetworkTypeMap().get(NetworkType.ROAMING)
					.getTimestamp();
			qosNum = summary.getNetworkTypeMap().get(NetworkType.ROAMING)
					.getLastQoe();
		}

		long time = Calendar.getInstance().getTimeInMillis() - timeStamp;
		time = (int) (time / (60 * 1000));
		if (time <= 0) {
			lastTimeText.setText("Right now");
		} else if (time == 1) {
			lastTimeText.setText("1 min ago");
		} else {
			Duration dur = new Duration((int) time);
			lastTimeText.setText(dur + " ago");
		}

		setRatings(qosNum, computeQoe(summary));

		if (map != null) {
			// The previous highlight's options are added again with a white stroke, so it is drawn
			// with the normal outline before the new blue one goes on.
			if (currentPolygon != null) {
				currentPolygon.strokeColor(Color.WHITE);
				map.addPolygon(currentPolygon);
			}
			currentPolygon = buildPolygon(summary, false);
			currentPolygon.strokeColor(Color.argb(128, 0, 0, 255));
			map.addPolygon(currentPolygon);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// mapController exists only once onCreateView has found a map, so a visibility change
		// before that is ignored.
		if (mapController != null) {
			if (isVisibleToUser) {
				mapController.setMapVisible(true);
			} else {
				mapController.setMapVisible(false);
			}
		}
	}
}
