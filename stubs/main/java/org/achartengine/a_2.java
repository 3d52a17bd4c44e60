// Stand-in for achartengine's ChartFactory (obfuscated name org.achartengine.a_2): a(...) = getBarChartView.
package org.achartengine;

import android.content.Context;

public class a_2 {
    public static b_2 a(Context context, org.achartengine.b.c dataset, org.achartengine.c.d renderer, org.achartengine.a.c type) {
        return new b_2(context, dataset, renderer, type);
    }
}
