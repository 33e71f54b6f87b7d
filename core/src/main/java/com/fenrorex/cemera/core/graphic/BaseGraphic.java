/*
 * Holds the owning overlay so subclasses can size their drawing from it; the overlay calls draw
 * during onDraw.
 */
package com.fenrorex.cemera.core.graphic;

import android.graphics.Canvas;

/**
 * One item drawn by a GraphicOverlay.
 */
public abstract class BaseGraphic {

    protected final GraphicOverlay mOverlay;

    public BaseGraphic(GraphicOverlay overlay) {
        mOverlay = overlay;
    }

    public abstract void draw(Canvas canvas);
}
