/*
 * Shows one app's ad traffic and the hosts it contacted, with counts of scanned and blocked ads.
 * onCreateView reads the package name and traffic totals from the arguments, fills the header from
 * PackageInfoCache, and sets up an empty adapter and a spinner. onActivityCreated then starts the
 * AppDomainLoader for that package, so packageName must already be set. Each load lands in
 * onLoadFinished, and after a pause onResume forces a reload if the loader reports it has expired.
 */
package com.pelvitec.vpnui.views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.asimov.ocengine.common.HostCategoryEntry;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.adapters.PerAppAdblockAdapter;
import com.pelvitec.vpnui.loaders.AppDomainLoader;
import com.pelvitec.vpnui.util.ListItem;
import com.pelvitec.vpnui.util.VpnUtils;

import java.util.ArrayList;
import java.util.List;

public final class PerAppAdsFragment extends Fragment implements LoaderCallbacks<List<HostCategoryEntry>>
{
    private String packageName = null;
    private PerAppAdblockAdapter adapter = null;
    private ListView listView = null;
	private TextView blockedTextLabel = null;
    private TextView scannedTextLabel;
	private ProgressBar progressBar = null;
	private boolean paused = false;
	private AppDomainLoader loader = null;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		packageName = args.getString("key_pkg_name");

		// Both totals default to 0 when missing and are then shown as a literal "0 B"; other
		// values go through the platform's long file-size format.
		final long adData = args.getLong("AD_TRAFFIC");
		final long total = args.getLong("TOTAL_TRAFFIC");

		
		String statsText = String.format("%s: %s  %s: %s", getString(R.string.ad_data), adData == 0 ? "0 B" : Formatter.formatFileSize(getActivity(), adData), 
														   getString(R.string.all),total == 0 ?  "0 B" : Formatter.formatFileSize(getActivity(), total));
		
		
		
		final View layout = inflater.inflate(R.layout.fragment_per_app_ads, container, false);
		
		listView = (ListView)layout.findViewById(R.id.list_day);
		// getCachedInfo may return null; the title then falls back to the package name and the
		// icon to the system default app icon.
		final ListItem item = PackageInfoCache.getInstance().getCachedInfo(packageName);
		final TextView tvLabel = (TextView) layout.findViewById(R.id.package_name);
		
		final TextView statsView = (TextView) layout.findViewById(R.id.txt_stats);
		statsView.setText(statsText);
		
		if (tvLabel != null)
		{
			String label = item != null ? item.getTitle() : packageName;
			
			tvLabel.setText(label);
		}
		
		final ImageView sview = (ImageView) layout.findViewById(R.id.app_icon);
		Drawable icon = item != null ? item.getIcon() : getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		sview.setImageDrawable(icon);
		blockedTextLabel = (TextView) layout.findViewById(R.id.blocked_text_label);
		
		if (blockedTextLabel != null)
		{
			blockedTextLabel.setText("");
		}
		
		scannedTextLabel = (TextView) layout.findViewById(R.id.scanned_text_label);
		
		if (blockedTextLabel != null) 
		{
			blockedTextLabel.setText("");
		}
		
		// Starts empty; onLoadFinished and onResume replace its items together with the current
		// ad-block mode.
		adapter = new PerAppAdblockAdapter(getActivity(), new ArrayList<HostCategoryEntry>(), VpnUtils.getAdBlockMode());
		listView.setAdapter(adapter);
		
		progressBar = (ProgressBar) layout.findViewById(R.id.progress);
		if (progressBar != null)
		{
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
		
		return layout;
	}

	@Override
	public final Loader<List<HostCategoryEntry>> onCreateLoader(int id, Bundle args)
	{
		// Uses the packageName from onCreateView and keeps the loader in the field that onResume
		// checks.
		loader = new AppDomainLoader(getActivity(), packageName);
        
        return loader;
	}

	@Override
	public final void onLoadFinished(Loader<List<HostCategoryEntry>> loader, List<HostCategoryEntry> vals)
	{
		progressBar.setVisibility(ProgressBar.GONE);
		
		int blocked = VpnUtils.getAdBlockMode();
		
		// A mode of 0 shows no hosts and blanks both counters, whatever the loader returned.
		if (blocked == 0)
		{
			vals = new ArrayList<HostCategoryEntry>();
			blockedTextLabel.setText("");
			scannedTextLabel.setText("");
		}
		else
		{
			int total = 0;
			int totalBlocked = 0;
			
			// Totals come from the loader only when it returned rows; an empty result shows 0
			// scanned and 0 blocked.
			if (vals.size() > 0)
			{
				// The cast holds because onCreateLoader only creates AppDomainLoader.
				total = ((AppDomainLoader)loader).getTotalCount();
				totalBlocked = ((AppDomainLoader)loader).getTotalBlocked();
			}
			else
			{
				total = 0;
				totalBlocked = 0;
			}
			
			scannedTextLabel.setText(total + " "+getString(R.string.ads_scanned));
			blockedTextLabel.setText(totalBlocked + " "+getString(R.string.ads_blocked));
		}
		
		adapter.updateItems(vals, blocked);
	}

	@Override
	public final void onLoaderReset(Loader<List<HostCategoryEntry>> loader)
	{
		// On reset the list is emptied, but the counter labels keep their text.
		adapter.updateItems(new ArrayList<HostCategoryEntry>(), VpnUtils.getAdBlockMode());
	}
	
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
	   super.onActivityCreated(savedInstanceState);
	   
	   // Keeping the loader returned here sets the loader field that onResume relies on.
	   loader = (AppDomainLoader) getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public final void onPause()
	{
	   super.onPause();
	   paused = true;
	}
	
	@Override
	public final void onResume()
	{
	   super.onResume();
	   
	   // Only a resume that follows onPause is checked. An expired loader gets an empty list and a
	   // spinner until forceLoad delivers new rows to onLoadFinished.
	   if (paused)
	   {
		   paused = false;
		   
		   if (loader.isExpired())
		   {
			   adapter.updateItems(new ArrayList<HostCategoryEntry>(), VpnUtils.getAdBlockMode());
			   progressBar.setVisibility(ProgressBar.VISIBLE);
			   loader.forceLoad();
		   }
	   }
	}
}
