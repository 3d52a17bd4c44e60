/*
 * Saves the user's email and turns a FeedbackForm into a JSON post handed to DataPoster. submit
 * stores the form's email under Feedback.email, builds the body with device info from
 * ServiceApiManager when that is available, and queues it. getSavedEmail reads the saved value
 * back and falls back to a Google account name.
 */
package com.pelvitec.vpnui.remoteservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.pelvitec.app.ServiceApiManager;
import com.pelvitec.crypto.TaggedLogger;

import java.util.Map;

public class FeedbackManager {
    
    private static final TaggedLogger LOG = TaggedLogger.getInstance(FeedbackManager.class);

    private Context context;

	public FeedbackManager(Context context) {
		this.context = context;
	}

    public final String getSavedEmail() {
        String email = context.getSharedPreferences("Feedback", Context.MODE_PRIVATE)
                        .getString("Feedback.email", null);
        // The fallback applies only when nothing was saved; a saved empty string is returned as
        // is, and submit saves "" when the form has no email.
        if (email == null) {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            for(Account account: accounts) {
                if(Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        }
        
        return email;
    }
    
    @SuppressWarnings("unchecked")
    public final void submit(FeedbackForm form, FeedbackCallback callback) {
        //Save the email in preferences
        String email = form.getEmail();
        SharedPreferences.Editor editor = context.getSharedPreferences("Feedback", Context.MODE_PRIVATE).edit();
        editor.putString("Feedback.email", email);
        // commit writes synchronously, so the email is stored before the post is queued.
        editor.commit();
        
        //Send the form to service
        RequestBody body;
        DataPoster postDataService = DataPoster.getInstance();
        try {
        	Map<String, String> profile = (Map<String, String>) ServiceApiManager.getInstance().getDeviceInfo();
            body = new JsonRequestBody(profile, form);
		} catch (Exception e) {
            // A failure to get device info still sends the form, just without profile fields.
            LOG.warnWithThrowable("Failed to get profile from service while submit feedback.", e);
            body = new JsonRequestBody(null, form);
		}
        postDataService.post(FeedbackForm.url, body, callback);
    }
}
