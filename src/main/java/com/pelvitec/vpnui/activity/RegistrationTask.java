/*
 * Background task that records a completed registration twice, as a Facebook registration event
 * and as a provisioning app event sent through ServiceApiManager. Both calls are kept off the UI
 * thread.
 */
package com.pelvitec.vpnui.activity;

import android.os.AsyncTask;

import com.pelvitec.app.ServiceApiManager;

final class RegistrationTask extends AsyncTask<Void,Void,Object>{

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(Void... params) {
            AppEvents.logger.logEvent("fb_mobile_complete_registration");
            ServiceApiManager.getInstance().reportAppEvent("Provisioning", "Prov_Registration_Completed");
            return null;
        }

    }
