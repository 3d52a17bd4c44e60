/*
 * Turns the restrictions dialog's checked options into a bit mask and, if the service is
 * connected, saves it as the category limit; the badges are refreshed even when saving is skipped
 * or throws.
 */
package com.pelvitec.vpnui.views;

import android.content.DialogInterface;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.datacontrol.CategoryTrafficInfo;

final class ApplyRestrictionsListener implements DialogInterface.OnClickListener {
	final DataTypeFragment frag;
	final boolean[] checked;
	final CategoryTrafficInfo info;
	
	ApplyRestrictionsListener(DataTypeFragment fragment, boolean[] flags, CategoryTrafficInfo data) {
		frag = fragment;
		checked = flags;
		info = data;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			if (ServiceApiManager.getInstance().isConnected()) {
				int newLimit = 0;
				// Bit i mirrors option i, so {false, true, true, false} gives 2 | 4 = 6.
				for (int i = 0; i < 4; i++) {
					if (checked[i]) newLimit |= (1 << i);
				}
				ServiceApiManager.getInstance().setCategoryLimit(info.getCategory(), newLimit);
			}
		} catch (Exception e) { }
		frag.refreshBadges();
	}
}
