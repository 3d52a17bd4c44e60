/*
 * Serialises device profile fields and form fields into one JSON object.
 */
package com.pelvitec.vpnui.remoteservice;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class JsonRequestBody implements RequestBody {

    private Map<String, String> extras;

    private FeedbackForm feedback;
    
    public JsonRequestBody(Map<String, String> extras, FeedbackForm feedback) {
        this.extras = extras;
        this.feedback = feedback;
    }

    @Override
    public final String getBody() {

        // The profile may be missing when it could not be fetched from the service
        Map<String, String> jsonMap = extras == null
                ? new HashMap<String, String>()
                : new HashMap<String, String>(extras);
        
        // Form fields overwrite profile entries with the same key, and ts overwrites both.
        jsonMap.putAll(feedback.getFields());
        
        // Set on every call, so each retry from DataPoster carries a fresh timestamp.
        jsonMap.put("ts", "" + System.currentTimeMillis());
        return new JSONObject(jsonMap).toString();
    }
}
