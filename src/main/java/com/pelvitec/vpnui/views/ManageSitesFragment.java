package com.pelvitec.vpnui.views;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.vpnui.activity.ManageSitesScreen;
import com.pelvitec.vpnui.adapters.DomainListAdapter;
import com.pelvitec.vpnui.loaders.DomainSslLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Sites (registrable domains) with their SSL setting, for the app of the host ManageSitesScreen,
 * loaded by DomainSslLoader.
 */
public final class ManageSitesFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    private DomainListAdapter adapter = null;

    public ManageSitesFragment() {
        super();
    }

    private AppOptInfo appOptInfo() {
        return (getActivity() instanceof ManageSitesScreen) ? ((ManageSitesScreen) getActivity()).getAppOptInfo() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (adapter == null) {
            adapter = new DomainListAdapter(getActivity(), new ArrayList<DomainSSLInfo>(), appOptInfo());
            setListAdapter(adapter);
        }
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new DomainSslLoader(getActivity(), appOptInfo());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        adapter.setDomains((List<DomainSSLInfo>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.setDomains(new ArrayList<DomainSSLInfo>());
    }
}
