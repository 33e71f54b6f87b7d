/*
 * Mutable pair of a bounding rectangle and its text, with no checks; both fields stay null until
 * their setters run.
 */
package com.fenrorex.cemera.core.graphic;

import android.graphics.Rect;

public class TextElement {

    private Rect boundingBox;

    private String text;

    public TextElement() {

    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
