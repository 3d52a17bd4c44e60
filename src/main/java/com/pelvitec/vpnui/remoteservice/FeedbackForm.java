/*
 * Holds the feedback fields, an email and a Base64-encoded remark, that JsonRequestBody merges
 * into the posted JSON; url is the endpoint FeedbackManager posts to.
 */
package com.pelvitec.vpnui.remoteservice;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

public final class FeedbackForm {
    
    public static String url = "http://dashboard.example:27015/feedback";
    
    Map<String, String> fields = new HashMap<String, String>();
    
    public final String getEmail() {
        String email = fields.get("email");
        return email == null ? "" : email; 
    }
    
    public final void setEmail(String email) {
        fields.put("email", email);
    }
    
    public final Map<String, String> getFields() {
        return fields;
    }
    
    private String getRemark() {
        String remark = fields.get("remark");
        return remark == null ? "" : remark;
    }
    
    // The remark is stored Base64-encoded
    public final void setRemark(String remark) {
        // Flag 0 is Base64.DEFAULT, which can insert line breaks; the bytes come from the platform
        // default charset.
        String remarkB64 = Base64.encodeToString(remark.getBytes(), 0);
        fields.put("remark", remarkB64);
    }
    
    public final boolean isRemarkEmpty() {
        // Tests the encoded text, not the remark as the user typed it.
        return getRemark() == null || getRemark().trim().isEmpty();
    }
    
    @Override
    public final String toString() {
        return "email:" + this.getEmail() + "," + "remark:" + this.getRemark();
    }

}
