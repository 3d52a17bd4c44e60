/*
 * Shows the interception patterns in a list whose rows follow one shared enabled state. The
 * adapter starts empty, and that state comes from the service's SSL intercept flag. A loader with
 * id 0 fetches the SSL_intercept_pattern entries. Each finished load replaces the adapter's rows,
 * and a loader reset clears them. The activity calls setIntercepting when the user flips
 * interception.
 */
package com.pelvitec.vpnui.ssl;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;
import com.pelvitec.vpnui.adapters.AppListAdapter;
import com.pelvitec.vpnui.loaders.DataCheckTask;

import java.util.ArrayList;
import java.util.List;

public final class PatternsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Null until onActivityCreated runs, so setIntercepting is ignored before the fragment is
	 * attached and created.
	 */
	private AppListAdapter adapter = null;

	public PatternsFragment() {
		super();
	}

	public final void setIntercepting(final boolean enabled) {
		if (adapter != null) {
			adapter.setEnabled(enabled);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set initial apps
		boolean isInterceptEnabled = false;
		try {
			// If the service call throws, the list starts in the disabled state.
			isInterceptEnabled = ServiceApiManager.getInstance().isSslInterceptEnabled();
		} catch (Exception ex) {}
		// Only the first onActivityCreated creates and installs the adapter; later calls reuse it.
		if (adapter == null) {
			adapter = new AppListAdapter(this.getActivity(), new ArrayList<App>(), TYPE.SSL_intercept_pattern, isInterceptEnabled);
			setListAdapter(adapter);
		}
		// With a loader for id 0 already present, initLoader reuses it and may hand its last
		// result straight to onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final Loader<List<App>> onCreateLoader(final int id, final Bundle args) {
		return new DataCheckTask(this.getActivity(), TYPE.SSL_intercept_pattern);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onLoadFinished(final Loader loader, final Object apps) {
        // The unchecked cast depends on the loader made in onCreateLoader producing a List of App.
        final List<App> list = (List<App>) apps;
        adapter.setApps(list);
    }

	@Override
	public final void onLoaderReset(final Loader loader) {
        // Swaps in an empty list so the adapter never holds the rows of a reset loader.
        adapter.setApps(new ArrayList<App>());
    }

}
