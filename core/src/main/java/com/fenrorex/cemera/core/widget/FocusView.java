package com.fenrorex.cemera.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Focus marker: a square outline of the given size, which is also its measured size.
 */
public class FocusView extends View {

    private static final float STROKE_WIDTH = 4.0f;

    private final int mSize;

    private final Paint mPaint;

    public FocusView(Context context, int size) {
        super(context);
        mSize = size;

        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mSize, mSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the rectangle, so it is inset by half its width to stay inside.
        float inset = STROKE_WIDTH / 2;
        canvas.drawRect(inset, inset, mSize - inset, mSize - inset, mPaint);
    }
}
