// Stand-in for achartengine's XYMultipleSeriesDataset (obfuscated name org.achartengine.b.c).
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

public class c {
    final List<a_2> series = new ArrayList<a_2>();

    public void a(a_2 s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public a_2 getSeriesAt(int index) {
        return series.get(index);
    }
}
