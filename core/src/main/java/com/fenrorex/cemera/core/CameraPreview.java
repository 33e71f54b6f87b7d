package com.fenrorex.cemera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.fenrorex.cemera.core.util.BitmapUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SurfaceView around an android.hardware.Camera: opens it, shows its preview, takes pictures and
 * focuses where the view is touched. Preview frames come in one NV21 buffer, which is back with the
 * camera only after addFrameBuffer.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.AutoFocusMoveCallback {

    // half the side of a tap's focus area, in the camera's -1000..1000 space
    private static final int FOCUS_AREA_HALF = 100;

    private Camera mCamera;

    // index of the current camera, moved on by switchCamera()
    private int mCameraId;

    private Camera.CameraInfo mCameraInfo;

    private boolean mPreviewing;

    private int mDisplayOrientation;

    private Point mPreviewPoint;

    // byte[] keys compare by identity, so each entry is found only by the array the camera fills
    private final Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<>();

    private ICameraCallback mCameraCallback;

    private ICameraFocusCallback mFocusCallback;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCameraCallback(ICameraCallback cameraCallback) {
        mCameraCallback = cameraCallback;
    }

    public void setFocusCallback(ICameraFocusCallback focusCallback) {
        mFocusCallback = focusCallback;
    }

    public void startCameraPreview() {
        if (mCamera == null) {
            openCamera();
        }
        if (mPreviewing) {
            return;
        }
        setPreviewDisplay();
        mCamera.startPreview();
        mPreviewing = true;
    }

    private void openCamera() {
        mCamera = Camera.open(mCameraId);
        mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, mCameraInfo);

        // The frames come in the sensor's orientation; this turns the preview upright on the display.
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = manager.getDefaultDisplay().getRotation() * 90;
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mDisplayOrientation = (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        } else {
            mDisplayOrientation = (mCameraInfo.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(mDisplayOrientation);

        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);

        Camera.Size size = parameters.getPreviewSize();
        mPreviewPoint = new Point(size.width, size.height);
        byte[] buffer = new byte[size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
        mBytesToByteBuffer.clear();
        mBytesToByteBuffer.put(buffer, ByteBuffer.wrap(buffer));

        mCamera.setPreviewCallbackWithBuffer(this);
        mCamera.addCallbackBuffer(buffer);
        mCamera.setAutoFocusMoveCallback(this);
    }

    private void setPreviewDisplay() {
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            CameraUtil.e("Could not show the preview: " + e);
        }
    }

    public void stopCameraPreview() {
        if (mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    public void switchCamera() {
        destroy();
        mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
        startCameraPreview();
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String flashMode) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(flashMode);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Hands the JPEG bytes to onTakePicture(byte[]); the preview has stopped by then.
     */
    public void takePicture() {
        capture(false);
    }

    /**
     * Hands the picture, turned like the preview, to onTakePicture(Bitmap); the preview has stopped
     * by then.
     */
    public void takeBitmap() {
        capture(true);
    }

    private void capture(final boolean asBitmap) {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                stopCameraPreview();
                if (mCameraCallback == null) {
                    return;
                }
                if (asBitmap) {
                    Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                    mCameraCallback.onTakePicture(BitmapUtils.rotateBitmap(picture, mDisplayOrientation));
                } else {
                    mCameraCallback.onTakePicture(data);
                }
            }
        });
    }

    public void revertCameraPreview() {
        startCameraPreview();
    }

    public void destroy() {
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public Map<byte[], ByteBuffer> getBytesToByteBuffer() {
        return mBytesToByteBuffer;
    }

    public void addFrameBuffer(byte[] data) {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(data);
        }
    }

    /**
     * Preview width and height, in the sensor's orientation.
     */
    public Point getPreviewPoint() {
        return mPreviewPoint;
    }

    /**
     * Degrees the preview is turned clockwise to stand upright.
     */
    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCameraCallback != null) {
            mCameraCallback.onPreviewFrame(data, camera);
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        if (mCameraCallback != null) {
            mCameraCallback.onFocusMoving(start);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mPreviewing) {
            focusAt(event.getX(), event.getY());
        }
        return true;
    }

    private void focusAt(final float x, final float y) {
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(getFocusArea(x, y), 1000)));
            mCamera.setParameters(parameters);
        }
        mCamera.cancelAutoFocus();
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (mFocusCallback != null) {
                    mFocusCallback.onCameraFocus(x, y, success);
                }
                // Lets a continuous focus mode go on after the tap.
                camera.cancelAutoFocus();
            }
        });
    }

    /**
     * The area around a view point, in the camera's -1000..1000 space: the view is that space
     * mirrored for a front camera, turned by the display orientation and scaled to the view.
     */
    private Rect getFocusArea(float x, float y) {
        Matrix matrix = new Matrix();
        matrix.setScale(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(mDisplayOrientation);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);

        int centerX = clamp(Math.round(point[0]));
        int centerY = clamp(Math.round(point[1]));
        return new Rect(centerX - FOCUS_AREA_HALF, centerY - FOCUS_AREA_HALF,
                centerX + FOCUS_AREA_HALF, centerY + FOCUS_AREA_HALF);
    }

    // keeps a focus area's centre far enough inside -1000..1000 for the whole area to fit
    private static int clamp(int value) {
        return Math.max(FOCUS_AREA_HALF - 1000, Math.min(1000 - FOCUS_AREA_HALF, value));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A preview started before the surface existed is shown from now on.
        if (mCamera != null) {
            setPreviewDisplay();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
