/*
 * Loads the cookie list for a CookieDetailActivity off the UI thread and groups it by app under
 * the activity's cookie-group domain. On completion it installs a TrackerListAdapter of app rows
 * into the activity's list view.
 */
package com.pelvitec.vpnui.activity;

import android.os.AsyncTask;

import com.pelvitec.vpnui.adapters.TrackerListAdapter;
import com.pelvitec.vpnui.adapters.TrackerType;

import java.util.List;

final class CookieDetailTask extends AsyncTask<Object,Object,Object> {

        final CookieDetailActivity activity;

        CookieDetailTask(CookieDetailActivity activity){
            this.activity = activity;
        }
        /*
         *  (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(Object... params) {
            final List cookies = activity.loadCookies();
            return CookieDetailActivity.groupByApp(activity.cookieGroup.getDomain(), cookies);
        }

        @Override
        protected void onPostExecute(Object result){
            // onPostExecute runs on the UI thread, which is why the adapter is built and attached
            // here rather than in doInBackground.
            List info = (List)result;
            
            final TrackerListAdapter adapter = new TrackerListAdapter(activity, info, TrackerType.App);
            adapter.setCallback(null);
            activity.listView.setAdapter(adapter);
        }

    }
