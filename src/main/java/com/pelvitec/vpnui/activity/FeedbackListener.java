/*
 * FeedbackCallback implementation with no methods of its own that only holds a reference to its
 * FeedbackActivity.
 */
package com.pelvitec.vpnui.activity;

import com.pelvitec.vpnui.remoteservice.FeedbackCallback;

final class FeedbackListener implements FeedbackCallback {
        final FeedbackActivity activity;

        FeedbackListener(FeedbackActivity a){
            activity = a;
        }

    }
