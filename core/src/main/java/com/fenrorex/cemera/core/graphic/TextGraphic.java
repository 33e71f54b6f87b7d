/*
 * Draws one recognized OCR word onto an overlay canvas in white 40-pixel text, at the position of
 * the word's line rectangle; the paints are built once in the constructor and reused on every
 * draw.
 */
package com.fenrorex.cemera.core.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenrorex.universal.entity.ocr.OCRWord;

public class TextGraphic extends BaseGraphic {

    private static final int TEXT_COLOR = Color.WHITE;

    private static final float TEXT_SIZE = 40;

    private static final float STROKE_WIDTH = 4.0f;

    private final Paint textPaint;

    private final Paint rectPaint;

    // the recognized word to draw
    private final OCRWord mWord;

    public TextGraphic(GraphicOverlay overlay, OCRWord text) {
        super(overlay);

        mWord = text;

        rectPaint = new Paint();
        rectPaint.setColor(TEXT_COLOR);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void draw(Canvas canvas) {
        // drawText treats y as the text baseline, so the glyphs rise above the line rectangle's Y
        // coordinate.
        canvas.drawText(mWord.getWord() , mWord.getLineRect().getX() , mWord.getLineRect().getY() , textPaint);
    }
}
