/*
 * Shows the list and count of blocked trackers for the last day or last week. Each period loads
 * through its own TrackerLoader, created via the LoaderManager and cached in dayLoader or
 * weekLoader. refreshLoader is the single entry point for loading: onActivityCreated, onResume
 * after a pause and PeriodToggleListener all call it, and results return through onLoadFinished
 * into applyLoadResult. updateWarning drives the top banner, choosing a WarningState from the help
 * flag, the VPN disable reason and the privacy preference. The action-button branch of onClick
 * reads that same state. An activity implementing TrackerStatsHost, if attached, is checked and
 * cancelled during refreshes.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.CookieSummary;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.activity.InstallCertificate;
import com.pelvitec.vpnui.activity.VPNBaseActivity;
import com.pelvitec.vpnui.activity.VPNStatusReceiver;
import com.pelvitec.vpnui.activity.VpnStateListener;
import com.pelvitec.vpnui.adapters.BlockStateListener;
import com.pelvitec.vpnui.adapters.TrackerListAdapter;
import com.pelvitec.vpnui.adapters.TrackerType;
import com.pelvitec.vpnui.loaders.TrackerLoader;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackerStatsFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, BlockStateListener, VpnStateListener, DisplayUpdater {
  private static final TaggedLogger logger = TaggedLogger.getInstance(TrackerStatsFragment.class);
  private static final ArrayList<AppOptInfo> optInfoList = new ArrayList<AppOptInfo>();
  /**
   * Set by updateWarning; onClick reads it to decide what the action button does.
   */
  private WarningState warningState;
  /**
   * Count from the last applied load result, shown in the total text and in the statistics dialog.
   */
  private int trackerCount;
  /**
   * Read from the fragment arguments in onCreateView; PeriodToggleListener changes it through
   * setPeriod.
   */
  BillingPeriod period;
  /**
   * Stays null until onCreateLoader builds it for id 0. refreshLoader uses null to decide whether
   * to call initLoader.
   */
  private TrackerLoader dayLoader;
  private TrackerLoader weekLoader;
  private TrackerListAdapter adapter;
  private VPNStatusReceiver statusReceiver;
  private ListView listDay;
  private TextView totalSavedText;
  ImageView timeButton;
  Drawable dayDrawable;
  Drawable weekDrawable;
  private RelativeLayout statisticsGroup;
  private View warningView;
  private Button actionButton;
  private TextView warningTitle;
  private TextView warningDescription;
  private ImageView closeIcon;
  private ImageView warningIcon;
  /**
   * Set in onPause so that onResume reloads only when returning, not on the first resume.
   */
  private boolean paused;
  /**
   * Set only if the attaching activity implements TrackerStatsHost. Otherwise it keeps its earlier
   * value, which is null at first.
   */
  private TrackerStatsHost host;
  /**
   * Task stored through showSummary. The next action-button click uses it once and then clears it.
   */
  private DataRestrictionCheckTask pendingAction;

  public TrackerStatsFragment() {
    trackerCount = 0;
    listDay = null;
    totalSavedText = null;
    statisticsGroup = null;
    warningView = null;
    warningTitle = null;
    warningDescription = null;
    host = null;
    period = null;
    dayLoader = null;
    weekLoader = null;
    adapter = null;
    paused = false;
    warningState = WarningState.NONE;
  }

  /**
   * Shared by onLoadFinished and by the cached-result path of refreshLoader. It always ends the
   * loading indicator.
   */
  private void applyLoadResult(Loader loader, List<CookieSummary> data) {
    setLoading(false);
    trackerCount = 0;
    // The count comes from the loader, not from data.size(). A null or empty list gives 0.
    if (data != null && data.size() > 0) {
      TrackerLoader trackerLoader = (TrackerLoader) loader;
      trackerCount = trackerLoader.getCount();
    }

    if (totalSavedText != null) {
      totalSavedText.setText(trackerCount + " trackers");
    }

    // A null result keeps the current list, which refreshLoader has already emptied.
    if (data != null) {
      adapter.setItems(data);
    }
  }

  /**
   * First empties the list and shows loading, then takes one of three routes. It creates a missing
   * loader, reuses a cached result, or forces a new load.
   */
  void refreshLoader(BillingPeriod period) {
    logger.debug("refreshLoader Called");

    //Clear the list until new data loads asynchronously
    adapter.setItems(new ArrayList<CookieSummary>());

    setLoading(true);

    int loaderId = -1;
    TrackerLoader loader = null;

    // initLoader uses the period's ordinal as the loader id. onCreateLoader builds loaders only
    // for ids 0 and 1. The result then arrives through onLoadFinished, which clears the loading
    // state.
    if (BillingPeriod.LASTDAY == period && dayLoader == null ||
        BillingPeriod.LASTWEEK == period && weekLoader == null) {
      loaderId = period.ordinal();
      getLoaderManager().initLoader(loaderId, null, this);
      return;
    }

    // Any period other than LASTDAY uses the week loader.
    if (period == BillingPeriod.LASTDAY) {
      loader = dayLoader;
    } else {
      loader = weekLoader;
    }

    // Cancels the other period's loader so only the selected one keeps working.
    if (period == BillingPeriod.LASTDAY) {
      if(weekLoader != null) weekLoader.cancel();
    } else if (period == BillingPeriod.LASTWEEK) {
      if(dayLoader != null) dayLoader.cancel();
    }

    boolean isHostLoading = host != null && host.isLoaded();

    // When the loader is not started and the host does not report isLoaded, the cached result is
    // applied at once without a new load. Otherwise a fresh load is forced and the host is
    // cancelled.
    if (!loader.isStarted() && !isHostLoading) {
      applyLoadResult(loader, loader.getCachedResult());
    } else {
      loader.forceLoad();
      if(isHostLoading && host != null){
        host.cancel();
      }
    }

  }

  /**
   * The activity must be a VPNBaseActivity. The switch visibility doubles as the loading
   * indicator.
   */
  private void setLoading(boolean active) {
    ((VPNBaseActivity) getActivity()).setSwitchVisible(active);
  }

  @Override
  public final void onVpnEnabled() {
    updateWarning();
  }

  @Override
  public final void onVpnDisabled(int reason) {
    updateWarning();
  }

  @Override
  public final void setIcon(Drawable icon) {
    warningIcon.setImageDrawable(icon);
  }

  public final void setPeriod(BillingPeriod billingPeriod) {
    period = billingPeriod;
    if (adapter != null) {
      adapter.setHost(this.period);
    }
  }

  @Override
  public final void showSummary(DataRestrictionCheckTask task) {
    pendingAction = task;
  }

  @Override
  public final void showEntry(String title, CharSequence text, String action, boolean visible) {
    // The banner is 120 dp tall here; the help text in updateWarning uses 240 dp.
    showWarning(title, text, action, visible, 120);
  }

  @Override
  public final void setFlag(boolean switchVisible) {
    if (switchVisible) {
      warningView.setVisibility(View.VISIBLE);
    } else {
      warningView.setVisibility(View.GONE);
    }
  }

  @Override
  public final void onChanged() {
    if (host != null) {
      host.reset();
    }
  }

  private void showWarning(String title, CharSequence description, String actionTitle,
                          boolean actionVisible, int px) {
    warningTitle.setText(title);
    warningDescription.setText(description);
    actionButton.setText(actionTitle);
    if (actionVisible) {
      actionButton.setVisibility(View.VISIBLE);
    } else {
      actionButton.setVisibility(View.GONE);
    }
    // sets wrapping height in DP
    ViewGroup.LayoutParams layoutParams = warningView.getLayoutParams();
    // The px argument is treated as dp: 120 on a screen with density 2.0 gives 240 pixels.
    layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px,
            getResources().getDisplayMetrics());
    warningView.setLayoutParams(layoutParams);
  }

  public final void updateWarning() {
    // The close icon is hidden first and shown again only for the certificate prompt. It is
    // therefore never left over from an earlier state.
    closeIcon.setVisibility(View.GONE);

    // Until help step 1 is complete, the explanatory text is shown instead of status warnings. The
    // action button then marks the step done.
    if (VpnPreferences.isHelpComplete(HomeScreen.appContext, 1)) {
      // The banner starts hidden. Only the VPN, privacy and certificate branches below show it
      // again.
      setFlag(false);
      // Only the reasons 0 and 4 are handled. Reason 4 maps to VPN_OFF, and any other value except
      // 0 maps to NONE.
      switch(VpnUtils.getDisableReason()){
        case 0:
          warningState = WarningState.NONE;

          // --- Check Privacy ---
          Context context = getActivity();
          String key = context.getString(R.string.oc_privacy_setting);
          // A missing preference reads as true, so privacy counts as on until it is saved as
          // false.
          boolean status = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
          logger.info("checkPrivacy, key:" + key + ", value:" + status);
          if (!status) {
            warningState = WarningState.PRIVACY_OFF;
          }
          break;
        case 4:
          warningState = WarningState.VPN_OFF;
          break;
        default:
          warningState = WarningState.NONE;
      }

      if (warningState == WarningState.VPN_OFF) {
        setFlag(true);
        showEntry("VPN Disconnected", "Open Channel uses a VPN to manage traffic on your device.", "Connect", true);
        Resources res = getActivity().getResources();
        setIcon(res.getDrawable(R.drawable.warningsign));
      } else if (warningState == WarningState.PRIVACY_OFF) {
        setFlag(true);
        showEntry("Privacy Off", "Enable safe browsing to protect your privacy.", "Enable", true);
        Resources res = getActivity().getResources();
        setIcon(res.getDrawable(R.drawable.warningsign));
      } else if (warningState == WarningState.NONE) {
        // With no other warning, the certificate prompt may still show, and it is the only banner
        // that can be dismissed.
        if (HomeScreen.shouldPromptCertificate()){
          setFlag(true);
          closeIcon.setVisibility(View.VISIBLE);
          showEntry("Security Certificate", "Open Channel needs to install a security certificate to better optimize battery life, protect privacy and control mobile data.",
            "Learn more", true);
          Resources res = getActivity().getResources();
          setIcon(res.getDrawable(R.drawable.small_certificate_color));
        }
      }

    } else {
      setFlag(true);
      showWarning("What's this?","We show here the Internet trackers that Open Channel has blocked to protect your privacy. \n\nYou can control which apps and sites are protected from Settings menu.","OK", true, 240);
      Resources res = getActivity().getResources();
      setIcon(res.getDrawable(R.drawable.icon08));

    }

  }

  @Override
  public void onActivityCreated(Bundle state) {
    super.onActivityCreated(state);
    // Runs the first load for the period that onCreateView read from the arguments.
    refreshLoader(period);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    logger.debug("onAttach");
    try {
      host = (TrackerStatsHost) activity;
    } catch (ClassCastException ex) {
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.statistics_group:
        String timeFrame = (period == BillingPeriod.LASTDAY) ? "Over the past 24 hours, " : "Over the past 7 days, ";
        new AlertDialog.Builder(getActivity())
                .setTitle("Tracker Blocking")
                .setMessage(timeFrame + "Open Channel has blocked " + trackerCount + " tracking attempts.")
                .setPositiveButton(android.R.string.ok, new EmptyStatsDialogListener(this))
                .show();
        break;
      case R.id.action_button:
        // A pending task takes priority over the warning state and is used only once.
        if (pendingAction != null) {
          pendingAction.openDataUsageSettings();
          pendingAction = null;
        } else {
          if (VpnPreferences.isHelpComplete(HomeScreen.appContext, 1)) {
            if (warningState == WarningState.NONE) {
              if (HomeScreen.shouldPromptCertificate()) {
                // Opens certificate installation only if the prompt is still wanted; otherwise a
                // click in the NONE state does nothing.
                Intent certIntent = new Intent();
                certIntent.setClass(HomeScreen.appContext, InstallCertificate.class);
                startActivity(certIntent);
              }
            } else if (warningState == WarningState.PRIVACY_OFF) {
              try {
                ServiceApiManager.getInstance().setSafeBrowsingEnabled(true);
                // The state and banner update only after the service call succeeds. If it throws,
                // the exception is printed and the preference stays unchanged.
                warningState = WarningState.NONE;
                Toast.makeText(getActivity(), "Privacy Enabled", Toast.LENGTH_LONG).show();
                setFlag(false);
                Context context = getActivity();
                String key = context.getString(R.string.oc_privacy_setting);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Saves true under the same key that updateWarning reads, so later checks treat
                // privacy as on.
                editor.putBoolean(key, true);
                editor.commit();
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              ((VPNBaseActivity) getActivity()).enableSavings();
              updateWarning();
            }
          } else {
            // Marks help step 1 done, so updateWarning now shows status warnings instead of the
            // help text.
            VpnPreferences.setHelpComplete(HomeScreen.appContext, 1);
            updateWarning();
          }
        }
        break;
      case R.id.homescreen_close_icon:
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ca_warn_dismiss_dialog_msg);
        // Confirming clears the certificate preference, and the listener then recomputes the
        // banner.
        builder.setPositiveButton("OK", new TrackerWarningDismissListener(this));
        builder.create().show();
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logger.debug("onCreate");
    // Keeps this instance, with its loaders and flags, across activity recreation. onCreateView
    // still re-reads period from the arguments each time the view is built.
    setRetainInstance(true);

  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    Loader loader = null;
    // The ids match the ordinals that refreshLoader passes; any other id returns null.
    switch (id) {
      case 0: // Last Day
        dayLoader = new TrackerLoader(getActivity(), BillingPeriod.LASTDAY);
        loader = dayLoader;
        break;
      case 1: // Last Week
        weekLoader = new TrackerLoader(getActivity(), BillingPeriod.LASTWEEK);
        loader = weekLoader;
        break;
    }
    return loader;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    logger.debug("onCreateView");
    statusReceiver = new VPNStatusReceiver(this);
    // Registered for each view and unregistered in onDestroyView, so the two calls stay paired.
    statusReceiver.register(getActivity());
    Bundle args = getArguments();
    // The arguments must be present and hold a BillingPeriod under this key, or the later period
    // checks fall to the week branch.
    period = (BillingPeriod) args.getSerializable(getString(R.string.arg));
    View view = inflater.inflate(R.layout.fragment_blocker_stats, container, false);
    listDay = (ListView) view.findViewById(R.id.list_day);
    totalSavedText = (TextView) view.findViewById(R.id.txt_last_day_total_saved);
    if (totalSavedText != null) totalSavedText.setText("");
    statisticsGroup = (RelativeLayout) view.findViewById(R.id.statistics_group);
    statisticsGroup.setOnClickListener(this);
    timeButton = (ImageView) view.findViewById(R.id.time_button);
    dayDrawable = getActivity().getResources().getDrawable(R.drawable.button_day);
    weekDrawable = getActivity().getResources().getDrawable(R.drawable.button_week);
    if (period == BillingPeriod.LASTDAY) {
      timeButton.setImageDrawable(dayDrawable);
    } else {
      timeButton.setImageDrawable(weekDrawable);
    }
    timeButton.setOnClickListener(new PeriodToggleListener(this));
    adapter = new TrackerListAdapter(getActivity(), new ArrayList<CookieSummary>(), TrackerType.Cookie);
    // The adapter receives the period and this fragment as its callback. setPeriod keeps the
    // adapter's period in step later on.
    adapter.setHost(period);
    adapter.setCallback(this);
    listDay.setAdapter(adapter);
    warningView = view.findViewById(R.id.homescreen_warning);
    warningTitle = (TextView) view.findViewById(R.id.homescreen_warning_title);
    warningDescription = (TextView) view.findViewById(R.id.homescreen_warning_description);
    warningView.setOnClickListener(this);
    actionButton = (Button) view.findViewById(R.id.action_button);
    actionButton.setOnClickListener(this);
    closeIcon = (ImageView) view.findViewById(R.id.homescreen_close_icon);
    closeIcon.setOnClickListener(this);
    warningIcon = (ImageView) view.findViewById(R.id.homescreen_warning_icon);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    logger.debug("onDestroy");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    logger.debug("onDestroyView");
    statusReceiver.unregister(getActivity());
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    applyLoadResult(loader, (List<CookieSummary>) data);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    adapter.setItems(new ArrayList<CookieSummary>());
  }

  @Override
  public void onPause() {
    super.onPause();
    logger.debug("onPause");
    paused = true;
  }

  @Override
  public void onResume() {
    super.onResume();
	AppEvents.logContentView("Tab","Tab_Privacy");
    logger.debug("onResume");
    // Reloads only after a real pause. It cancels the current period's loader so refreshLoader
    // forces a fresh load or uses the cache.
    if (paused) {
      paused = false;
      if (period == BillingPeriod.LASTDAY && dayLoader != null) {
        dayLoader.cancel();
      } else  if (period == BillingPeriod.LASTWEEK && weekLoader != null) {
        weekLoader.cancel();
      }
      refreshLoader(period);
    }
    updateWarning();
    // Starts a check task that receives this fragment as its callback. Its stored result is what
    // the action button uses first.
    new DataRestrictionCheckTask(getActivity(),this).execute(new Object[]{null});

  }

  @Override
  public void onStart() {
    super.onStart();
    logger.debug("onStart");

  }

  @Override
  public void onStop() {
    super.onStop();
    logger.debug("onStop");
  }



}
