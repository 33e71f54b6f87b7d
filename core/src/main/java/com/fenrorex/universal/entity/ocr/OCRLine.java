package com.fenrorex.universal.entity.ocr;

import java.util.List;

/**
 * One recognized line: its words in reading order. The list starts as null.
 */
public class OCRLine {

    private List<OCRWord> words;

    public OCRLine() {

    }

    public List<OCRWord> getWords() {
        return words;
    }

    public void setWords(List<OCRWord> words) {
        this.words = words;
    }
}
