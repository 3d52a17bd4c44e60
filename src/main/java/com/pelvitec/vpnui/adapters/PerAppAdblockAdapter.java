/*
 * Backs a list of host entries, each row showing the host, the entry's category value as the
 * scanned count and its protocol value as the blocked count. A progress bar per row draws both
 * counts against the largest category value across the list. updateItems swaps the list,
 * recomputes that maximum and asks the list view to redraw.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.asimov.ocengine.common.HostCategoryEntry;
import com.pelvitec.oc.R;

import java.util.List;

public final class PerAppAdblockAdapter extends BaseAdapter
{
    private static LayoutInflater inflater = null;
    private Activity activity;
    private List<HostCategoryEntry> items;
    /**
     * Largest getCategory() value over the items, used as every row's bar maximum; stays 0 for an
     * empty list because the scan finds nothing.
     */
    private int maxValue = 0;
    private int mode = 1;

    public PerAppAdblockAdapter( Activity activityParam, List<HostCategoryEntry> statsParam, int modeParam )
    {
        this.mode = modeParam;
        activity = activityParam;
        items = statsParam;
        inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public final void updateItems( List<HostCategoryEntry> statsParam, int modeParam )
    {
        this.mode = modeParam;
        items = statsParam;

        // Scans every entry so each bar is scaled against the top row; e.g. values 40, 10 and 25
        // give 40, so the row with 10 fills a quarter of its bar.
        int maxValueTmp = 0;
        for (HostCategoryEntry entry : items)
        {
            int val = entry.getCategory();
            maxValueTmp = Math.max(val, maxValueTmp);
        }
        maxValue = maxValueTmp;

        notifyDataSetChanged();
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem( int position )
    {
        return items.get( position );
    }

    public long getItemId( int position )
    {
        return position;
    }

    public View getView( int position, View convertView, ViewGroup parent )
    {
        TextView titleView;
        TextView adsScannedView;
        TextView adsBlickedView;
        ProgressBar progressBar;

        View view = convertView;

        // Only a null convertView is inflated; a recycled row keeps its old views, so every text
        // and progress value below is set again on each call.
        if( view == null )
        {
            view = inflater.inflate( R.layout.per_app_adblock_list_row, null );
        }

        titleView = (TextView) ViewTagLookup.findView( view, R.id.title );
        adsBlickedView = (TextView) ViewTagLookup.findView( view, R.id.saved_battery );
        adsScannedView = (TextView) ViewTagLookup.findView( view, R.id.used_battery );
        progressBar = (ProgressBar) ViewTagLookup.findView( view, R.id.savings_bar );
        HostCategoryEntry currItem = items.get( position );

        titleView.setText( currItem.getHost() );

        // The category value drives the scanned text and the secondary progress, and the protocol
        // value drives the blocked text and the primary progress.
        int adCategory = currItem.getCategory();
        int adProtocol = currItem.getProtocol();

        adsScannedView.setText(adCategory + " " + activity.getString(R.string.ads_scanned));
        adsBlickedView.setText(adProtocol + " " + activity.getString(R.string.ads_blocked));

        // The maximum is set before either progress value so both are measured against the
        // list-wide scale.
        progressBar.setMax( maxValue );
        progressBar.setSecondaryProgress( adCategory );
        progressBar.setProgress( adProtocol );

        return view;
    }

}
