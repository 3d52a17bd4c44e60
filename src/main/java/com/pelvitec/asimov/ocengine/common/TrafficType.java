/*
 * Kinds of traffic, each holding a fixed display label that getLabel returns unchanged. Nothing in
 * this enum maps between kinds and codes.
 */
package com.pelvitec.asimov.ocengine.common;

public enum TrafficType {

  ALL_TRAFFIC("All Data"), BACKGROUND_TRAFFIC("Background Data"), VIDEO_TRAFFIC("Videos"), IMAGE_TRAFFIC(
      "Images"), AUDIO_TRAFFIC("Audio"), AD_TRAFFIC("Ads");

  private String label;

  private TrafficType(String label) {
    this.label = label;
  }

  public final String getLabel() {
    return label;
  }

}
