/*
 * Contract for a camera view: preview control and state, camera and flashlight switching, still
 * capture, frame-buffer handback, callback registration and teardown.
 */
package com.fenrorex.cemera.core;

public interface ICameraView {

    void startCameraPreview();
    void stopCameraPreview();
    void switchCamera();
    void openFlashlight();
    void closeFlashlight();
    boolean isPreviewing();
    void takePicture();
    void revertCameraPreview();
    void setCameraCallback(ICameraCallback callback);
    void addFrameBuffer(final byte[] buffer);
    void destroy();
}
