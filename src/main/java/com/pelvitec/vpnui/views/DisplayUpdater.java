package com.pelvitec.vpnui.views;

import android.graphics.drawable.Drawable;

/**
 * Warning card of a home tab. DataRestrictionCheckTask fills it when background data is
 * restricted, and hands itself over through showSummary for the card's action button.
 */
public interface DisplayUpdater {
    void setFlag(boolean visible);

    void showEntry(String title, CharSequence description, String buttonText, boolean buttonVisible);

    void setIcon(Drawable icon);

    void showSummary(DataRestrictionCheckTask task);
}
