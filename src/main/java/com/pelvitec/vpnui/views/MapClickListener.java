/*
 * Handles taps on the map of a QoeStatsFragment by finding the first hexagon summary that contains
 * the tapped point, then either opening that summary or toggling map scrolling.
 */
package com.pelvitec.vpnui.views;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelvitec.asimov.ocengine.common.HexagonQoeSummary;

final class MapClickListener implements GoogleMap.OnMapClickListener
{
    final QoeStatsFragment owner;

    MapClickListener(QoeStatsFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onMapClick(LatLng l)
    {
        // While no summaries are loaded, a tap does nothing.
        if (owner.summaries != null)
        {
            for (HexagonQoeSummary summary : owner.summaries)
            {
                if (QoeStatsFragment.isInsideHexagon(owner, summary, l))
                {
                    float score = QoeStatsFragment.qoeOf(owner, summary);
                    // A hexagon with a zero score, or a tap outside every hexagon, toggles
                    // scrolling. A scored hexagon first makes sure scrolling is on and then opens
                    // its summary.
                    if (score == 0.0f)
                    {
                        QoeStatsFragment.toggleMapScroll(owner);
                    }
                    else
                    {
                        if (! owner.mapScrollEnabled)
                        {
                            QoeStatsFragment.toggleMapScroll(owner);
                        }
                        owner.onSummaryClicked(summary);
                    }
                    return;
                }
            }
            QoeStatsFragment.toggleMapScroll(owner);
        }
    }
}
