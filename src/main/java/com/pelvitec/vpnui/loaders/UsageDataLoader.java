package com.pelvitec.vpnui.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppTimeSavedDetail;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Framework loader of one app's used and saved minutes: 24 hourly bars for LASTDAY, 7 daily bars
 * for any other period, the newest last. Each time-saved record of the app counts in the bar of
 * its start time. A failed query gives empty bars.
 */
public final class UsageDataLoader extends AsyncTaskLoader<UsageData>
{
    private final BillingPeriod period;
    private final String packageName;
    private UsageData data = null;

    public UsageDataLoader(Context context, BillingPeriod period, String packageName)
    {
        super(context);
        this.period = period;
        this.packageName = packageName;
    }

    @Override
    public UsageData loadInBackground()
    {
        ServiceApiManager.getInstance().waitForConnection();
        final boolean day = (period == BillingPeriod.LASTDAY);
        final int bars = day ? 24 : 7;
        final long barMs = day ? 1000L * 60 * 60 : 1000L * 60 * 60 * 24;

        // The last bar is the current hour (or today), starting at its first millisecond.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!day) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        calendar.add(day ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, -(bars - 1));
        final long start = calendar.getTimeInMillis();

        List<String> labels = new ArrayList<String>();
        SimpleDateFormat format = new SimpleDateFormat(day ? "H" : "EEE", Locale.getDefault());
        Calendar label = (Calendar) calendar.clone();
        for (int i = 0; i < bars; i++) {
            labels.add(format.format(new Date(label.getTimeInMillis())));
            label.add(day ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, 1);
        }

        int[] saved = new int[bars];
        int[] used = new int[bars];
        try {
            List<AppTimeSavedDetail> details = ServiceApiManager.getInstance().getTimeSavedHourly(start, System.currentTimeMillis(), null);
            if (details != null) {
                for (AppTimeSavedDetail detail : details) {
                    if (!packageName.equals(detail.packageName) || detail.startTime < start) {
                        continue;
                    }
                    // Days are counted on the calendar, so a daylight saving change does not shift bars.
                    int index;
                    if (day) {
                        index = (int) ((detail.startTime - start) / barMs);
                    } else {
                        Calendar when = Calendar.getInstance();
                        when.setTimeInMillis(detail.startTime);
                        index = 0;
                        Calendar bar = (Calendar) calendar.clone();
                        while (index < bars - 1) {
                            bar.add(Calendar.DAY_OF_MONTH, 1);
                            if (when.before(bar)) {
                                break;
                            }
                            index++;
                        }
                    }
                    if (index >= 0 && index < bars) {
                        saved[index] += detail.savedMinutes;
                        used[index] += detail.usedMinutes;
                    }
                }
            }
        } catch (Exception x) { }
        return new UsageData(saved, used, labels);
    }

    @Override
    public void deliverResult(UsageData result)
    {
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (data != null) {
            deliverResult(data);
        }
        if (data == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        cancelLoad();
        data = null;
    }
}
