/*
 * Receives camera events: the start or end of a focus movement, each preview frame with its
 * camera, and captured pictures.
 */
package com.fenrorex.cemera.core;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface ICameraCallback {

    void onFocusMoving(boolean start);

    void onPreviewFrame(byte[] data, Camera camera);

    void onTakePicture(byte[] data);

    void onTakePicture(Bitmap bitmap);
}
