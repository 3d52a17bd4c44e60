/*
 * Lists apps with their cached title and icon, a certificate icon for apps that pin SSL, and a
 * checkbox showing whether pinning handling is on. The static bindRow fills one row from an item
 * and needs no adapter instance. getView reuses or inflates exclusion_list_row and gives it a
 * CertificateToggleListener for the checkbox and a RowClickListener for the row. items, sslInfo
 * and activity are package-visible because those listeners read them, and the toggle listener
 * changes item flags.
 */
package com.pelvitec.vpnui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.ListItem;

import java.util.List;

/**
 * Adapter class to provide a list of apps with the modes
 * 
 */
public final class SslPinningAppAdapter extends BaseAdapter {

	/** LayoutInflater */
	private static LayoutInflater inflater = null;

	private Boolean enabled = true;

	/** List of packages */
	List<AppOptInfo> items;

	/** SSL info */
	DomainSSLInfo sslInfo;

	/**
	 * Read by the row and dialog listeners to show dialogs and start screens.
	 */
	Activity activity;

	/**
	 * Returns the cached app title, or the package name if none is cached.
	 */
	public static String getAppName(AppOptInfo item) {
		ListItem cached = PackageInfoCache.getInstance().getCachedInfo(item.packageName);
		return cached == null ? item.packageName : cached.getTitle();
	}

	/**
	 * Binds an app row to its views and listeners.
	 */
	public static void bindRow(Context context, View row, AppOptInfo item,
			DomainSSLInfo sslInfo, View.OnClickListener l,
			View.OnClickListener l2) {
		CheckBox checkbox = (CheckBox) CachedViewFinder.findCachedView(row,
				R.id.exclusion_checkbox);
		TextView title = (TextView) CachedViewFinder.findCachedView(row,
				R.id.title);
		ImageView icon = (ImageView) CachedViewFinder.findCachedView(row,
				R.id.list_image);
		ImageView certIcon = (ImageView) CachedViewFinder.findCachedView(row,
				R.id.certificate);

		ListItem cached = PackageInfoCache.getInstance().getCachedInfo(item.packageName);
		title.setText(cached == null ? item.packageName : cached.getTitle());
		// A missing cache entry, or an entry with no icon, falls back to the platform default app
		// icon.
		icon.setImageDrawable(cached == null || cached.getIcon() == null ? context
				.getResources().getDrawable(
						android.R.drawable.sym_def_app_icon)
				: cached.getIcon());

		// SSL pinning
		if (item.hasSslPinning()) {
			// Visibility is set in both branches because rows are recycled.
			certIcon.setVisibility(View.VISIBLE);
			if (item.isSslPinningDisabled()) {
				certIcon.setImageDrawable(context.getResources().getDrawable(
						R.drawable.small_certificate_gray));
			} else {
				certIcon.setImageDrawable(context.getResources().getDrawable(
						R.drawable.small_certificate_color));
			}
		} else {
			// INVISIBLE still reserves the icon's space in the row.
			certIcon.setVisibility(View.INVISIBLE);
		}

		// The checkbox follows the disabled flag even for apps without pinning; it is unchecked
		// only when pinning is disabled.
		if (item.isSslPinningDisabled()) {
			checkbox.setChecked(false);
		} else {
			checkbox.setChecked(true);
		}

		// With domain SSL info, or with no checkbox listener, the box is disabled and gets no
		// listener; otherwise it gets l.
		if (sslInfo != null || l == null) {
			checkbox.setEnabled(false);
		} else {
			checkbox.setOnClickListener(l);
		}
		// Replaces any listener left on a recycled row.
		row.setOnClickListener(l2);
	}

	/**
	 * Constructor
	 */
	public SslPinningAppAdapter(Activity activiy, List<AppOptInfo> items,
			DomainSSLInfo sslInfo) {
		this.activity = activiy;
		this.items = items;
		this.sslInfo = sslInfo;
		// The inflater is static, so every instance uses the one set by the most recently built
		// adapter.
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(List<AppOptInfo> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = inflater.inflate(R.layout.exclusion_list_row, null);
		}

		AppOptInfo item = this.items.get(position);

		// Found here so that the toggle listener can swap this image directly.
		ImageView certIcon = (ImageView) CachedViewFinder
		.findCachedView(itemView, R.id.certificate);

		// Built on each bind with this row's position; the listener indexes parent.items at click
		// time, so that position must still match the list.
		CertificateToggleListener l = new CertificateToggleListener(this,
				item.packageName, certIcon, position);
		
		RowClickListener l2 = new RowClickListener(this, position);
		bindRow(activity, itemView, item, sslInfo, l, l2);
		return itemView;
	}
}
