package com.pelvitec.vpnui.loaders;

import java.util.ArrayList;
import java.util.List;

/**
 * Minutes of one app per hour (last day) or per day (last week), for the stacked usage chart.
 * The chart draws each series from zero, one over the other, so series 0 ("Saved") carries
 * used + saved minutes and series 1 ("Used") the used minutes: the visible part of the Saved bar
 * is then the minutes saved. Bar i of each series and label i belong to x = i + 1.
 */
public final class UsageData {
    private final int[] savedStack;
    private final int[] used;
    private final List<String> labels;
    private final int maxY;

    UsageData(int[] saved, int[] used, List<String> labels) {
        this.used = used;
        this.labels = labels;
        this.savedStack = new int[saved.length];
        int max = 0;
        for (int i = 0; i < saved.length; i++) {
            savedStack[i] = saved[i] + used[i];
            max = Math.max(max, savedStack[i]);
        }
        // Room above the highest bar; at least 10 minutes, so an empty chart still has a scale.
        this.maxY = Math.max(10, (int) Math.ceil(max * 1.1));
    }

    /** Series 0 is used + saved, series 1 used minutes. */
    public List<int[]> getSeries() {
        List<int[]> series = new ArrayList<int[]>();
        series.add(savedStack);
        series.add(used);
        return series;
    }

    public Iterable<String> getLabels() {
        return labels;
    }

    /** The number of bars. */
    public int getMaxX() {
        return savedStack.length;
    }

    public int getMaxY() {
        return maxY;
    }
}
