/*
 * Background task that reads the "type" and "id" extras of every Intent passed to execute. It
 * reports each pair twice: as a content-view event to the Facebook logger and as an app event to
 * ServiceApiManager.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelvitec.app.ServiceApiManager;

final class ContentViewTask extends AsyncTask <Intent,Intent,Object>{

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Object doInBackground(Intent... params) {
            for(Intent contentIntent : params){
                String type = contentIntent.getStringExtra("type");
                String id = contentIntent.getStringExtra("id");
                Bundle param = new Bundle();
                param.putString("fb_content_type", type);
                param.putString("fb_content_id", id);
                AppEvents.logger.logEvent("fb_mobile_content_view", param);
                // Both reports run on the worker thread; a missing extra reaches them as null.
                ServiceApiManager.getInstance().reportAppEvent(type, id);
            }
            return null;
        }

    }
