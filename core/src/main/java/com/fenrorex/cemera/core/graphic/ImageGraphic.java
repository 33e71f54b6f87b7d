/*
 * Draws its bitmap into a rectangle sized from the overlay at each draw call.
 */
package com.fenrorex.cemera.core.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Overlay graphic that stretches one bitmap over the whole overlay.
 */
public class ImageGraphic extends BaseGraphic {

    private final Bitmap mBitmap;

    public ImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        mBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // The null source rectangle takes the whole bitmap and scaling ignores aspect ratio, so
        // 640x480 on a 1080x1920 overlay is stretched.
        canvas.drawBitmap(mBitmap, null, new Rect(0, 0, mOverlay.getWidth(), mOverlay.getHeight()), null);
    }
}
