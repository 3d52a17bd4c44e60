/*
 * Shows the current period's Wi-Fi, mobile and roaming usage, the data left or over the daily or
 * monthly limit, per-category rows, limit badges, a top warning card and a limiting banner, and
 * lets the user set limits, pause or resume limiting and toggle network filters. Traffic comes
 * from two support loaders, one per billing period, which onCreateLoader builds and refreshLoader
 * reuses; both onLoadFinished and cached loader data end in showTrafficData. Limits, plan figures
 * and pause state are read from the ServiceApiManager singleton, mostly inside try blocks that
 * keep default values when a call throws. updateWarningState chooses the card and banner and is
 * rerun from VPN callbacks, clicks, onResume and the two broadcast receivers. The instance is
 * retained across configuration changes while onCreateView rebinds the view fields, so views must
 * be bound before any drawing method runs.
 */
package com.pelvitec.vpnui.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.BulletSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.datacontrol.AppTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;
import com.pelvitec.asimov.ocengine.datacontrol.DataCategory;
import com.pelvitec.asimov.ocengine.datacontrol.DataCondition;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.AppEvents;
import com.pelvitec.vpnui.activity.DataManagerPerAppActivity;
import com.pelvitec.vpnui.activity.HomeScreen;
import com.pelvitec.vpnui.activity.InstallCertificate;
import com.pelvitec.vpnui.activity.VPNBaseActivity;
import com.pelvitec.vpnui.activity.VPNStatusReceiver;
import com.pelvitec.vpnui.activity.VpnStateListener;
import com.pelvitec.vpnui.adapters.DataManagerAdapter;
import com.pelvitec.vpnui.loaders.CategoryTrafficLoader;
import com.pelvitec.vpnui.util.VpnPreferences;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data manager fragment class which handles the UI for dataManager fragment.
 */
public class DataManagerFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        VpnStateListener, DisplayUpdater {

    /**
     * Shows "left" or "over" beside remainingDataLabel; showTrafficData sets its text and colour,
     * and sets a larger size only when usage is over the monthly plan.
     */
    private TextView leftText;

    /**
     * A single receiver instance serves every pause or resume request; receiverRegistered records
     * whether it is currently registered, so registration and unregistration stay paired.
     */
    private PauseRestrictionReceiver pauseReceiver = new PauseRestrictionReceiver(this);
    /**
     * Package-visible so PauseRestrictionReceiver logs under this class's tag.
     */
    static final TaggedLogger logger = TaggedLogger.getInstance(DataManagerFragment.class);
    /**
     * Chooses both the loader and the left/over calculation in showTrafficData; package-visible
     * because PlanSetReceiver reloads with it, and kept across rotation because the instance is
     * retained.
     */
    BillingPeriod timeRange;
    ImageView timeButton;
    Drawable dayButtonDrawable;
    Drawable planButtonDrawable;
    private DataManagerAdapter categoryAdapter = null;
    private ListView listView = null;
    private Button wifiButton;
    private Button mobileButton;
    private Button roamingButton;
    private RelativeLayout statisticsGroup = null;
    private RelativeLayout leftTextLayout = null;
    private RelativeLayout usedTextLayout = null;
    private View warningView = null;
    private RelativeLayout radioIndicatorLayout = null;
    private RelativeLayout dataUsedGroup = null;
    private RelativeLayout remainingGroup = null;
    private RelativeLayout planNotSetLayout = null;
    private LinearLayout badgesLayout = null;
    private LinearLayout noRestrictionLayout = null;
    private boolean receiverRegistered = false;
    private Button rightRegionButton = null;
    private TextView warningTitle = null;
    private TextView warningDescription = null;
    private Button actionButton = null;
    private ImageView closeIcon = null;
    private ImageView warningIcon = null;
    private RelativeLayout dataTabWarning = null;
    private TextView dataTabWarningText = null;
    Button dataActionButton = null;
    private ImageView lowerThresholdWarningBadge = null;
    private ImageView upperThresholdWarningBadge = null;
    private ImageView dailyWarningBadge = null;
    private ImageView roamingWarningBadge = null;
    /**
     * Set in onPause and checked in onResume, so the first resume after creation skips a reload
     * that onActivityCreated has already started.
     */
    private boolean paused = false;
    private TextView wifiUsedText = null;
    private TextView mobileUsedText = null;
    private TextView roamingUsedText = null;
    private TextView remainingDataLabel = null;
    private TextView usedText;
    private ImageView lowerThresholdBadge;
    private ImageView dailyLimitBadge;
    private ImageView roamingBadge;
    private TextView noRestrictionText;
    private Button setDataPlanButton;
    private TextView roamingIndicator;
    /**
     * Package-visible: shown while a pause or resume request is pending, and hidden again by
     * PauseRestrictionReceiver or by updateWarningState.
     */
    ProgressBar progressBar = null;
    private VPNStatusReceiver statusReceiver;
    /**
     * When set through setPendingDataPlanSetting, the next onResume opens the plan dialog;
     * showDataPlanSetting clears it so it opens only once.
     */
    private boolean pendingDataPlanSetting = false;
    /**
     * elapsedRealtime of the last accepted click, compared in onClick for the 800 ms debounce;
     * elapsedRealtime keeps counting during sleep and ignores wall-clock changes.
     */
    private long lastClickTime = 0;
    /**
     * Task handed over by showSummary; the next action-button click consumes it once, ahead of
     * every other meaning that button has.
     */
    private DataRestrictionCheckTask callback;
    /**
     * Set by updateWarningState from the VPN disable reason and read by onClick to decide what the
     * action button does, so a click acts on the state from the last updateWarningState run.
     */
    private DataWarningState vpnState = DataWarningState.NONE;

    public DataManagerFragment()
    {
        timeRange = BillingPeriod.LASTDAY;
    }

