// Stand-in for achartengine's SimpleSeriesRenderer (obfuscated name org.achartengine.c.c): holds the series colour.
package org.achartengine.c;

public class c {
    int color = 0xFF0000FF;

    public void a(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
