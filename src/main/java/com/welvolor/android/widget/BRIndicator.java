package com.welvolor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator: one dot per page in a centred row, the current page's dot in the selected
 * color. Dots are 6dp across, smaller when the view is lower than that.
 */
public class BRIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int current;
    private int dotColor = Color.LTGRAY;
    private int selectedColor = Color.DKGRAY;

    public BRIndicator(Context context) {
        super(context);
    }

    public BRIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BRIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setColors(int dotColor, int selectedColor) {
        this.dotColor = dotColor;
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    private int defaultDotSize() {
        // Rounds to the nearest pixel: at density 2.625, 6 × 2.625 + 0.5 = 16.25, so a 16px dot.
        return (int) (6 * getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Wrap content is one dot high and as wide as the dots with one dot of space between each.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = defaultDotSize();
        // n dots and n − 1 one-dot gaps: 5 dots at 16px give 9 × 16 = 144px plus padding. The
        // max(0, …) leaves only the padding for zero pages.
        int width = getPaddingLeft() + getPaddingRight() + Math.max(0, count * 2 - 1) * dot;
        int height = getPaddingTop() + getPaddingBottom() + dot;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The dot shrinks to the content height when the view is lower than the default, and the
        // gaps shrink with it because each gap is one dot wide.
        float dot = Math.min(contentHeight, defaultDotSize());
        float radius = dot / 2F;
        float rowWidth = (count * 2 - 1) * dot;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2F;
        float cy = getPaddingTop() + contentHeight / 2F;
        for (int i = 0; i < count; i++) {
            // A current outside 0..count−1 leaves every dot in the plain color.
            paint.setColor(i == current ? selectedColor : dotColor);
            canvas.drawCircle(left + i * dot * 2 + radius, cy, radius, paint);
        }
    }
}
