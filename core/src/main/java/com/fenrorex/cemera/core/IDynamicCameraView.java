/*
 * Dynamic camera view operations: returning a frame buffer, registering the frame callback, and
 * drawing a bitmap with OCR regions.
 */
package com.fenrorex.cemera.core;

import android.graphics.Bitmap;

import com.fenrorex.universal.entity.ocr.OCRRegion;

import java.util.List;

public interface IDynamicCameraView {

    void addFrameBuffer();

    void setDynamicCameraCallback(IDynamicCameraCallback dynamicCameraCallback);

    void showCustomizeGraphic(Bitmap bitmap, List<OCRRegion> regions);
}
