/*
 * Camera view contract: lifecycle hooks, picture capture, preview control, flashlight switching,
 * and a callback that receives results.
 */
package com.fenrorex.cemera.custom;

public interface IMyCameraView {
    void onResume();
    void onPause();
    void takePicture();
    void rePreview();
    void setCallback(IMyCameraViewCallback callback);
    void openFlashlight();
    void closeFlashlight();
}
