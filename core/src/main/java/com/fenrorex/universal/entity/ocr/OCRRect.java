package com.fenrorex.universal.entity.ocr;

/**
 * Position of a recognized line, in overlay pixels. Both fields start at 0.
 */
public class OCRRect {

    private int x;

    private int y;

    public OCRRect() {

    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
