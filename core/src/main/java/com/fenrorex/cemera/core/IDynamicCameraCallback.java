/*
 * Receives each converted preview frame as a Bitmap.
 */
package com.fenrorex.cemera.core;

import android.graphics.Bitmap;

public interface IDynamicCameraCallback {

    void onFrameBitmap(Bitmap bitmap);
}
