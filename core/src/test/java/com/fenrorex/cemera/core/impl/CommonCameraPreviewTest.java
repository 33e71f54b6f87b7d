/*
 * Robolectric tests drive CommonCameraPreview through its public camera methods and simulated
 * taps. They then check the TestCamera shadow's state and what reached a RecordingCallback. Focus
 * results come from invoking the shadow's auto-focus callback, and idling the main looper lets the
 * focus animation run.
 */
package com.fenrorex.cemera.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.fenrorex.cemera.core.ICameraCallback;
import com.fenrorex.cemera.core.TestCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonCameraPreviewTest {

    private CommonCameraPreview mPreview;

    private final RecordingCallback mCallback = new RecordingCallback();

    @Before
    public void setUp() {
        // Resets the shadow's static camera list, last-opened camera and picture bytes so no state
        // leaks between tests.
        TestCamera.registerCameras();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mPreview = new CommonCameraPreview(activity);
        activity.setContentView(mPreview);
        // Runs pending main-thread work so the view is measured and laid out; the tap tests read
        // its width and height.
        shadowOf(Looper.getMainLooper()).idle();
        mPreview.setCameraCallback(mCallback);
    }

    @Test
    public void startShowsThePreviewTurnedUprightAndStopEndsIt() {
        mPreview.startCameraPreview();

        assertTrue(mPreview.isPreviewing());
        assertTrue(TestCamera.last().isPreviewing());
        // 90 matches the sensor orientation registered for the back camera.
        assertEquals(90, TestCamera.last().getDisplayOrientation());
        // Child 0 is the camera surface added first; its holder must be the display the camera
        // renders into.
        assertSame(((SurfaceView) mPreview.getChildAt(0)).getHolder(), TestCamera.last().getPreviewDisplay());

        mPreview.stopCameraPreview();

        assertFalse(mPreview.isPreviewing());
        assertFalse(TestCamera.last().isPreviewing());
    }

    @Test
    public void switchCameraReleasesTheCameraAndPreviewsTheNextOne() {
        mPreview.startCameraPreview();
        TestCamera back = TestCamera.last();

        mPreview.switchCamera();

        // Each switch releases the current camera and opens the other id: 0 to 1 here, then back
        // to 0.
        assertTrue(back.isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(TestCamera.last().isPreviewing());

        mPreview.switchCamera();

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOff() {
        mPreview.startCameraPreview();

        mPreview.openFlashlight();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, TestCamera.sLastOpened.getParameters().getFlashMode());

        mPreview.closeFlashlight();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, TestCamera.sLastOpened.getParameters().getFlashMode());
    }

    @Test
    public void takePictureHandsOnTheJpegAndRevertPreviewsAgain() {
        // Set before takePicture because the shadow's takePicture hands these bytes straight to
        // the JPEG callback.
        TestCamera.sPicture = new byte[]{1, 2, 3};
        mPreview.startCameraPreview();

        mPreview.takePicture();

        assertArrayEquals(new byte[]{1, 2, 3}, mCallback.mPicture);
        // Taking a picture leaves the preview stopped until revertCameraPreview restarts it.
        assertFalse(mPreview.isPreviewing());

        mPreview.revertCameraPreview();

        assertTrue(mPreview.isPreviewing());
        assertTrue(TestCamera.last().isPreviewing());
    }

    /**
     * NATIVE graphics mode gives real pixels, so drawing, JPEG encoding and decoding keep colours
     * the asserts can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takeBitmapTurnsThePictureLikeThePreview() {
        // left half red, right half blue; the back camera's picture is turned 90 degrees clockwise
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 20, 20);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        TestCamera.sPicture = jpeg.toByteArray();
        mPreview.startCameraPreview();

        mPreview.takeBitmap();

        Bitmap bitmap = mCallback.mBitmap;
        // Turned clockwise, the 40x20 picture becomes 20x40 and its red left half moves to the
        // top, so (10,5) is red and (10,35) blue; loose thresholds allow for JPEG loss.
        assertEquals(20, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertTrue(Color.red(bitmap.getPixel(10, 5)) > 200 && Color.blue(bitmap.getPixel(10, 5)) < 60);
        assertTrue(Color.blue(bitmap.getPixel(10, 35)) > 200 && Color.red(bitmap.getPixel(10, 35)) < 60);
        assertFalse(mPreview.isPreviewing());
    }

    @Test
    public void tapFocusesThereAndShowsTheMarkerUntilFocusFails() {
        mPreview.startCameraPreview();
        ShadowCamera.ShadowParameters parameters = Shadow.extract(TestCamera.sLastOpened.getParameters());
        parameters.setMaxNumFocusAreas(1);
        int width = mPreview.getWidth();
        int height = mPreview.getHeight();

        tap(width * 3 / 4f, height / 4f);

        // the preview is turned 90 degrees, so the view's upper right quarter is the camera's upper left
        List<Camera.Area> areas = TestCamera.sLastOpened.getParameters().getFocusAreas();
        // Camera areas span -1000..1000 on each axis; the camera's upper-left quarter centres at
        // (-500,-500), and the area is 200 units wide around it.
        assertEquals(new Rect(-600, -600, -400, -400), areas.get(0).rect);
        // A successful auto-focus result shows the marker centred on the tap.
        TestCamera.last().invokeAutoFocusCallback(true, TestCamera.sLastOpened);

        View marker = mPreview.getChildAt(1);
        int half = marker.getWidth() / 2;
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(width * 3 / 4f - half, marker.getX(), 0.5f);
        assertEquals(height / 4f - half, marker.getY(), 0.5f);
        // One second covers the 400 ms shrink plus the 400 ms blink, so the scale has settled at
        // 0.6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.6f, marker.getScaleX(), 0.01f);

        // A failed focus result hides the marker with GONE.
        tap(width - 1, height - 1);
        TestCamera.last().invokeAutoFocusCallback(false, TestCamera.sLastOpened);

        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void markerIsClampedToTheScreenSidesAndTop() {
        mPreview.startCameraPreview();
        View marker = mPreview.getChildAt(1);
        // The marker already has a width because it was laid out while invisible, and it is
        // square, so half serves both axes.
        int half = marker.getWidth() / 2;
        // Clamping uses the display width read when the view was built, not the view's own width.
        int screenWidth = mPreview.getResources().getDisplayMetrics().widthPixels;

        tap(2, 3);
        TestCamera.last().invokeAutoFocusCallback(true, TestCamera.sLastOpened);
        // Tap (2,3) is pulled in to (half, half), so the marker's corner lands at (0,0).
        assertEquals(0, marker.getX(), 0f);
        assertEquals(0, marker.getY(), 0f);

        float bottom = mPreview.getHeight() - 1;
        tap(mPreview.getWidth() - 1, bottom);
        TestCamera.last().invokeAutoFocusCallback(true, TestCamera.sLastOpened);
        // The right edge is clamped to screen width minus half, leaving the corner at screenWidth
        // - 2*half; the bottom is not clamped, so y is bottom - half.
        assertEquals(screenWidth - 2 * half, marker.getX(), 0f);
        assertEquals(bottom - half, marker.getY(), 0f);
    }

    @Test
    public void previewFramesAndFocusMovesReachTheCaller() {
        mPreview.startCameraPreview();
        // The first buffer the preview registered with the camera, later delivered back as a
        // frame.
        byte[] buffer = TestCamera.last().getAddedCallbackBuffers().get(0);

        TestCamera.last().invokePreviewCallback(buffer);
        TestCamera.last().mFocusMoveCallback.onAutoFocusMoving(true, TestCamera.sLastOpened);

        assertSame(buffer, mCallback.mFrame);
        assertSame(TestCamera.sLastOpened, mCallback.mFrameCamera);
        // A 640x480 NV21 frame takes 12 bits a pixel: 640*480*3/2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, buffer.length);
        assertEquals(Boolean.TRUE, mCallback.mFocusMoving.get(0));
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant and point form a tap; the last argument is the meta
        // state.
        mPreview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mPreview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Keeps the latest value from each callback; focus moves are kept as a list in arrival order.
     */
    private static class RecordingCallback implements ICameraCallback {

        byte[] mPicture;
        Bitmap mBitmap;
        byte[] mFrame;
        Camera mFrameCamera;
        final List<Boolean> mFocusMoving = new ArrayList<>();

        @Override
        public void onFocusMoving(boolean start) {
            mFocusMoving.add(start);
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            mFrame = data;
            mFrameCamera = camera;
        }

        @Override
        public void onTakePicture(byte[] data) {
            mPicture = data;
        }

        @Override
        public void onTakePicture(Bitmap bitmap) {
            mBitmap = bitmap;
        }
    }
}
