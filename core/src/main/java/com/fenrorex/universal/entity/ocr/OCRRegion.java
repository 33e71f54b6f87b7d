package com.fenrorex.universal.entity.ocr;

import java.util.List;

/**
 * One recognized region of text: its lines from top to bottom. The list starts as null.
 */
public class OCRRegion {

    private List<OCRLine> lines;

    public OCRRegion() {

    }

    public List<OCRLine> getLines() {
        return lines;
    }

    public void setLines(List<OCRLine> lines) {
        this.lines = lines;
    }
}
