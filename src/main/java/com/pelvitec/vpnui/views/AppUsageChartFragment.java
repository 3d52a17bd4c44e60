/*
 * Shows a stacked chart of saved and used minutes for one app, with the app's icon, title and an
 * optional SSL label. onCreateView reads the arguments, fills the header and shows a progress bar.
 * onActivityCreated then starts loader 0, a UsageDataLoader built from the time range and package
 * name. onLoadFinished builds the chart once, in a day layout or another layout, and adds it to
 * the container. chartColors and timeRange are static, so the most recent onCreateView sets them
 * for every instance.
 */
package com.pelvitec.vpnui.views;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.loaders.UsageData;
import com.pelvitec.vpnui.loaders.UsageDataLoader;
import com.pelvitec.vpnui.util.ListItem;

import java.util.Iterator;
import java.util.List;

import org.achartengine.b_2;

public final class AppUsageChartFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Each label names the series at the same index in buildDataset, in the same order as
     * chartColors: "Saved" takes index 0 and "Used" takes index 1.
     */
    private static final String[] legendLabels = {"Saved", "Used"};
    private static int[] chartColors;
    /**
     * Can be null when the arguments lack "key_time_range"; onLoadFinished then takes its non-day
     * branch.
     */
    private static BillingPeriod timeRange;
    /**
     * Stays null until the first load finishes; once it is set, later onLoadFinished calls change
     * nothing.
     */
    private b_2 chartView;
    private String packageName = null;
    private boolean sslIntercept = false;
    LinearLayout chartContainer;
    ProgressBar progressBar = null;
    ImageView appIcon = null;
    TextView titleView = null;

    /**
     * For each label i, builds a series named labels[i] from the int[] at series.get(i), adding
     * its values in order. series must hold at least labels.length int[] entries, or the get or
     * the cast throws.
     */
    private static org.achartengine.b.c buildDataset(String[] labels, List series) {
        org.achartengine.b.c dataset = new org.achartengine.b.c();
        int labelCount = labels.length;
        for (int i = 0; i < labelCount; i++) {
            org.achartengine.b.a_2 dce = new org.achartengine.b.a_2(labels[i]);
            int[] vals = (int[]) series.get(i);
            for (int val : vals) {
                dce.a(val);
            }
            dataset.a(dce.a());
        }
        return dataset;
    }

    /**
     * Makes one sub-renderer per colour in array order, so the i-th series built by buildDataset
     * is drawn with colours[i].
     */
    private static org.achartengine.c.d buildRenderer(int[] colours) {
        org.achartengine.c.d dmr = new org.achartengine.c.d();
        dmr.e(16F);
        dmr.a(20F);
        dmr.b(15F);
        dmr.c(15F);
        int labelCount = colours.length;
        for (int i = 0; i < labelCount; i++) {
            org.achartengine.c.c dr = new org.achartengine.c.c();
            dr.a(colours[i]);
            dmr.a(dr);
        }
        return dmr;
    }

    /**
     * Holds the settings both chart layouts share; isDay changes only the third of the four ints,
     * 70 for day and 45 otherwise.
     */
    private void styleRenderer(org.achartengine.c.d dmr, boolean isDay) {
        dmr.a("");
        dmr.b("Minutes");
        dmr.o();
        dmr.p();
        dmr.y();
        dmr.Z();
        dmr.f();
        dmr.l(Color.argb(0, 1, 1, 1));
        dmr.i();
        dmr.ai();
        dmr.aj();
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes are given in sp, so they follow the user's font scale; at a scaled density of 2.0,
        // 18 sp gives 36 px and 10 sp gives 20 px.
        float titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, dm);
        float axisSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, dm);
        dmr.a(new int[]{
            35, 50, isDay ? 70 : 45, 35
        });
        
        dmr.I();
        dmr.t();
        dmr.a(titleSize);
        dmr.b(axisSize);
        dmr.e(axisSize);
        dmr.c(axisSize);
    }

    /**
     * Starting the loader here means onCreateView has already set packageName and timeRange, which
     * onCreateLoader reads. If loader 0 already exists, it is reused and onCreateLoader is not
     * called again.
     */
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    public final Loader onCreateLoader(int id, Bundle args) {
        return new UsageDataLoader(getActivity(), timeRange, packageName);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.activity_solo_app_settings, container, false);
        Bundle args = getArguments();
        // getArguments() must not be null. A missing package name becomes "", and that is also
        // used for the cache lookup and the fallback title.
        packageName = args.getString("key_pkg_name", "");
        sslIntercept = args.getBoolean("key_ssl_intercept", false);
        chartColors = new int[] {
            getResources().getColor(R.color.savedMinutesColor),
            getResources().getColor(R.color.usedMinutesColor)
        };
        
        TextView sslLabel = (TextView) v.findViewById(R.id.ssl_text);
        // The label text changes only when the view exists and interception is on; otherwise the
        // layout's own text stays.
        if (sslLabel != null && sslIntercept) {
            sslLabel.setText(R.string.ssl_interception);
        }

        timeRange = (BillingPeriod) args.getSerializable("key_time_range");
        chartContainer = (LinearLayout) v.findViewById(R.id.chart);
        // A null result (package not cached) falls back to the system default app icon and to the
        // raw package name as the title.
        ListItem listItem = PackageInfoCache.getInstance().getCachedInfo(packageName);

        appIcon = (ImageView) v.findViewById(R.id.app_icon);
        if (appIcon != null) {
            appIcon.setImageDrawable(listItem != null ? listItem.getIcon() :  getResources().getDrawable(android.R.drawable.sym_def_app_icon));
        }

        titleView = (TextView) v.findViewById(R.id.app_title);
        if (titleView != null) {
            titleView.setText(listItem != null ? listItem.getTitle() : packageName);
        }

        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        if (progressBar != null) {
            // Stays visible until the first onLoadFinished hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
        return v;
    }

    public final void onLoadFinished(Loader loader, Object data) {
        // Labels are numbered from 1, so labels ["a","b"] are passed as (1,"a") and (2,"b").
        int labelCount = 1;
        UsageData usageData = (UsageData) data;
        if (chartView == null) {
            progressBar.setVisibility(View.GONE);
            if (timeRange == BillingPeriod.LASTDAY) {
                org.achartengine.b.c dataset = buildDataset(legendLabels, usageData.getSeries());
                org.achartengine.c.d dmr = buildRenderer(chartColors);
                // Both bounds come from getMaxX(); with maxX 40 this passes 15 and 40, and the
                // arrays below become {0,40,0,maxY} and {15,40,0,50}.
                dmr.a((double) (usageData.getMaxX() - 25));
                dmr.b((double) usageData.getMaxX());
                dmr.c((double) usageData.getMaxY());
                dmr.Q();
                dmr.a(new double[] {
                    0.0D, usageData.getMaxX(), 0.0D, usageData.getMaxY()
                });
                dmr.b(new double[] {
                    usageData.getMaxX() - 25, usageData.getMaxX(), 0.0D, 50D
                });
                for (Iterator it = usageData.getLabels().iterator(); it.hasNext(); labelCount++) {
                    String str = (String) it.next();
                    dmr.a(labelCount, str);
                }

                // Shared styling is applied after the values derived from the data, and before the
                // branch's own true/false call.
                styleRenderer(dmr, true);
                dmr.a(true);
                dmr.X();
                chartView = org.achartengine.a_2.a(getActivity(), dataset, dmr, org.achartengine.a.c.STACKED);
            } else {
                org.achartengine.b.c dataset = buildDataset(legendLabels, usageData.getSeries());
                org.achartengine.c.d dmr = buildRenderer(chartColors);
                // Unlike the day branch, the lower value is fixed at 0 and no extra arrays are
                // set.
                dmr.a(0.0D);
                dmr.b((double) usageData.getMaxX());
                dmr.c((double) usageData.getMaxY());
                dmr.Q();
                for (Iterator it = usageData.getLabels().iterator(); it.hasNext(); labelCount++) {
                    String str = (String) it.next();
                    dmr.a(labelCount, str);
                }

                styleRenderer(dmr, false);
                dmr.a(false);
                dmr.X();
                chartView = org.achartengine.a_2.a(getActivity(), dataset, dmr, org.achartengine.a.c.STACKED);
            }
            // If the layout has no R.id.chart, the chart is still built and stored in chartView,
            // but it is never shown.
            if (chartContainer != null) {
                chartContainer.addView(chartView);
            }
        }
    }

    /**
     * Nothing is cleared on reset; a chart already built stays in the container.
     */
    public final void onLoaderReset(Loader loader) {

    }
}
