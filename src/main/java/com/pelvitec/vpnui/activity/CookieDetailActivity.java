/*
 * Detail screen for one blocked-cookie group. A CookieSummary and a BillingPeriod arrive as
 * serialized intent extras, put there by start. The summary is drawn in the header row, and an
 * initially empty app list is bound to a TrackerListAdapter before CookieDetailTask is started.
 * loadCookies fetches blocked cookies for the chosen period, and groupByApp turns them into one
 * sorted summary per app.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.CookieSummary;
import com.pelvitec.asimov.ocengine.profilingNprivacy.AppCookieBlockedInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.CookieBlockedInfo;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.adapters.TrackerListAdapter;
import com.pelvitec.vpnui.adapters.TrackerType;
import com.pelvitec.vpnui.sorting.Comparators;
import com.pelvitec.vpnui.views.BillingPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CookieDetailActivity extends Activity {
	// Fields
	BillingPeriod timeFilter;
	CookieSummary cookieGroup;

	private TrackerListAdapter adapter;
	ListView listView;

	/**
	 * The window ends now and starts one day back for LASTDAY and seven days back for any other
	 * filter, null included. For LASTDAY the start is now minus 86,400,000 ms; otherwise it is now
	 * minus 604,800,000 ms, which still fits in int arithmetic. A failing service call yields an
	 * empty list instead of an exception.
	 */
	final List<AppCookieBlockedInfo> loadCookies() {
		final List<AppCookieBlockedInfo> cookies;
		final long currentTime = System.currentTimeMillis();
		long startTime = currentTime;
		if (this.timeFilter == BillingPeriod.LASTDAY) {
			startTime -= 1 * 24 * 3600 * 1000;
		} else {
			startTime -= 7 * 24 * 3600 * 1000;
		}
		try {
			cookies = ServiceApiManager.getInstance().getCookieBlockedInfo(
					startTime, currentTime);
		} catch (final Exception e) {
			return new ArrayList<AppCookieBlockedInfo>();
		}
		return cookies;

	}

	// Collects, per app, the blocked cookies whose domain contains the given text, sorted
	static List<CookieSummary> groupByApp(final String domain,
			final List<AppCookieBlockedInfo> cookieApps) {
		// Keyed by app name, so two entries with the same name merge into one summary.
		final HashMap<String, CookieSummary> byApp = new HashMap<String, CookieSummary>();
		for (final AppCookieBlockedInfo appInfo : cookieApps) {
			for (final CookieBlockedInfo cookieInfo : appInfo.getCookieBlockedInfo()) {
				// This is a substring match: a domain of "ads.com" also matches "img.ads.com", and
				// an empty string matches every cookie.
				if (cookieInfo.getDomainName().contains(domain)) {
					CookieSummary summary = byApp.get(appInfo.getAppName());
					if (summary == null) {
						summary = new CookieSummary(appInfo.getAppName());
						byApp.put(appInfo.getAppName(), summary);
					}
					summary.addInfo(cookieInfo);
				}
			}
		}
		final List<CookieSummary> result = new ArrayList<CookieSummary>(byApp.values());
		// HashMap order is arbitrary, so the result is sorted by Comparators.COOKIE_SUMMARY to
		// give a fixed order.
		Collections.sort(result, Comparators.COOKIE_SUMMARY);
		return result;
	}

	public static void start(final Context context,
			final CookieSummary mainCookie,
			final BillingPeriod lastDay) {
		final Intent intent = new Intent(context, CookieDetailActivity.class);
		intent.putExtra("mainCookie", mainCookie);
		intent.putExtra("timeFilter", lastDay);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activiy_cookie_detail);
		// get
		final Intent intent = this.getIntent();
		this.cookieGroup = (CookieSummary) intent
				.getSerializableExtra("mainCookie");
		this.timeFilter = (BillingPeriod) intent
				.getSerializableExtra("timeFilter");

		// bind
		final View mainBar = this.findViewById(R.id.mainBar);
		mainBar.setBackgroundResource(R.drawable.stats_divider);
		TrackerListAdapter.bindRow(TrackerType.Cookie, this, mainBar,
				this.cookieGroup, 0, null, null);

		// init
		this.listView = (ListView) this.findViewById(R.id.listViewCookieDetail);
		this.adapter = new TrackerListAdapter(this,
				new ArrayList<CookieSummary>(), TrackerType.App);

		// The adapter receives the time filter through setHost.
		this.adapter.setHost(this.timeFilter);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AppCookiesClickListener(this));
		// load
		new CookieDetailTask(this).execute((Void) null);

	}

}
