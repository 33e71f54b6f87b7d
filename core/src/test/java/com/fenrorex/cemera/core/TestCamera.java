package com.fenrorex.cemera.core;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test shadow of android.hardware.Camera, named in robolectric.properties: it keeps the camera
 * opened last and its focus-move callback, and hands takePicture the JPEG bytes a test gives.
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {

    public static Camera sLastOpened;

    public static byte[] sPicture;

    public Camera.AutoFocusMoveCallback mFocusMoveCallback;

    @RealObject
    private Camera mRealCamera;

    /**
     * Registers a back camera (id 0, sensor turned 90 degrees) and a front one (id 1, 270 degrees).
     */
    public static void registerCameras() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        sLastOpened = null;
        sPicture = new byte[0];
    }

    public static TestCamera last() {
        return Shadow.extract(sLastOpened);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        sLastOpened = ShadowCamera.open(cameraId);
        return sLastOpened;
    }

    @Implementation
    protected void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback cb) {
        mFocusMoveCallback = cb;
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(sPicture, mRealCamera);
    }
}
