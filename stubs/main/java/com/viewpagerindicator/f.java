// Stand-in for the ViewPagerIndicator page indicator (obfuscated name com.viewpagerindicator.f, a(ViewPager) = setViewPager): a plain row of dots, one a page, the current page's in another colour.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class f extends View {
    static final int CURRENT = 0xFF1565C0;
    static final int OTHER = 0xFFB0B0B0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private int current;

    public f(Context context) {
        this(context, null);
    }

    public f(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(ViewPager viewPager) {
        pager = viewPager;
        current = viewPager.getCurrentItem();
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float start = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            // every page a filled dot that shows on the light background; the current one darker
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == current ? CURRENT : OTHER);
            canvas.drawCircle(start + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
