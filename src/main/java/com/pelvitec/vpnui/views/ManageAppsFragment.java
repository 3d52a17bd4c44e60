package com.pelvitec.vpnui.views;

import android.app.ListFragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.common.AppOptInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.crypto.TaggedLogger;
import com.pelvitec.oc.R;
import com.pelvitec.vpnui.activity.ManageAppsScreen;
import com.pelvitec.vpnui.adapters.SslPinningAppAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Apps with their SSL pinning switch, for the domain of the host ManageAppsScreen (or all apps
 * when it has none). The list is read from the service on every resume, off the UI thread.
 */
public final class ManageAppsFragment extends ListFragment {

    private static final TaggedLogger log = TaggedLogger.getInstance(ManageAppsFragment.class);

    private SslPinningAppAdapter adapter = null;
    private AppListMode mode = AppListMode.ALLAPPS;

    public ManageAppsFragment() {
        super();
    }

    private DomainSSLInfo domainInfo() {
        return (getActivity() instanceof ManageAppsScreen) ? ((ManageAppsScreen) getActivity()).getDomainInfo() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.getSerializable(getString(R.string.arg)) != null) {
            mode = (AppListMode) args.getSerializable(getString(R.string.arg));
        }
        if (adapter == null) {
            adapter = new SslPinningAppAdapter(getActivity(), new ArrayList<AppOptInfo>(), domainInfo());
            setListAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new OptInfoLoadTask().execute();
    }

    private final class OptInfoLoadTask extends AsyncTask<Void, Void, List<AppOptInfo>> {
        @Override
        protected List<AppOptInfo> doInBackground(Void... params) {
            ServiceApiManager.getInstance().waitForConnection();
            try {
                List<AppOptInfo> infos = ServiceApiManager.getInstance().getOptInfos(domainInfo());
                return (infos == null) ? new ArrayList<AppOptInfo>() : infos;
            } catch (Exception e) {
                log.warn("Failed to get the apps (" + mode + "): " + e.getMessage());
                return new ArrayList<AppOptInfo>();
            }
        }

        @Override
        protected void onPostExecute(List<AppOptInfo> infos) {
            if (adapter != null && isAdded()) {
                adapter.setItems(infos);
            }
        }
    }
}
