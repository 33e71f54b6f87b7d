package com.fenrorex.cemera.core.graphic;

import android.graphics.Rect;

/**
 * Holder that pairs recognized text with its bounding box. Both fields start as null.
 */
public class TextElement {

    private Rect bounddingBox;

    private String text;

    public TextElement() {

    }

    public Rect getBounddingBox() {
        return bounddingBox;
    }

    public void setBounddingBox(Rect bounddingBox) {
        this.bounddingBox = bounddingBox;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
