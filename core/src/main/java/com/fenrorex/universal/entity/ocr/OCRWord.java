package com.fenrorex.universal.entity.ocr;

/**
 * One recognized word and the rectangle of the line it stands in. Both fields start as null.
 */
public class OCRWord {

    private String word;

    private OCRRect lineRect;

    public OCRWord() {

    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public OCRRect getLineRect() {
        return lineRect;
    }

    public void setLineRect(OCRRect lineRect) {
        this.lineRect = lineRect;
    }
}
