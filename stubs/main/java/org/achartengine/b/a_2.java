// Stand-in for achartengine's CategorySeries (obfuscated name org.achartengine.b.a_2): a titled list of values; a() (toXYSeries) gives the series to add to the dataset.
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    final String title;
    final List<Double> values = new ArrayList<Double>();

    public a_2(String title) {
        this.title = title;
    }

    public void a(int value) {
        values.add((double) value);
    }

    /** The values stand at x = 1, 2, 3 and so on. */
    public a_2 a() {
        a_2 series = new a_2(title);
        series.values.addAll(values);
        return series;
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return values.size();
    }

    public double getValue(int index) {
        return values.get(index);
    }
}
