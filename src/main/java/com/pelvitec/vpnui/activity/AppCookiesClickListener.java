package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pelvitec.asimov.ocengine.common.CookieSummary;

/**
 * Opens the trackers of the tapped app (AppCookiesScreen) from a tracker's detail list, whose rows
 * are per-app summaries named by package.
 */
final class AppCookiesClickListener implements AdapterView.OnItemClickListener {

    final CookieDetailActivity activity;

    AppCookiesClickListener(CookieDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final CookieSummary app = (CookieSummary) parent.getItemAtPosition(position);
        final Intent intent = new Intent(activity, AppCookiesScreen.class);
        intent.putExtra("key_pkg_name", app.getDomain());
        activity.startActivity(intent);
    }
}
