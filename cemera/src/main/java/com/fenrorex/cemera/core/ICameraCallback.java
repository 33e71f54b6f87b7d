package com.fenrorex.cemera.core;

import android.hardware.Camera;

/**
 * Receives preview frames, focus-state changes and captured picture bytes from the camera preview.
 */
public interface ICameraCallback {

    /**
     * camera preview buffer data.
     * @param bytes byte buffer
     * @param camera android camera instance
     */
    void onPreviewFrame(byte[] bytes, Camera camera);

    /**
     * camera focus state result
     * @param result focus result
     */
    void onFocusMoving(boolean result);

    /**
     * take picture data
     * @param data picture bytes
     */
    void onTakePicture(byte[] data);
}
