/*
 * Shows how many minutes of battery time each app used and how many were saved, over the last day
 * or the last week, beneath a warning header. loadPeriod picks or creates an AppTimeSavedLoader
 * for the period, and applyLoadedData fills the adapter and the two totals. updateWarning chooses
 * the header from the help-complete preference, the VPN disable reason, the active network and the
 * certificate prompt, and it records the choice in status for the action button. VPN and
 * connectivity receivers call back into the header from onCreateView until onDestroyView
 * unregisters them.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.activity.InstallCertificate;
import com.pelvitec.vpnui.activity.VPNBaseActivity;
import com.pelvitec.vpnui.activity.VPNStatusReceiver;
import com.pelvitec.vpnui.activity.VpnStateListener;
import com.pelvitec.vpnui.adapters.TimeSavedAdapter;
import com.pelvitec.vpnui.loaders.AppTimeSavedLoader;
import com.pelvitec.vpnui.util.ConnectivityChangeReceiver;
import com.pelvitec.vpnui.util.Duration;
import com.pelvitec.vpnui.util.Refreshable;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.ArrayList;
import java.util.List;

public class SavingsFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, VpnStateListener, Refreshable, DisplayUpdater
{
    private static final TaggedLogger log = TaggedLogger.getInstance(SavingsFragment.class);
    /**
     * VPN status receiver, to receive VPN status change events (start, stop).
     */
    private VPNStatusReceiver statusReceiver;
    /**
     * Registered with this fragment in onCreateView and unregistered in onDestroyView, in the same
     * way as statusReceiver.
     */
    private ConnectivityChangeReceiver connectivityReceiver;
    /**
     * Callback run once by the warning action button.
     */
    private DataRestrictionCheckTask actionCallback;
    /**
     * Minutes taken from the all-apps detail of the last non-empty load. totalSaved also feeds the
     * battery savings dialog.
     */
    private int totalSaved = 0;
    private int totalUsed = 0;
    private TimeSavedAdapter adapter = null;
    private ListView listView = null;
    private TextView totalSavedView = null;
    private TextView totalUsedView = null;
    /**
     * Period on screen. onCreateView reads it from the fragment arguments, and
     * SavingsToggleListener switches it through setPeriod.
     */
    BillingPeriod period = null;
    private RelativeLayout statisticsGroup = null;
    private View warningView = null;
    private TextView warningTitleView = null;
    private TextView warningDescriptionView = null;
    private Button actionButton = null;
    private ImageView warningIcon = null;
    private ImageView closeIcon = null;
    /**
     * Set by onPause so that onResume reloads only after a real pause; the first resume relies on
     * the load in onActivityCreated.
     */
    private boolean paused = false;
    /**
     * Created by onCreateLoader for ids 0 and 1. Each stays null until its period is first
     * requested, and loadPeriod uses that to choose between initLoader and reuse.
     */
    AppTimeSavedLoader dayLoader = null;
    AppTimeSavedLoader weekLoader = null;
    private RelativeLayout usedGroup = null;
    private RelativeLayout extendedGroup = null;
    private ImageView infoButton = null;
    private RelativeLayout first24hrsGroup = null;
    private TextView firstInstallText = null;

    /**
     * Last state picked by updateWarning. It is kept between calls, and the action button reads it
     * to decide what a tap does.
     */
    private SavingsStatus status = SavingsStatus.NONE;

    @Override
    public final void onVpnEnabled()
    {
        // Both VPN callbacks only rebuild the header. updateWarning reads the disable reason again
        // rather than using the callback's argument.
        updateWarning();
    }

    @Override
    public final void onVpnDisabled(int reason)
    {
        updateWarning();
    }

    @Override
    public final void setIcon(Drawable icon)
    {
        warningIcon.setImageDrawable(icon);
    }

    /**
     * Only records the period. The caller must then call loadPeriod to show it, as
     * SavingsToggleListener does.
     */
    public final void setPeriod(BillingPeriod r)
    {
        this.period = r;
    }

    @Override
    public final void showSummary(DataRestrictionCheckTask callback)
    {
        // Stores a callback that the next action button tap runs in place of the header's own
        // action. The tap clears it, so it runs once.
        this.actionCallback = callback;
    }

    /*******************************************************************************************************************
     *
     * For displaying the warning header.
     *
     *******************************************************************************************************************/

    @Override
    public final void showEntry(String title, CharSequence description, String buttonText, boolean buttonVisible)
    {
        // The standard header height is 120 dp; the first-use intro uses 240 dp for its longer
        // text.
        showWarningSized(title, description, buttonText, buttonVisible, 120);
    }

    private void showWarningSized(String title, CharSequence description, String buttonText, boolean buttonVisible,
                                  int height)
    {
        warningTitleView.setText(title);
        warningDescriptionView.setText(description);
        actionButton.setText(buttonText);
        if (buttonVisible)
            actionButton.setVisibility(View.VISIBLE);
        else
            actionButton.setVisibility(View.GONE);
        // height is in dp, and applyDimension converts it to pixels for this screen. For example,
        // 120 dp at a density of 2.0 gives 240 px.
        ViewGroup.LayoutParams params = warningView.getLayoutParams();
        params.height = (int) TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        warningView.setLayoutParams(params);
    }

    @Override
    public final void setFlag(boolean visible)
    {
        if (visible)
            warningView.setVisibility(View.VISIBLE);
        else
            warningView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds only the header; the list and the totals stay as they are.
     */
    @Override
    public final void refresh()
    {
        updateWarning();
    }

    public final void updateWarning()
    {
        // Hidden on every pass, so the close icon shows only with the certificate entry, which
        // turns it back on.
        closeIcon.setVisibility(View.GONE);

        if (VpnPreferences.isHelpComplete(HomeScreen.appContext, 0))
        {
            // The header starts hidden. Only a matching entry below shows it again; when nothing
            // matches it stays hidden.
            setFlag(false);

            // Reason 0 starts from NONE and becomes WIFI on a Wi-Fi network. Reason 4 means
            // VPN_OFF. Any other reason leaves status as the previous call set it.
            switch (VpnUtils.getDisableReason())
            {
                case 0:
                    status = SavingsStatus.NONE;
                    ConnectivityManager cm =
                            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // With no active network, status stays NONE and only a log line is written.
                    if (activeNetwork == null)
                    {
                        Log.wtf("Open Channel", "There isn't any connectivity! LOL!");
                    }
                    else if (VpnUtils.getDisableReason() == 0
                             && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    {
                        status = SavingsStatus.WIFI;
                    }
                    break;

                case 4:
                    status = SavingsStatus.VPN_OFF;
                    break;
            }

            // The order sets the priority: VPN off comes before the certificate prompt, which
            // comes before the Wi-Fi notice. Example: VPN off while on Wi-Fi gives reason 4, so
            // status is VPN_OFF and the Connect entry is shown.
            if (status == SavingsStatus.VPN_OFF)
            {
                setFlag(true);
                String title = "VPN Disconnected";
                CharSequence text = "Open Channel uses a VPN to manage traffic on your device.";
                String connect = "Connect";
                boolean showButton = true;
                showEntry(title, text, connect, showButton);
                setIcon(getActivity().getResources().getDrawable(R.drawable.warningsign));
            }
            else if (HomeScreen.shouldPromptCertificate())
            {
                setFlag(true);
                closeIcon.setVisibility(View.VISIBLE);
                String title = "Security Certificate";
                String text = "Open Channel needs to install a security certificate to better optimize battery life," +
                              " protect privacy and control mobile data.";
                String button = "Learn more";
                showEntry(title, text, button, true);
                setIcon(getActivity().getResources().getDrawable(R.drawable.small_certificate_color));
            }
            else if (status == SavingsStatus.WIFI)
            {
                setFlag(true);
                String warning = "On Wi-Fi Network";
                String description = "Battery savings are disabled while you are connected to a Wi-Fi network.";
                String button = "";
                showEntry(warning, description, button, false);
                setIcon(getActivity().getResources().getDrawable(R.drawable.wifi_icon));
            }
        }
        else
        {
            // not complete, this is app first use, show intro
            setFlag(true);
            String warning = "What's this?";
            String description = "These are the apps that use the network and drain your battery " +
                                 "in the background. \n\nAs you use your phone, we show here how much they affect your battery life, " +
                                 "and how much Open Channel extends it for you. \n\nYou can control which apps and sites are optimized " +
                                 "from Settings menu";

            String button = "OK";
            // The OK button on this intro marks help as complete in onClick, after which
            // updateWarning takes the branch above.
            showWarningSized(warning, description, button, true, 240);
            setIcon(getActivity().getResources().getDrawable(R.drawable.icon11s));
        }
    }

    @Override
    public void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);
        log.debug("onActivityCreated");
        // Loads the period that onCreateView took from the arguments; onCreateView runs before
        // this callback.
        loadPeriod(period);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        log.debug("onAttach called");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.statistics_group:
                // totalSaved is in minutes and is wrapped in Duration for the message. The opening
                // words follow the current period.
                String base = (period == BillingPeriod.LASTDAY) ? "Over the past 24 hours, " : "Over the past 7 days, ";
                Duration d = new Duration(totalSaved);
                String msg = base + "Open Channel has extended your standby battery time by " + d + ".";
                new AlertDialog.Builder(getActivity()).setTitle("Battery Savings")
                    .setMessage(msg).setPositiveButton(android.R.string.ok, new NoOpDialogListener(this)).show();
                break;

            /*******************************************************************************************************************
             *
             * Use the homescreen action to resolve the warning that was shown or spark the activity to start the VPN.
             *
             *******************************************************************************************************************/

            case R.id.action_button:
                // A pending callback from showSummary takes priority over the header's own action.
                // It is cleared so that a second tap falls through to the checks below.
                if (actionCallback != null)
                {
                    actionCallback.openDataUsageSettings();
                    actionCallback = null;
                }
                else if (VpnPreferences.isHelpComplete(HomeScreen.appContext,0))
                {
                    // Acts on the status recorded by the last updateWarning. Enabling savings is
                    // followed by updateWarning, so the header reflects the new VPN state.
                    if (status == SavingsStatus.VPN_OFF)
                    {
                        ((VPNBaseActivity)getActivity()).enableSavings();
                        updateWarning();
                    }
                    else if (HomeScreen.shouldPromptCertificate())
                    {
                        Intent intent = new Intent();
                        intent.setClass(HomeScreen.appContext, InstallCertificate.class);
                        startActivity(intent);
                    }
                }
                else
                {
                    // message dismissed
                    VpnPreferences.setHelpComplete(HomeScreen.appContext, 0);
                    // Help is now recorded as complete, so the refreshed header moves on to the
                    // VPN, certificate and Wi-Fi checks.
                    updateWarning();
                }
                break;

            case R.id.homescreen_close_icon:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.ca_warn_dismiss_dialog_msg);
                // Only an OK button is set. Through WarningDismissListener it turns off the
                // certificate wish and refreshes the header.
                builder.setPositiveButton("OK", new WarningDismissListener(this));
                builder.create().show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        log.debug("onCreate called");
        // Keeps this instance when the activity is re-created, so fields such as the loaders and
        // status survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public Loader<List<AppTimeSavedDetail>> onCreateLoader(int id, Bundle bundle)
    {
        // Ids are period ordinals as passed by loadPeriod: id 0 builds the day loader, id 1 the
        // week loader, and any other id returns null.
        AppTimeSavedLoader loader = null;
        switch (id)
        {
            case 0:
                dayLoader = new AppTimeSavedLoader(getActivity(), BillingPeriod.LASTDAY);
                loader = dayLoader;
                break;

            case 1:
                weekLoader = new AppTimeSavedLoader(getActivity(), BillingPeriod.LASTWEEK);
                loader = weekLoader;
                break;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        log.debug("onCreateView called");
        // Registered on every view creation and paired with unregister in onDestroyView, so each
        // receiver is tied to the view's lifetime.
        statusReceiver = new VPNStatusReceiver(this);
        statusReceiver.register(getActivity());

        connectivityReceiver = new ConnectivityChangeReceiver(this);
        connectivityReceiver.register(getActivity());

        Bundle args = getArguments();
        // The caller must supply arguments with a BillingPeriod under this key; getArguments()
        // returning null would throw here.
        period = (BillingPeriod)args.getSerializable(getString(R.string.arg));

        View fragment = inflater.inflate(R.layout.fragment_stats, container, false);

        listView = (ListView) fragment.findViewById(R.id.list_day);

        totalSavedView = (TextView) fragment.findViewById(R.id.txt_last_day_total_saved);
        if (totalSavedView != null)
            totalSavedView.setText("");

        totalUsedView = (TextView) fragment.findViewById(R.id.txt_last_day_total_used);
        if (totalUsedView != null)
            totalUsedView.setText("");

        warningView = fragment.findViewById(R.id.homescreen_warning);
        warningTitleView = (TextView) fragment.findViewById(R.id.homescreen_warning_title);
        warningDescriptionView = (TextView) fragment.findViewById(R.id.homescreen_warning_description);

        warningView.setOnClickListener(this);

        actionButton = (Button) fragment.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        closeIcon = (ImageView) fragment.findViewById(R.id.homescreen_close_icon);
        closeIcon.setOnClickListener(this);

        warningIcon = (ImageView) fragment.findViewById(R.id.homescreen_warning_icon);
        statisticsGroup = (RelativeLayout) fragment.findViewById(R.id.statistics_group);
        statisticsGroup.setOnClickListener(this);

        usedGroup = (RelativeLayout) fragment.findViewById(R.id.used_group);
        extendedGroup = (RelativeLayout) fragment.findViewById(R.id.extended_group);
        infoButton = (ImageView) fragment.findViewById(R.id.infoButton);
        first24hrsGroup = (RelativeLayout) fragment.findViewById(R.id.first24hrs);
        firstInstallText = (TextView) fragment.findViewById(R.id.txt_firstinstall_2);

        timeButton = (ImageView) fragment.findViewById(R.id.time_button);
        dayIcon = getActivity().getResources().getDrawable(R.drawable.button_day);
        weekIcon = getActivity().getResources().getDrawable(R.drawable.button_week);
        if (period == BillingPeriod.LASTDAY)
            timeButton.setImageDrawable(dayIcon);
        else
            timeButton.setImageDrawable(weekIcon);
        timeButton.setOnClickListener(new SavingsToggleListener(this));
        // The expander is posted to the parent so that it runs after layout, when the button's hit
        // rectangle has its real size.
        final View parent = (View) timeButton.getParent();
        parent.post(new TouchAreaExpander(timeButton, parent));

        adapter = new TimeSavedAdapter(getActivity(), new ArrayList<AppTimeSavedDetail>());
        listView.setAdapter(adapter);
        // Row taps go to an AppStatsClickListener built with this fragment.
        listView.setOnItemClickListener(new AppStatsClickListener(this));

        // Sets the header before the first load, so it is correct as soon as the view shows.
        updateWarning();

        return fragment;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        log.debug("onDestroy called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log.debug("onDestroyView");
        statusReceiver.unregister(getActivity());
        connectivityReceiver.unregister(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object o)
    {
        applyLoadedData(loader, (List<AppTimeSavedDetail>)o);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Empties the list when the loader's data is reset; the totals are left as they are.
        adapter.setItems(new ArrayList<AppTimeSavedDetail>());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        log.debug("onPause");
        paused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppEvents.logContentView("Tab", "Tab_Savings");
        log.debug("onResume");
        if (paused)
        {
            paused = false;
            loadPeriod(period);
        }
        // Rebuilds the header on every resume, because the VPN, network or certificate state may
        // have changed while the fragment was paused.
        updateWarning();
        // Each resume starts a new DataRestrictionCheckTask, with this fragment passed in.
        new DataRestrictionCheckTask(getActivity(), this).execute(new Object[]{null});
    }


    @Override
    public void onStart()
    {
        super.onStart();
        log.debug("onStart called");
        // A positive value replaces the totals with the waiting panel and puts that number in its
        // text; zero or less shows the totals. Example: 1 gives "... in 1 hour", and 5 gives "...
        // in 5 hours".
        int hrsSinceInstall = VpnPreferences.getHoursSinceSwInstall(HomeScreen.appContext);
        if (hrsSinceInstall > 0)
        {
            usedGroup.setVisibility(View.INVISIBLE);
            extendedGroup.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            first24hrsGroup.setVisibility(View.VISIBLE);
            statisticsGroup.setClickable(false);
            if (hrsSinceInstall == 1)
                firstInstallText.setText("Finding opportunities to extend your battery. Summary available in " + hrsSinceInstall + " hour");
            else
                firstInstallText.setText("Finding opportunities to extend your battery. Summary available in " + hrsSinceInstall + " hours");
        }
        else
        {
            usedGroup.setVisibility(View.VISIBLE);
            extendedGroup.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            first24hrsGroup.setVisibility(View.INVISIBLE);
            // setOnClickListener also makes the group clickable again, undoing setClickable(false)
            // from an earlier start.
            statisticsGroup.setOnClickListener(this);
        }
    }

    /**
     * loader must be an AppTimeSavedLoader, because the totals come from its all-apps detail. With
     * an empty list, the totals and their views keep the values of the previous load, but the
     * adapter is still replaced.
     */
    private void applyLoadedData(Loader<List<AppTimeSavedDetail>> loader, List<AppTimeSavedDetail> ads)
    {
        // Turns off the activity's loading indicator that loadPeriod turned on.
        setLoadingVisible(false);
        if (ads.size() > 0)
        {
            AppTimeSavedDetail total = ((AppTimeSavedLoader)loader).getAllAppsDetail();
            totalSaved = total.savedMinutes;
            totalUsed = total.usedMinutes;
            Duration used = new Duration(totalUsed);
            Duration saved = new Duration(totalSaved);
            totalUsedView.setText(used.toString());
            totalSavedView.setText(saved.toString());
        }
        adapter.setItems(ads);
    }

    /**
     * Clears the rows and shows loading. It then creates the loader on first use, forces a reload
     * when isStale() is true, or applies getResult() at once. A new or forced load finishes in
     * onLoadFinished.
     */
    void loadPeriod(BillingPeriod period)
    {
        adapter.setItems(new ArrayList<AppTimeSavedDetail>());
        setLoadingVisible(true);

        if ((BillingPeriod.LASTDAY == period && dayLoader == null)||
            (BillingPeriod.LASTWEEK == period && weekLoader == null))
        {
            getLoaderManager().initLoader(period.ordinal(), null, this);
        }
        else
        {
            AppTimeSavedLoader loader = (period == BillingPeriod.LASTDAY) ? dayLoader : weekLoader;
            if (loader.isStale())
            {
                loader.forceLoad();
            }
            else
            {
                applyLoadedData(loader, loader.getResult());
            }
        }
    }

    ImageView timeButton;
    Drawable dayIcon;
    Drawable weekIcon;

    private void setLoadingVisible(boolean visible)
    {
        // The host activity must be a VPNBaseActivity, since loading is shown through its switch
        // rather than through a view in this fragment.
        VPNBaseActivity ac = (VPNBaseActivity)getActivity();
        ac.setSwitchVisible(visible);
    }

}
