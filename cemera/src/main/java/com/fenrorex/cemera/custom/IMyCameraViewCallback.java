/*
 * Receives a captured picture as raw bytes or as a Bitmap, or an integer error code when capture
 * fails.
 */
package com.fenrorex.cemera.custom;

import android.graphics.Bitmap;

public interface IMyCameraViewCallback {
    void onTakePicture(byte[] data);
    void onTakePicture(Bitmap bitmap);

    void onTakePictureError(int errorCode);
}
