/*
 * Drives both preview layouts against the registered test cameras under Robolectric, with touches,
 * focus, picture and preview callbacks fired by hand. The first test checks where the focus marker
 * lands and that picture bytes reach the callback. The second feeds one frame through the
 * background processing thread, then checks that the shown overlay holds the single preview buffer
 * until focus moves.
 */
package com.fenrorex.cemera.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenrorex.cemera.core.ICameraCallback;
import com.fenrorex.cemera.core.IDynamicCameraCallback;
import com.fenrorex.cemera.core.TestCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The earlier cut's own views, with its own ICameraCallback, over core's CameraPreview.
 */
@RunWith(RobolectricTestRunner.class)
public class CemeraViewsTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        TestCamera.registerCameras();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void commonPreviewFocusesWhereTappedAndTakesPictures() {
        CommonCameraPreview preview = new CommonCameraPreview(mActivity);
        mActivity.setContentView(preview);
        // Runs the pending main-thread work so the layout is measured and the marker has a size
        // before it is positioned.
        shadowOf(Looper.getMainLooper()).idle();
        final byte[][] picture = new byte[1][];
        preview.setCameraCallback(new ICameraCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
            }

            @Override
            public void onFocusMoving(boolean result) {
            }

            @Override
            public void onTakePicture(byte[] data) {
                picture[0] = data;
            }
        });
        preview.startCameraPreview();

        long now = SystemClock.uptimeMillis();
        // The tap reaches CameraPreview, which asks the camera to focus at (2, 100) because the
        // preview is running.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 100, 0));
        // Fires the focus result as a success, so showFocusView runs with the tapped point.
        TestCamera.last().invokeAutoFocusCallback(true, TestCamera.sLastOpened);

        View marker = preview.getChildAt(1);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // x = 2 is under half the marker width, so the centre is pushed to half the width and the
        // left edge lands at 0.
        assertEquals(0, marker.getX(), 0f);
        assertEquals(100 - marker.getHeight() / 2, marker.getY(), 0f);

        TestCamera.sPicture = new byte[]{7};
        preview.takePicture();
        assertArrayEquals(new byte[]{7}, picture[0]);
    }

    @Test
    public void dynamicViewHandsOnFramesAndHoldsBuffersWhileTheResultShows() throws Exception {
        DynamicCameraView view = new DynamicCameraView(mActivity);
        mActivity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        final BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
        view.setDynamicCameraCallback(new IDynamicCameraCallback() {
            @Override
            public void onFrameBitmap(Bitmap bitmap) {
                // The bitmap is recycled when the next frame is processed, so it is copied before
                // being kept.
                frames.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            }
        });
        view.startCameraPreview();
        // The single buffer openCamera registered and handed to the camera.
        byte[] buffer = TestCamera.last().getAddedCallbackBuffers().get(0);

        TestCamera.last().invokePreviewCallback(buffer);
        // The bitmap is made on the processing thread, so the test waits for it.
        Bitmap frame = frames.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(480, frame.getWidth());

        view.showCustomizeGraphic(frame, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is visible now, so no buffer is given back and the count stays at one.
        view.addFrameBuffer();
        assertEquals(1, TestCamera.last().getAddedCallbackBuffers().size());

        // A false focus result hides the overlay, which gives the buffer back.
        TestCamera.last().mFocusMoveCallback.onAutoFocusMoving(false, TestCamera.sLastOpened);

        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
        assertEquals(2, TestCamera.last().getAddedCallbackBuffers().size());
        // Stops the camera and joins the processing thread so it does not outlive the test.
        view.destroy();
    }
}
