// Stand-in for achartengine's BarChart.Type (obfuscated name org.achartengine.a.c).
package org.achartengine.a;

public enum c {
    DEFAULT,
    STACKED
}
