// Stand-in for achartengine's GraphicalView (obfuscated name org.achartengine.b_2): draws plain bars of the dataset given.
// Each series is drawn from zero in dataset order, later series over earlier ones (STACKED: one column per x; DEFAULT: side by side).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class b_2 extends View {
    private final org.achartengine.b.c dataset;
    private final org.achartengine.c.d renderer;
    private final org.achartengine.a.c type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public b_2(Context context, org.achartengine.b.c dataset, org.achartengine.c.d renderer, org.achartengine.a.c type) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int seriesCount = dataset.getSeriesCount();
        int points = 0;
        double maxValue = 0;
        for (int s = 0; s < seriesCount; s++) {
            org.achartengine.b.a_2 series = dataset.getSeriesAt(s);
            points = Math.max(points, series.getItemCount());
            for (int i = 0; i < series.getItemCount(); i++) {
                maxValue = Math.max(maxValue, series.getValue(i));
            }
        }
        double xMin = renderer.getXAxisMin();
        double xMax = renderer.getXAxisMax() > xMin ? renderer.getXAxisMax() : points;
        double yMax = renderer.getYAxisMax() > 0 ? renderer.getYAxisMax() : maxValue;
        if (yMax <= 0) {
            yMax = 1;
        }
        int[] m = renderer.getMargins();
        float textSize = renderer.getLabelsTextSize();
        float left = m.length > 1 ? m[1] : 30;
        float top = m.length > 0 ? m[0] : 20;
        float right = getWidth() - (m.length > 3 ? m[3] : 20);
        float bottom = getHeight() - (m.length > 2 ? m[2] : 10);
        float plotWidth = right - left;
        float plotHeight = bottom - top;
        double span = Math.max(1, xMax - xMin + 1);
        float slot = (float) (plotWidth / span);

        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        for (int s = 0; s < seriesCount; s++) {
            org.achartengine.b.a_2 series = dataset.getSeriesAt(s);
            paint.setColor(s < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(s).getColor() : Color.BLUE);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = i + 1;
                if (x < xMin || x > xMax) {
                    continue;
                }
                float center = left + (float) ((x - xMin + 0.5) * slot);
                float barWidth = slot * 0.7f;
                float barLeft = center - barWidth / 2;
                if (type != org.achartengine.a.c.STACKED && seriesCount > 1) {
                    barWidth = barWidth / seriesCount;
                    barLeft = barLeft + s * barWidth;
                }
                float height = (float) (Math.min(series.getValue(i), yMax) / yMax * plotHeight);
                canvas.drawRect(barLeft, bottom - height, barLeft + barWidth, bottom, paint);
            }
        }

        paint.setColor(Color.GRAY);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Integer, String> label : renderer.getXTextLabels().entrySet()) {
            double x = label.getKey();
            if (x < xMin || x > xMax) {
                continue;
            }
            canvas.drawText(label.getValue(), left + (float) ((x - xMin + 0.5) * slot), bottom + textSize, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.valueOf((int) yMax), 0, top + textSize, paint);
        canvas.drawText(renderer.getYTitle(), left + 4, top - 4, paint);
    }
}
