/*
 * Holds graphics in a list that add appends to and clear empties; onDraw passes the canvas to each
 * graphic in turn.
 */
package com.fenrorex.cemera.core.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View that draws every graphic added, in order, until clear(). Callers redraw it themselves.
 */
public class GraphicOverlay extends View {

    private final List<BaseGraphic> mGraphics = new ArrayList<>();

    public GraphicOverlay(Context context) {
        super(context);
    }

    public void add(BaseGraphic graphic) {
        mGraphics.add(graphic);
    }

    public void clear() {
        mGraphics.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Graphics added later paint over earlier ones; with an empty list only the view's own
        // drawing shows.
        for (BaseGraphic graphic : mGraphics) {
            graphic.draw(canvas);
        }
    }
}
