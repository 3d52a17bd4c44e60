// Stand-in for achartengine's XYMultipleSeriesRenderer (obfuscated name org.achartengine.c.d): keeps what the plain bar chart draws
// (series colours, x range, y maximum, axis title, text size and x labels); the other settings are accepted and not used.
package org.achartengine.c;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class d {
    final List<c> renderers = new ArrayList<c>();
    final Map<Integer, String> xLabels = new TreeMap<Integer, String>();
    double xMin = 0;
    double xMax = -1;
    double yMax = -1;
    float labelsTextSize = 10f;
    String chartTitle = "";
    String yTitle = "";
    int[] margins = {20, 30, 10, 20};

    public void a(c renderer) { renderers.add(renderer); }
    public void a(double min) { xMin = min; }
    public void b(double max) { xMax = max; }
    public void c(double max) { yMax = max; }
    public void a(String title) { chartTitle = title; }
    public void b(String title) { yTitle = title; }
    public void a(int x, String label) { xLabels.put(x, label); }
    public void a(int[] m) { margins = m; }
    public void a(float size) { }
    public void b(float size) { labelsTextSize = size; }
    public void c(float size) { }
    public void e(float size) { }
    public void a(double[] limits) { }
    public void b(double[] limits) { }
    public void a(boolean enabled) { }
    public void l(int color) { }
    public void o() { }
    public void p() { }
    public void y() { }
    public void Z() { }
    public void f() { }
    public void i() { }
    public void ai() { }
    public void aj() { }
    public void I() { }
    public void t() { }
    public void Q() { }
    public void X() { }

    public int getSeriesRendererCount() { return renderers.size(); }
    public c getSeriesRendererAt(int index) { return renderers.get(index); }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMax() { return yMax; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public String getYTitle() { return yTitle; }
    public Map<Integer, String> getXTextLabels() { return xLabels; }
    public int[] getMargins() { return margins; }
}
