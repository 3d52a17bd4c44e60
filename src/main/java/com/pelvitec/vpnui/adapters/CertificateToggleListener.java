/*
 * Turns SSL pinning handling for one app on or off when its row checkbox is clicked, using the
 * checkbox's new checked state. Checked removes the package from ServiceApiManager's bypass list,
 * shows the colour certificate icon and clears the pinning-disabled flag on the adapter's item at
 * this position. Unchecked adds the package to the bypass list, shows the grey icon and sets that
 * flag. If anything throws, the checkbox and icon are reverted.
 */
package com.pelvitec.vpnui.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.pelvitec.app.PackageInfoCache;
import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.util.ListItem;

final class CertificateToggleListener implements View.OnClickListener {

	ImageView certicon;
	String packageName = null;
	int position;
	ListItem item;
	final SslPinningAppAdapter parent;

	public CertificateToggleListener(SslPinningAppAdapter parent, String packageName,
			ImageView certicon, int position) {
		this.parent = parent;
		this.packageName = packageName;
		this.item = PackageInfoCache.getInstance().getCachedInfo(packageName);
		this.certicon = certicon;
		this.position = position;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onClick(View v) {
		CheckBox cb = (CheckBox) v;
		// A CheckBox toggles itself before onClick runs, so this is already the new state.
		boolean state = cb.isChecked();
		// Kept so that the icon can be put back if the change fails.
		Drawable olddrawable = this.certicon.getDrawable();

		try {
			if (state == true) {
				// Enable App feature

				ServiceApiManager.getInstance().removeBypassApp(
						this.packageName);
				certicon
				.setImageDrawable(v
						.getContext()
						.getResources()
						.getDrawable(
								R.drawable.small_certificate_color));
				// Bit 2 marks SSL pinning as disabled
				parent.items.get(position).flags &= ~AppOptInfo.FLAG_SSL_PINNING_DISABLED;

			} else {
				ServiceApiManager.getInstance().addBypassApp(
						this.packageName);
				certicon.setImageDrawable(v.getContext().getResources()
						.getDrawable(R.drawable.small_certificate_gray));
				// The flag is changed last, so a throw from the bypass call or the icon update
				// leaves the item's flags as they were.
				parent.items.get(position).flags |= AppOptInfo.FLAG_SSL_PINNING_DISABLED;

			}
		} catch (Exception e) {
			cb.setOnClickListener(null);
			// Reverts the checkbox to the state it had before the click.
			cb.setChecked(!state);
			certicon.setImageDrawable(olddrawable);
			cb.setOnClickListener(this);
		}
	}
}
