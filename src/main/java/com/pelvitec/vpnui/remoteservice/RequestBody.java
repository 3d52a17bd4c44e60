/*
 * Supplies the text DataPoster sends as the JSON POST entity.
 */
package com.pelvitec.vpnui.remoteservice;

public interface RequestBody {

    public String getBody();
}