    /**
     * Fills the shared warning card and sets its height in density-independent pixels: heightdp
     * 120 on a screen with density 2.0 becomes 240 px. A hidden button uses GONE so it takes no
     * room; showing or hiding the card itself is left to setFlag.
     */
    private void showWarning(String title, CharSequence description, String buttonText, boolean buttonVisible, int heightdp)
    {
        warningTitle.setText(title);
        warningDescription.setText(description);
        actionButton.setText(buttonText);
        if(buttonVisible)
            actionButton.setVisibility(View.VISIBLE);
        else
            actionButton.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = warningView.getLayoutParams();
        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightdp, getResources().getDisplayMetrics());
        warningView.setLayoutParams(params);
    }

    /**
     * Draws one loader result. The list must be non-empty and its first element must be the
     * all-category entry whose app map has an "all" key, because that entry alone supplies the
     * three network totals; the other entries become rows. The loading switch is turned off and
     * the warning state and plan layout are redrawn before any numbers are set.
     */
    private void showTrafficData(List data)
    {
        long mobileLimit;
        long roamingAmount;
        logger.debug("onLoadFinished Called");
        setLoading(false);
        updateWarningState();
        updatePlanLayout();
        long wifiAmount = ((CategoryTrafficInfo)data.get(0)).getAppTrafficMap().get("all").getBytes(NetworkType.WIFI);
        mobileLimit = ((CategoryTrafficInfo)data.get(0)).getAppTrafficMap().get("all").getBytes(NetworkType.MOBILE);
        roamingAmount = ((CategoryTrafficInfo)data.get(0)).getAppTrafficMap().get("all").getBytes(NetworkType.ROAMING);
        logger.debug((new StringBuilder()).append("Mobile Bytes used ").append(mobileLimit).toString());
        // A zero byte count is shown as the literal "0 B" instead of being passed to Formatter;
        // the same pattern is used for every figure below.
        wifiUsedText.setText(wifiAmount != 0L ? Formatter.formatShortFileSize(HomeScreen.appContext, wifiAmount) : "0 B");
        mobileUsedText.setText(mobileLimit != 0L ? Formatter.formatShortFileSize(HomeScreen.appContext, mobileLimit) : "0 B");
        // Any roaming bytes swap the "used" caption for the roaming figure and its indicator; with
        // none, only the caption is shown.
        if(roamingAmount != 0L)
        {
            roamingUsedText.setVisibility(View.VISIBLE);
            roamingIndicator.setVisibility(View.VISIBLE);
            usedText.setVisibility(View.INVISIBLE);
            roamingUsedText.setText(roamingAmount != 0L ? Formatter.formatShortFileSize(HomeScreen.appContext, roamingAmount) : "0 B");
        } else
        {
            roamingUsedText.setVisibility(View.INVISIBLE);
            roamingIndicator.setVisibility(View.INVISIBLE);
            usedText.setVisibility(View.VISIBLE);
            usedText.setText("used");
        }
        // The PLAN period compares the loader's mobile bytes with the monthly limit. Example:
        // limit 2 GB and 1.5 GB used gives 512 MB left in green; 2.5 GB used gives 512 MB over in
        // red. If the service is not connected or the call throws, the limit stays 0, usage is
        // never below it, and the else branch shows the whole mobile total as over, 0 B over when
        // nothing was used.
        if(timeRange == BillingPeriod.PLAN)
        {
            long planDataAmount = 0L;
            try
            {
                if(ServiceApiManager.getInstance().isConnected())
                    planDataAmount = ServiceApiManager.getInstance().getMonthlyLimit();
            }
            catch(Exception exception) { }
            if(mobileLimit < planDataAmount)
            {
                long dataLeft = planDataAmount - mobileLimit;
                remainingDataLabel.setText(dataLeft != 0L ? Formatter.formatShortFileSize(HomeScreen.appContext, dataLeft) : "0 B");
                leftText.setText("left");
                remainingDataLabel.setTextColor(getResources().getColor(R.color.circle_green));
                leftText.setTextColor(getResources().getColor(R.color.circle_green));
            } else
            {
                long dataLeft = mobileLimit - planDataAmount;
                remainingDataLabel.setText(dataLeft != 0L ? Formatter.formatShortFileSize(HomeScreen.appContext, dataLeft) : "0 B");
                leftText.setText("over");
                // The size 22 is set only in this over-plan case.
                leftText.setTextSize(22F);
                remainingDataLabel.setTextColor(getResources().getColor(R.color.sysRed));
                leftText.setTextColor(getResources().getColor(R.color.sysRed));
            }
        } else
        {
            // Any other period uses the service's daily figures, not the loader's bytes: daily
            // limit minus today's use. Example: limit 100 MB and 130 MB used gives -30 MB, shown
            // as 30 MB over in red; exactly 0 counts as left. If either call throws, dataLeft
            // stays 0 and the label reads 0 B left in green.
            long dataLeft = 0L;
            try
            {
                long dataLimit = ServiceApiManager.getInstance().getDailyLimit();
                long dataUsed = ServiceApiManager.getInstance().getTodayUsed();
                dataLeft = dataLimit - dataUsed;
            } catch(Exception ex)
            {
                ex.printStackTrace();
            }

            if(dataLeft >= 0L)
            {
                remainingDataLabel.setText(dataLeft != 0L ? Formatter.formatShortFileSize(HomeScreen.appContext, dataLeft) : "0 B");
                leftText.setText("left");
                remainingDataLabel.setTextColor(getResources().getColor(R.color.circle_green));
                leftText.setTextColor(getResources().getColor(R.color.circle_green));
            } else
            {
                long overAmount = 0L - dataLeft;
                remainingDataLabel.setText(overAmount != 0L ? Formatter.formatShortFileSize(HomeScreen.appContext, overAmount) : "0 B");
                leftText.setText("over");
                remainingDataLabel.setTextColor(getResources().getColor(R.color.sysRed));
                leftText.setTextColor(getResources().getColor(R.color.sysRed));
            }
        }
        // Rows leave out the all-category entry, which already supplied the totals above.
        List dataList = new ArrayList();
        for(Iterator iterator = data.iterator(); iterator.hasNext();)
        {
            CategoryTrafficInfo ci = (CategoryTrafficInfo)iterator.next();
            if(ci.getCategory() != DataCategory.DATA_CATEGORY_ALL)
                dataList.add(ci);
        }

        categoryAdapter.setCategories(dataList);
    }

    /**
     * Returns four limit flags in DataCondition's bit order: upper threshold (PLAN_HIGH), lower
     * threshold (PLAN_LOW), daily limit, roaming. When the service is not connected or the call throws, the defaults below are
     * returned unchanged.
     */
    private static boolean[] getCategoryLimits(DataCategory category)
    {
        boolean watermarks[] = (new boolean[] {
            true, false, true, true
        });
        try
        {
            if(ServiceApiManager.getInstance().isConnected())
            {
                // bit i of the category value enables limit i
                int res = ServiceApiManager.getInstance().getCategoryConditionMask(category);
                // Example: a mask of 5 (binary 0101) gives {true, false, true, false}; bits above
                // the fourth are ignored, and every flag is overwritten whenever the call
                // succeeds.
                for(int i = 0; i < 4; i++)
                    watermarks[i] = (1 << i & res) != 0;

            }
        }
        catch(Exception exception) { }
        return watermarks;
    }

    /**
     * Shows the given period's data. The adapter is emptied and the loading switch shown first. A
     * period whose loader does not exist yet goes to initLoader with its ordinal as id, and
     * onCreateLoader builds loaders only for ids 0 (LASTDAY) and 2 (PLAN), so those ordinals must
     * stay as they are. An existing loader is reused, and the other period's loader is
     * invalidated.
     */
    void refreshLoader(BillingPeriod timeRange2)
    {
        logger.debug("refreshLoader Called");
        logger.debug("refreshStarted Called");
        categoryAdapter.setCategories(new ArrayList());
        setLoading(true);
        if(BillingPeriod.LASTDAY == timeRange2 && dayLoader == null || BillingPeriod.PLAN == timeRange2 && planLoader == null)
        {
            getLoaderManager().initLoader(timeRange2.ordinal(), null, this);
        } else
        {
            // A period other than LASTDAY or PLAN keeps the day loader.
            CategoryTrafficLoader loader = dayLoader;
            if(timeRange2 == BillingPeriod.LASTDAY)
            {
                loader = dayLoader;
                if(planLoader != null)
                    planLoader.invalidate();
            } else
            if(timeRange2 == BillingPeriod.PLAN)
            {
                loader = planLoader;
                if(dayLoader != null)
                    dayLoader.invalidate();
            }
            // Stale data triggers forceLoad, whose result comes back through onLoadFinished;
            // otherwise the loader's held data is drawn at once, which also turns the loading
            // switch off.
            if(loader.isDataStale())
            {
                logger.debug((new StringBuilder()).append("Get the new Data so call forceload ").append(timeRange2).toString());
                loader.forceLoad();
            } else
            {
                logger.debug((new StringBuilder()).append("No need to refresh. return old data ").append(timeRange2).toString());
                showTrafficData(loader.getData());
            }
        }
    }

    private void setDataTabWarningVisible(boolean visible)
    {
        if(visible)
            dataTabWarning.setVisibility(View.VISIBLE);
        else
            dataTabWarning.setVisibility(View.GONE);
    }

    /**
     * Forwards the flag to the host activity's switch; the host must be a VPNBaseActivity or the
     * cast throws ClassCastException.
     */
    private void setLoading(boolean flag)
    {
        ((VPNBaseActivity)getActivity()).setSwitchVisible(flag);
    }

    /**
     * Banner text for a pause that is running, with the button set to Resume. Example: 1 gives
     * "Limiting paused for 1 min" and 5 gives "Limiting paused for 5 mins". Both the banner and
     * the button route clicks to onClick's data-tab case. Called from updateWarningState and from
     * PauseRestrictionReceiver; if the service call throws, the banner keeps its earlier text.
     */
    final void showPauseRestriction()
    {
        logger.debug("show_pause_restriction");
        try
        {
            int minutes = ServiceApiManager.getInstance().getRemainingMinutesOfPause();
            if(minutes == 1)
                dataTabWarningText.setText((new StringBuilder()).append("Limiting paused for ").append(minutes).append(" min").toString());
            else
                dataTabWarningText.setText((new StringBuilder()).append("Limiting paused for ").append(minutes).append(" mins").toString());
            dataActionButton.setOnClickListener(this);
            dataTabWarning.setOnClickListener(this);
            dataActionButton.setVisibility(View.VISIBLE);
            dataActionButton.setText("Resume");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when no pause minutes remain (0 or fewer), and false while minutes remain or
     * when the call throws. Callers treat true as limits being in force: updateWarningState then
     * lists the limits, and onClick sends a pause request.
     */
    private static boolean isRestrictionPaused()
    {
        try
        {
            if(ServiceApiManager.getInstance().getRemainingMinutesOfPause() <= 0)
                return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Switches the summary between the plan-not-set prompt and the usage view. In the set-up
     * branch noRestrictionLayout is made visible before updateBadges runs, and updateBadges may
     * hide it again, so updateBadges must come last.
     */
    final void updatePlanLayout()
    {
        if(!VpnPreferences.isDataPlanSetupComplete(HomeScreen.appContext))
        {
            dataUsedGroup.setVisibility(View.INVISIBLE);
            remainingGroup.setVisibility(View.INVISIBLE);
            radioIndicatorLayout.setVisibility(View.INVISIBLE);
            rightRegionButton.setVisibility(View.INVISIBLE);
            usedTextLayout.setVisibility(View.INVISIBLE);
            leftTextLayout.setVisibility(View.INVISIBLE);
            badgesLayout.setVisibility(View.INVISIBLE);
            noRestrictionLayout.setVisibility(View.INVISIBLE);
            planNotSetLayout.setVisibility(View.VISIBLE);
            setDataPlanButton.setOnClickListener(this);
        } else
        {
            dataUsedGroup.setVisibility(View.VISIBLE);
            remainingGroup.setVisibility(View.VISIBLE);
            radioIndicatorLayout.setVisibility(View.VISIBLE);
            rightRegionButton.setVisibility(View.VISIBLE);
            usedTextLayout.setVisibility(View.VISIBLE);
            leftTextLayout.setVisibility(View.VISIBLE);
            badgesLayout.setVisibility(View.VISIBLE);
            noRestrictionLayout.setVisibility(View.VISIBLE);
            planNotSetLayout.setVisibility(View.INVISIBLE);
            rightRegionButton.setOnClickListener(this);
            updateBadges();
        }
    }

    /**
     * Builds the "Limiting ..." banner from the blocked categories. Each label after the first is
     * preceded by ", ", or by " and " for the last entry, and position counts every entry in the
     * list: labels A, B and C give "Limiting a, b and c" after lowercasing. DATA_CATEGORY_ALL
     * replaces all text so far with "all mobile data" and ends the loop; categories other than the
     * six checked add no text. An empty or null list shows "Not limiting mobile data" with the
     * button hidden and the banner not clickable.
     */
    final void showResumeRestriction()
    {
        logger.debug("show_resume_restriction");
        try
        {
            String strWarning = "";
            List restrictions = ServiceApiManager.getInstance().getBlockedCategories();
            if(restrictions != null && !restrictions.isEmpty())
            {
                String strAnd = "";
                int numActiveRestrictions = restrictions.size();
                int nInstance = 0;
                Iterator iterator = restrictions.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    DataCategory cat = (DataCategory)iterator.next();
                    if(nInstance != 0)
                    {
                        if(nInstance == numActiveRestrictions - 1)
                            strAnd = " and ";
                        else
                            strAnd = ", ";
                    }
                    nInstance++;
                    if(cat == DataCategory.DATA_CATEGORY_ALL)
                    {
                        strWarning = "all mobile data";
                        break;
                    }
                    if(cat == DataCategory.DATA_CATEGORY_ADS)
                        strWarning = (new StringBuilder()).append(strWarning).append(strAnd).append(cat.getLabel()).toString();
                    else
                    if(cat == DataCategory.DATA_CATEGORY_AUDIO)
                        strWarning = (new StringBuilder()).append(strWarning).append(strAnd).append(cat.getLabel()).toString();
                    else
                    if(cat == DataCategory.DATA_CATEGORY_VIDEO)
                        strWarning = (new StringBuilder()).append(strWarning).append(strAnd).append(cat.getLabel()).toString();
                    else
                    if(cat == DataCategory.DATA_CATEGORY_BACKGROUND)
                        strWarning = (new StringBuilder()).append(strWarning).append(strAnd).append(cat.getLabel()).toString();
                    else
                    if(cat == DataCategory.DATA_CATEGORY_IMAGE)
                        strWarning = (new StringBuilder()).append(strWarning).append(strAnd).append(cat.getLabel()).toString();
                    else
                    if(cat == DataCategory.DATA_CATEGORY_APK)
                        strWarning = (new StringBuilder()).append(strWarning).append(strAnd).append(cat.getLabel()).toString();
                } while(true);
                dataTabWarningText.setText((new StringBuilder()).append("Limiting ").append(strWarning.toLowerCase()).toString());
                dataActionButton.setVisibility(View.VISIBLE);
                dataActionButton.setOnClickListener(this);
                dataTabWarning.setOnClickListener(this);
                dataActionButton.setText(R.string.Allow_data);
            } else
            {
                dataTabWarningText.setText("Not limiting mobile data");
                dataActionButton.setVisibility(View.INVISIBLE);
                dataTabWarning.setClickable(false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers on the application context at most once at a time; the flag stops a second
     * registration when the user taps again before the reply arrives.
     */
    private void registerPauseReceiver()
    {
        if(!receiverRegistered)
        {
            logger.debug("registerReceiverPauseRestriction");
            IntentFilter filter = new IntentFilter("com.pelvitec.asimov.ocengine.datacontrol.notify");
            VpnUtils.registerAppReceiver(HomeScreen.appContext, pauseReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Unregisters from the same application context used for registration; the flag prevents
     * unregistering a receiver that is not registered, which Android rejects with
     * IllegalArgumentException. Called on each reply by PauseRestrictionReceiver and from
     * onDestroy.
     */
    final void unregisterPauseReceiver()
    {
        if(receiverRegistered)
        {
            logger.debug("unregisterReceiverPauseRestriction");
            HomeScreen.appContext.unregisterReceiver(pauseReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Opens the plan dialog and listens for the plan-set broadcast. Each call registers a new
     * PlanSetReceiver, which unregisters itself once the broadcast arrives.
     */
    private void showDataPlanSetting()
    {
        logger.debug("showDataPlanSetting");
        DataPlanDialog dataDialog = new DataPlanDialog(HomeScreen.appContext);
        dataDialog.buildDialog().show();
        IntentFilter intentFilter = new IntentFilter("com.pelvitec.asimov.DATESET");
        VpnUtils.registerAppReceiver(HomeScreen.appContext, new PlanSetReceiver(this), intentFilter);
        // Clears the request so the next onResume does not open the dialog again.
        pendingDataPlanSetting = false;
    }

    /**
     * Returns the service's flag for mobile data being on while the block-all limit is enabled; a
     * throwing call counts as false, which keeps updateWarningState in NONE for reason 0.
     */
    private static boolean isMobileDataOverridden()
    {
        boolean isMobileDataOnWhenAllBlockEnabled;
        try
        {
            isMobileDataOnWhenAllBlockEnabled = ServiceApiManager.getInstance().isMobileDataOnWhenAllBlockEnabled();
        }
        catch(Exception e)
        {
            isMobileDataOnWhenAllBlockEnabled = false;
            e.printStackTrace();
        }
        return isMobileDataOnWhenAllBlockEnabled;
    }

    /**
     * Assigned only in onCreateLoader; refreshLoader treats null as not yet created, and onResume
     * invalidates the current one.
     */
    CategoryTrafficLoader dayLoader = null;
    CategoryTrafficLoader backupLoader = null;
    CategoryTrafficLoader planLoader = null;

    /**
     * Redraws the three filter buttons from the adapter's static flags, which outlive any one
     * view, so re-created buttons show the current values.
     */
    final void updateToggleButtons()
    {
        if(DataManagerAdapter.isWifiEnabled())
            wifiButton.setBackgroundResource(R.drawable.data_control_button_wifi);
        else
            wifiButton.setBackgroundResource(R.drawable.data_control_button_wifi_disabled);
        if(DataManagerAdapter.isMobileEnabled())
            mobileButton.setBackgroundResource(R.drawable.data_control_button_mobile);
        else
            mobileButton.setBackgroundResource(R.drawable.data_control_button_mobile_disabled);
        if(DataManagerAdapter.isRoamingEnabled())
            roamingButton.setBackgroundResource(R.drawable.data_control_button_roaming);
        else
            roamingButton.setBackgroundResource(R.drawable.data_control_button_roaming_disabled);
    }

    /**
     * Shows at most one threshold badge: element 0 of the limits selects the getUpperThreshold
     * image, and element 1 is checked only when element 0 is false and selects the
     * getLowerThreshold image. The values 0 and 4 are View.VISIBLE and View.INVISIBLE. With the
     * disconnected defaults {true, false, true, true}, the threshold, daily and roaming badges
     * show and the no-restriction prompt is hidden; with all four false, the "Set Restrictions"
     * prompt shows.
     */
    final void updateBadges()
    {
        boolean aboveHigh;
        boolean aboveLow;
        boolean dailyLimit;
        boolean roamingLimit;
        boolean watermarks[] = getCategoryLimits(DataCategory.DATA_CATEGORY_ALL);
        aboveLow = watermarks[0];
        aboveHigh = watermarks[1];
        dailyLimit = watermarks[2];
        roamingLimit = watermarks[3];
        int dailyLimitVisibility = dailyLimit ? 0 : 4;
        int roamingLimitVisibility = roamingLimit ? 0 : 4;
        if(aboveLow || aboveHigh || dailyLimit || roamingLimit)
        {
            if(aboveLow)
            {
                lowerThresholdBadge.setImageResource(VpnPreferences.getUpperThreshold(HomeScreen.appContext));
                lowerThresholdBadge.setVisibility(View.VISIBLE);
            } else
            if(aboveHigh)
            {
                lowerThresholdBadge.setImageResource(VpnPreferences.getLowerThreshold(HomeScreen.appContext));
                lowerThresholdBadge.setVisibility(View.VISIBLE);
            } else
            {
                lowerThresholdBadge.setVisibility(View.INVISIBLE);
            }
            dailyLimitBadge.setVisibility(dailyLimitVisibility);
            roamingBadge.setVisibility(roamingLimitVisibility);
            noRestrictionLayout.setVisibility(View.GONE);
        } else
        {
            lowerThresholdBadge.setVisibility(View.INVISIBLE);
            dailyLimitBadge.setVisibility(dailyLimitVisibility);
            roamingBadge.setVisibility(roamingLimitVisibility);
            noRestrictionText.setText(R.string.Set_Restrictions);
            noRestrictionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both VPN callbacks from statusReceiver rebuild the card, because vpnState depends on the
     * current disable reason.
     */
    @Override
    public final void onVpnEnabled()
    {
        updateWarningState();
    }

    @Override
    public final void onVpnDisabled(int reason)
    {
        logger.debug((new StringBuilder()).append("VPN Reason ").append(reason).toString());
        updateWarningState();
    }

    @Override
    public final void setIcon(Drawable icon)
    {
        warningIcon.setImageDrawable(icon);
    }

    public final void setTimeRange(BillingPeriod timeRange2)
    {
        timeRange = timeRange2;
    }

    /**
     * Only stores the task; it is used when the action button is next clicked.
     */
    @Override
    public final void showSummary(DataRestrictionCheckTask task)
    {
        callback = task;
    }

    @Override
    public final void showEntry(String title, CharSequence description, String action, boolean visible)
    {
        // Fixed height of 120 dp, the same as the VPN, certificate and override cards.
        showWarning(title, description, action, visible, 120);
    }

    @Override
    public final void setFlag(boolean visible)
    {
        if(visible)
            warningView.setVisibility(View.VISIBLE);
        else
            warningView.setVisibility(View.GONE);
    }

    public final BillingPeriod getTimeRange()
    {
        return timeRange;
    }

    public final void setPendingDataPlanSetting(boolean pending)
    {
        pendingDataPlanSetting = pending;
    }

    /**
     * Chooses the top card in order: the help card until help step 2 is complete; then, by disable
     * reason, the VPN-off card, the mobile-override card, or in NONE the certificate prompt if one
     * is needed; otherwise the limiting banner when the service reports active conditions. The
     * close icon is hidden on every call, and outside the help case the card and banner are hidden
     * first, so only the chosen ones reappear.
     */
    public final void updateWarningState()
    {
        closeIcon.setVisibility(View.GONE);
        if(!VpnPreferences.isHelpComplete(HomeScreen.appContext, 2))
        {
            setFlag(true);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append("As you use data, we show here where it is being used. Touch on a category, e.g. Background Data, to view details of individual apps.");
            ssb.append("\n\nUse Set Limits to control when data in a category will be restricted. You can choose to \n");
            // Each BulletSpan runs from start to the current end, giving one span per appended
            // line; 20 is the gap between bullet and text in pixels.
            int start = ssb.length();
            ssb.append("limit when exceeding a % of your data plan (e.g. 80%) \n");
            ssb.setSpan(new BulletSpan(20), start, ssb.length(), 0);
            start = ssb.length();
            ssb.append("keep data usage in control on daily basis with Daily Limits, which are calculated as a daily part of your monthly plan \n");
            ssb.setSpan(new BulletSpan(20), start, ssb.length(), 0);
            start = ssb.length();
            ssb.append("limit when roaming");
            ssb.setSpan(new BulletSpan(20), start, ssb.length(), 0);
            ssb.append("\n\nYou can control which apps and sites are affected by limits from Settings menu.");
            // A height of 240 dp, twice the 120 used by the other cards; its OK button leads to
            // the action-button branch that marks help step 2 complete.
            showWarning("What's this?", ssb, "OK", true, 240);
            setIcon(getActivity().getResources().getDrawable(R.drawable.icon06));
        } else
        {
            setFlag(false);
            setDataTabWarningVisible(false);
            // Reason 0 gives NONE, or MOBILE_OVERRIDE when mobile data is overridden; reason 4
            // gives VPN_OFF; any other reason gives NONE.
            switch(VpnUtils.getDisableReason())
            {
            case 0: // '\0'
                vpnState = DataWarningState.NONE;
                if(isMobileDataOverridden())
                    vpnState = DataWarningState.MOBILE_OVERRIDE;
                break;
            case 4: // '\004'
                vpnState = DataWarningState.VPN_OFF;
                break;
            default:
                vpnState = DataWarningState.NONE;
                break;
            }
            if(vpnState == DataWarningState.VPN_OFF)
            {
                setFlag(true);
                showWarning("VPN Disconnected", "Open Channel uses a VPN to manage traffic on your device.", "Connect", true, 120);
                setIcon(getActivity().getResources().getDrawable(R.drawable.warningsign));
            } else
            if(vpnState == DataWarningState.NONE)
            {
                if(HomeScreen.shouldPromptCertificate())
                {
                    closeIcon.setVisibility(View.VISIBLE);
                    setFlag(true);
                    showWarning("Security Certificate", "Open Channel needs to install a security certificate to better optimize battery life, protect privacy and control mobile data.", "Learn more", true, 120);
                    setIcon(getActivity().getResources().getDrawable(R.drawable.small_certificate_color));
                } else
                {
                    // Reached only when no card applies; hides any pause or resume spinner before
                    // the banner is rebuilt.
                    progressBar.setVisibility(View.GONE);
                    try
                    {
                        if(ServiceApiManager.getInstance().isConnected())
                        {
                            List restrictions = ServiceApiManager.getInstance().getActiveConditions();
                            if(restrictions != null && !restrictions.isEmpty())
                            {
                                setDataTabWarningVisible(true);
                                // All four badges are reset before the loop, so badges for
                                // conditions that are no longer active disappear.
                                lowerThresholdWarningBadge.setVisibility(View.INVISIBLE);
                                upperThresholdWarningBadge.setVisibility(View.INVISIBLE);
                                dailyWarningBadge.setVisibility(View.INVISIBLE);
                                roamingWarningBadge.setVisibility(View.INVISIBLE);
                                for(Iterator iterator = restrictions.iterator(); iterator.hasNext();)
                                {
                                    DataCondition lt = (DataCondition)iterator.next();
                                    if(lt == DataCondition.PLAN_LOW)
                                    {
                                        lowerThresholdWarningBadge.setVisibility(View.VISIBLE);
                                        lowerThresholdWarningBadge.setImageResource(VpnPreferences.getLowerThreshold(HomeScreen.appContext));
                                    } else
                                    if(lt == DataCondition.PLAN_HIGH)
                                    {
                                        upperThresholdWarningBadge.setVisibility(View.VISIBLE);
                                        upperThresholdWarningBadge.setImageResource(VpnPreferences.getUpperThreshold(HomeScreen.appContext));
                                    } else
                                    if(lt == DataCondition.DAILY_LIMIT)
                                        dailyWarningBadge.setVisibility(View.VISIBLE);
                                    else
                                    if(lt == DataCondition.ROAMING)
                                        roamingWarningBadge.setVisibility(View.VISIBLE);
                                }

                                // No pause minutes left means the limits apply, so the banner
                                // lists them; otherwise it shows the pause countdown.
                                if(isRestrictionPaused())
                                    showResumeRestriction();
                                else
                                    showPauseRestriction();
                            }
                        }
                    }
                    catch(Exception exception) { }
                }
            } else
            if(vpnState == DataWarningState.MOBILE_OVERRIDE)
            {
                setFlag(true);
                setFlag(true);
                showWarning("Mobile data enabled by user", "Open Channel Limits inactive", "Restore\nLimits", true, 120);
                setIcon(getActivity().getResources().getDrawable(R.drawable.warningsign));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // First load for the current period; onResume skips its own reload until the fragment has
        // been paused once.
        refreshLoader(timeRange);
    }

    @Override
    public void onClick(View v)
    {
        // ignore clicks that follow the previous one within 800 ms
        if(SystemClock.elapsedRealtime() - lastClickTime < 800L)
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        switch(v.getId())
        {
        // Limits dialog for the all category, pre-checked from getCategoryLimits. The same
        // watermarks array goes to the check listener and the OK listener, so both work on one
        // array. Example: a high threshold of 80 labels item 0 "80% of plan", and the title reads
        // "Limit <category name> on mobile at:".
        case R.id.right_region:
        {
            final CategoryTrafficInfo inf = new CategoryTrafficInfo(DataCategory.DATA_CATEGORY_ALL);
            final boolean watermarks[] = getCategoryLimits(DataCategory.DATA_CATEGORY_ALL);
            String items[] = new String[4];
            try
            {
                items[0] = (new StringBuilder()).append(ServiceApiManager.getInstance().getHighThresholdPercent()).append("% of plan").toString();
                items[1] = (new StringBuilder()).append(ServiceApiManager.getInstance().getLowThresholdPercent()).append("% of plan").toString();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            items[2] = "Daily limit";
            items[3] = "Roaming";
            final AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreen.appContext);
            final String inString = (new StringBuilder()).append("Limit ").append(inf.getCategoryName()).append(" on mobile at:").toString();
            builder.setTitle(inString);
            builder.setMultiChoiceItems(items, watermarks, new CategoryCheckListener(this, watermarks));
            builder.setPositiveButton("OK", new ApplyCategoriesListener(this, watermarks, inf));
            builder.setNegativeButton("Cancel", new EmptyDataDialogListener(this));
            builder.create().show();
            break;
        }
        // Both open the plan dialog while no plan is set; after that they open the per-app screen,
        // passing the period and the all category as ordinals.
        case R.id.statistics_group:
        case R.id.SetDataPlanButton:
        {
            if(!VpnPreferences.isDataPlanSetupComplete(HomeScreen.appContext))
            {
                showDataPlanSetting();
                break;
            }
            Intent dataManagerByApp = new Intent(HomeScreen.appContext, DataManagerPerAppActivity.class);
            dataManagerByApp.putExtra("TIME_RANGE_KEY", timeRange.ordinal());
            dataManagerByApp.putExtra("DATA_TYPE_KEY", DataCategory.DATA_CATEGORY_ALL.ordinal());
            HomeScreen.appContext.startActivity(dataManagerByApp);
            break;
        }
        // Action-button meaning, in priority order: a pending summary task is consumed once; after
        // help is complete, vpnState selects enabling the VPN, installing the certificate or
        // restoring limits; otherwise the click completes help step 2. In NONE without a
        // certificate prompt, the click does nothing.
        case R.id.action_button:
        {
            if(callback != null)
            {
                callback.openDataUsageSettings();
                callback = null;
                break;
            }
            if(VpnPreferences.isHelpComplete(HomeScreen.appContext, 2))
            {
                if(vpnState == DataWarningState.VPN_OFF)
                {
                    ((VPNBaseActivity)getActivity()).enableSavings();
                    updateWarningState();
                } else
                if(vpnState == DataWarningState.NONE)
                {
                    if(HomeScreen.shouldPromptCertificate())
                    {
                        Intent intent = new Intent();
                        intent.setClass(HomeScreen.appContext, InstallCertificate.class);
                        startActivity(intent);
                    }
                } else
                if(vpnState == DataWarningState.MOBILE_OVERRIDE)
                {
                    try
                    {
                        // A failed restore is ignored; the card is redrawn either way.
                        ServiceApiManager.getInstance().restoreRestrictions();
                    }
                    catch(Exception ignored) { }
                    updateWarningState();
                }
                break;
            }
            VpnPreferences.setHelpComplete(HomeScreen.appContext, 2);
            updateWarningState();
            break;
        }
        case R.id.homescreen_close_icon:
        {
            // Asks for confirmation; the dismissal itself is done in DataDialogDismissListener.
            final AlertDialog.Builder closeDialog = new AlertDialog.Builder(getActivity());
            closeDialog.setMessage(R.string.ca_warn_dismiss_dialog_msg);
            closeDialog.setPositiveButton("OK", new DataDialogDismissListener(this));
            closeDialog.create().show();
            break;
        }
        // Each filter button flips its static flag in the adapter, redraws itself from the new
        // value and refreshes the list; the mobile and roaming cases follow the same steps.
        case R.id.wifi_button:
        {
            categoryAdapter.setWifiEnabled(!DataManagerAdapter.isWifiEnabled());
            if(DataManagerAdapter.isWifiEnabled())
                v.setBackgroundResource(R.drawable.data_control_button_wifi);
            else
                v.setBackgroundResource(R.drawable.data_control_button_wifi_disabled);
            categoryAdapter.refresh();
            break;
        }
        case R.id.mobile_button:
        {
            categoryAdapter.setMobileEnabled(!DataManagerAdapter.isMobileEnabled());
            if(DataManagerAdapter.isMobileEnabled())
                v.setBackgroundResource(R.drawable.data_control_button_mobile);
            else
                v.setBackgroundResource(R.drawable.data_control_button_mobile_disabled);
            categoryAdapter.refresh();
            break;
        }
        case R.id.roaming_button:
        {
            categoryAdapter.setRoamingEnabled(!DataManagerAdapter.isRoamingEnabled());
            if(DataManagerAdapter.isRoamingEnabled())
                v.setBackgroundResource(R.drawable.data_control_button_roaming);
            else
                v.setBackgroundResource(R.drawable.data_control_button_roaming_disabled);
            categoryAdapter.refresh();
            break;
        }
        case R.id.data_tab_warning:
        case R.id.data_action_button:
            // A true result means no pause is running, so the click pauses; otherwise it resumes.
            // If the request throws, the spinner and button lines are skipped and the banner stays
            // as it was.
            if(isRestrictionPaused())
            {
                logger.debug("User Clicked pause_restriction()");
                try
                {
                    // The receiver is registered before the request so the reply broadcast is
                    // caught. The spinner replaces the button until PauseRestrictionReceiver
                    // restores it.
                    registerPauseReceiver();
                    ServiceApiManager.getInstance().pauseRestrictions();
                    progressBar.setVisibility(View.VISIBLE);
                    dataActionButton.setVisibility(View.GONE);
                }
                catch(Exception ex) { }
            } else
            {
                logger.debug("User Clicked resume_restriction()");
                try
                {
                    registerPauseReceiver();
                    ServiceApiManager.getInstance().resumeRestrictions();
                    progressBar.setVisibility(View.VISIBLE);
                    dataActionButton.setVisibility(View.GONE);
                }
                catch(Exception ex) { }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        // Retaining the instance keeps timeRange, the loaders, the receiver flag and the click
        // time across configuration changes, while onCreateView builds fresh views each time.
        setRetainInstance(true);
    }

    @Override
    public Loader<List<CategoryTrafficInfo>> onCreateLoader(int id, Bundle args)
    {
        CategoryTrafficLoader loader = null;
        switch(id)
        {
        default:
            break;
        case 0: // '\0'
            dayLoader = new CategoryTrafficLoader(getActivity(), BillingPeriod.LASTDAY);
            loader = dayLoader;
            break;
        case 2: // '\002'
            planLoader = new CategoryTrafficLoader(getActivity(), BillingPeriod.PLAN);
            loader = planLoader;
            break;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Registers statusReceiver, which onDestroyView unregisters, then binds every view, wires
        // click handlers and draws the initial toggles and card. updateWarningState runs last
        // because it uses the warning views, banner and badges bound above.
        logger.debug("onCreateView Called");
        statusReceiver = new VPNStatusReceiver(this);
        statusReceiver.register(getActivity());
        View fragmentView = inflater.inflate(R.layout.fragment_data_manager_stats, container, false);
        listView = (ListView)fragmentView.findViewById(R.id.list_day);
        usedTextLayout = (RelativeLayout)fragmentView.findViewById(R.id.Used_Text_Layout);
        leftTextLayout = (RelativeLayout)fragmentView.findViewById(R.id.Left_Text_Layout);
        badgesLayout = (LinearLayout)fragmentView.findViewById(R.id.badges);
        noRestrictionLayout = (LinearLayout)fragmentView.findViewById(R.id.Norestriction);
        radioIndicatorLayout = (RelativeLayout)fragmentView.findViewById(R.id.Radio_I);
        roamingIndicator = (TextView)fragmentView.findViewById(R.id.Roaming_I);
        usedText = (TextView)fragmentView.findViewById(R.id.Used_Text);
        // Hidden until showTrafficData knows whether there is roaming data.
        usedText.setVisibility(View.INVISIBLE);
        dataUsedGroup = (RelativeLayout)fragmentView.findViewById(R.id.data_used_group);
        remainingGroup = (RelativeLayout)fragmentView.findViewById(R.id.remaining_group);
        planNotSetLayout = (RelativeLayout)fragmentView.findViewById(R.id.PlanNotSet);
        statisticsGroup = (RelativeLayout)fragmentView.findViewById(R.id.statistics_group);
        statisticsGroup.setOnClickListener(this);
        setDataPlanButton = (Button)fragmentView.findViewById(R.id.SetDataPlanButton);
        rightRegionButton = (Button)fragmentView.findViewById(R.id.right_region);
        lowerThresholdBadge = (ImageView)fragmentView.findViewById(R.id.lower_threshold_badge);
        dailyLimitBadge = (ImageView)fragmentView.findViewById(R.id.daily_limit_badge);
        roamingBadge = (ImageView)fragmentView.findViewById(R.id.roaming_badge);
        noRestrictionText = (TextView)fragmentView.findViewById(R.id.txtNoRes);
        warningView = fragmentView.findViewById(R.id.homescreen_warning);
        warningTitle = (TextView)fragmentView.findViewById(R.id.homescreen_warning_title);
        warningDescription = (TextView)fragmentView.findViewById(R.id.homescreen_warning_description);
        warningView.setOnClickListener(this);
        actionButton = (Button)fragmentView.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        closeIcon = (ImageView)fragmentView.findViewById(R.id.homescreen_close_icon);
        closeIcon.setOnClickListener(this);
        progressBar = (ProgressBar)fragmentView.findViewById(R.id.progressRestrictions);
        progressBar.setVisibility(View.GONE);
        warningIcon = (ImageView)fragmentView.findViewById(R.id.homescreen_warning_icon);
        dataTabWarning = (RelativeLayout)fragmentView.findViewById(R.id.data_tab_warning);
        dataTabWarningText = (TextView)fragmentView.findViewById(R.id.datatab_warning_description);
        dataActionButton = (Button)fragmentView.findViewById(R.id.data_action_button);
        lowerThresholdWarningBadge = (ImageView)fragmentView.findViewById(R.id.lower_threshold_badge_warning);
        upperThresholdWarningBadge = (ImageView)fragmentView.findViewById(R.id.upper_threshold_badge_warning);
        dailyWarningBadge = (ImageView)fragmentView.findViewById(R.id.daily_warning);
        roamingWarningBadge = (ImageView)fragmentView.findViewById(R.id.roaming_badge_warning);
        wifiUsedText = (TextView)fragmentView.findViewById(R.id.Wifi_used);
        mobileUsedText = (TextView)fragmentView.findViewById(R.id.Mobile_used);
        roamingUsedText = (TextView)fragmentView.findViewById(R.id.Roaming_used);
        remainingDataLabel = (TextView)fragmentView.findViewById(R.id.remaining_data_label);
        leftText = (TextView)fragmentView.findViewById(R.id.Left_Text);
        timeButton = (ImageView)fragmentView.findViewById(R.id.time_button);
        dayButtonDrawable = getActivity().getResources().getDrawable(R.drawable.day_button);
        planButtonDrawable = getActivity().getResources().getDrawable(R.drawable.plan_button);
        // The time button icon follows the retained period.
        if(timeRange == BillingPeriod.LASTDAY)
            timeButton.setImageDrawable(dayButtonDrawable);
        else
            timeButton.setImageDrawable(planButtonDrawable);
        timeButton.setOnClickListener(new PlanToggleListener(this));
        // Starts empty; rows arrive from showTrafficData.
        categoryAdapter = new DataManagerAdapter(getActivity(), new ArrayList());
        listView.setAdapter(categoryAdapter);
        categoryAdapter.setFragment(this);
        wifiButton = (Button)fragmentView.findViewById(R.id.wifi_button);
        mobileButton = (Button)fragmentView.findViewById(R.id.mobile_button);
        roamingButton = (Button)fragmentView.findViewById(R.id.roaming_button);
        updateToggleButtons();
        wifiButton.setOnClickListener(this);
        mobileButton.setOnClickListener(this);
        roamingButton.setOnClickListener(this);
        updateWarningState();
        return fragmentView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        logger.debug("onDestroy");
        // Removes a pause receiver that is still waiting for its reply, so it does not stay
        // registered after the fragment is gone.
        if(pauseReceiver != null)
            unregisterPauseReceiver();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        statusReceiver.unregister(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Results from either loader are drawn as they arrive.
        showTrafficData((List)data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Clears the rows so the adapter keeps no data from a reset loader.
        categoryAdapter.setCategories(new ArrayList());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppEvents.logContentView("Tab", "Tab_Data");
        logger.debug("OnResume Called");
        // After a pause, the current period's loader is invalidated just before refreshLoader
        // checks it for stale data. The remaining steps redraw the card, toggles and plan layout,
        // open a pending plan dialog, and start a DataRestrictionCheckTask with this fragment as
        // its DisplayUpdater.
        if(paused)
        {
            paused = false;
            if(timeRange == BillingPeriod.LASTDAY && dayLoader != null)
                dayLoader.invalidate();
            else
            if(timeRange == BillingPeriod.PLAN && planLoader != null)
                planLoader.invalidate();
            refreshLoader(timeRange);
        }
        updateWarningState();
        updateToggleButtons();
        updatePlanLayout();
        if(pendingDataPlanSetting)
            showDataPlanSetting();
        new DataRestrictionCheckTask(getActivity(), this).execute(new Object[1]);
    }
}
