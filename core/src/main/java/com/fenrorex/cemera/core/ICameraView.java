/*
 * Camera control surface: starting, stopping and reverting the preview, switching cameras and the
 * flash, taking pictures, setting the callback, handing back buffers, and teardown through
 * destroy.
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

    void takeBitmap();

    void revertCameraPreview();

    void setCameraCallback(ICameraCallback cameraCallback);

    void addFrameBuffer(byte[] data);

    void destroy();
}
