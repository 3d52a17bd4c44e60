package com.pelvitec.vpnui.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.profilingNprivacy.TYPE;

import java.util.ArrayList;
import java.util.List;

/**
 * Framework loader of the service's apps of one TYPE (the SSL intercept apps or patterns). A failed
 * or null answer gives an empty list. The last list is cached until the loader is reset.
 */
public final class DataCheckTask extends AsyncTaskLoader<List<App>>
{
    private final TYPE type;
    private List<App> apps = null;

    public DataCheckTask(Context context, TYPE type)
    {
        super(context);
        this.type = type;
    }

    @Override
    public List<App> loadInBackground()
    {
        ServiceApiManager.getInstance().waitForConnection();
        List<App> result = null;
        try {
            result = ServiceApiManager.getInstance().getApps(type);
        } catch (Exception x) { }
        return (result == null) ? new ArrayList<App>() : result;
    }

    @Override
    public void deliverResult(List<App> data)
    {
        apps = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (apps != null) {
            deliverResult(apps);
        }
        if (apps == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        cancelLoad();
        apps = null;
    }
}
