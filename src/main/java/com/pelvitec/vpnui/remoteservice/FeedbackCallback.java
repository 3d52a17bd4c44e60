/*
 * Marker type for the callback passed with each feedback post.
 */
package com.pelvitec.vpnui.remoteservice;

public interface FeedbackCallback {
}
