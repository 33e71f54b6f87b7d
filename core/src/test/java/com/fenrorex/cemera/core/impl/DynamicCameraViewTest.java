/*
 * Robolectric tests for DynamicCameraView driven by a TestCamera. setUp builds the view in an
 * activity, records the threads its constructor starts, installs a frame callback, starts the
 * preview and keeps the first callback buffer it registers. Tests feed that buffer back as preview
 * data and watch three things: bitmaps queued by the callback, the buffers added back to the
 * camera, and the overlay child's visibility. A latch lets one test block the processing thread
 * inside the callback, and tearDown opens it before destroying the view.
 */
package com.fenrorex.cemera.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.fenrorex.cemera.core.IDynamicCameraCallback;
import com.fenrorex.cemera.core.TestCamera;
import com.fenrorex.universal.entity.ocr.OCRLine;
import com.fenrorex.universal.entity.ocr.OCRRect;
import com.fenrorex.universal.entity.ocr.OCRRegion;
import com.fenrorex.universal.entity.ocr.OCRWord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics makes Bitmap pixel reads and Canvas drawing real, which the pixel assertions
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicCameraViewTest {

    private DynamicCameraView mView;

    // threads that the view started
    private final Set<Thread> mThreads = new HashSet<>();

    /**
     * Polled with a timeout, so a missing frame fails the test instead of hanging it.
     */
    private final BlockingQueue<Bitmap> mFrames = new LinkedBlockingQueue<>();

    /**
     * Stays shut so the blocking callback in the last test holds the processing thread.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);

    /**
     * Tests fill and pass this same array, so the view recognises it as one of its own buffers.
     */
    private byte[] mBuffer;

    @Before
    public void setUp() {
        TestCamera.registerCameras();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Threads alive before construction are subtracted below, leaving those the constructor
        // started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        mView = new DynamicCameraView(activity);
        mThreads.addAll(Thread.getAllStackTraces().keySet());
        mThreads.removeAll(before);
        activity.setContentView(mView);
        shadowOf(Looper.getMainLooper()).idle();
        mView.setDynamicCameraCallback(new IDynamicCameraCallback() {
            @Override
            public void onFrameBitmap(Bitmap bitmap) {
                // the view recycles the bitmap with the next frame
                mFrames.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            }
        });
        mView.startCameraPreview();
        mBuffer = addedBuffers().get(0);
    }

    @After
    public void tearDown() {
        // Opened first so a callback still blocked on the latch can return while destroy runs;
        // destroy also runs here after the destroy test has already called it.
        mRelease.countDown();
        mView.destroy();
    }

    @Test
    public void eachFrameBecomesAnUprightBitmapAndAddFrameBufferAsksForTheNext() throws Exception {
        // the 640 x 480 frame's left half dark, its right half light, all tinted red (V 200, U 128)
        int width = 640;
        int height = 480;
        // Bytes below width * height are luma and i % width is the column, so columns 0 to 319 get
        // 0 and 320 to 639 get 255; the bytes after them are chroma, alternating V and U.
        for (int i = 0; i < mBuffer.length; i++) {
            if (i >= width * height) {
                mBuffer[i] = (i - width * height) % 2 == 0 ? (byte) 200 : (byte) 128;
            } else {
                mBuffer[i] = i % width < width / 2 ? 0 : (byte) 255;
            }
        }

        TestCamera.last().invokePreviewCallback(mBuffer);
        // A missing frame yields null, failing on the next line after at most ten seconds.
        Bitmap frame = mFrames.poll(10, TimeUnit.SECONDS);

        // the back camera's sensor is turned 90 degrees, so the left half ends at the top
        assertEquals(height, frame.getWidth());
        assertEquals(width, frame.getHeight());
        // Source column c lands at row c, so row 100 comes from the dark half and row 540 from the
        // light half.
        int dark = frame.getPixel(240, 100);
        int light = frame.getPixel(240, 540);
        // V 200 is 72 over neutral, lifting red by about 100 and lowering green by about 50,
        // clipped to 0..255: dark gives red 100, light gives green 204 and blue 255.
        assertEquals(100, Color.red(dark), 10);
        assertEquals(0, Color.green(dark) + Color.blue(dark), 10);
        assertEquals(204, Color.green(light), 10);
        assertEquals(255, Color.blue(light), 10);
        // Delivering a frame alone returns no buffer to the camera.
        assertEquals(1, addedBuffers().size());

        mView.addFrameBuffer();

        assertEquals(2, addedBuffers().size());
        assertSame(mBuffer, addedBuffers().get(1));
    }

    @Test
    public void customizeGraphicShowsUntilAFocusMoveEnds() {
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        OCRRect rect = new OCRRect();
        rect.setX(20);
        rect.setY(60);
        OCRWord word = new OCRWord();
        word.setWord("WWW");
        word.setLineRect(rect);
        OCRLine line = new OCRLine();
        line.setWords(Collections.singletonList(word));
        OCRRegion region = new OCRRegion();
        region.setLines(Collections.singletonList(line));

        mView.showCustomizeGraphic(image, Collections.singletonList(region));
        shadowOf(Looper.getMainLooper()).idle();

        // The overlay is the view's second child.
        View overlay = mView.getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        // The blue image sits at the bottom-left corner, so a pixel 5 in from the left and bottom
        // edges is blue.
        assertEquals(Color.BLUE, drawn.getPixel(5, overlay.getHeight() - 5));
        // White text is expected just above the rect's y of 60 and nowhere from 70 to 100.
        assertTrue(hasWhite(drawn, 20, 30, 80, 60));
        assertFalse(hasWhite(drawn, 20, 70, 80, 100));

        // no buffer goes back while the result shows, nor when a focus move only starts
        mView.addFrameBuffer();
        TestCamera.last().mFocusMoveCallback.onAutoFocusMoving(true, TestCamera.sLastOpened);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1, addedBuffers().size());

        // Only the end of the move hides the overlay and hands one buffer back.
        TestCamera.last().mFocusMoveCallback.onAutoFocusMoving(false, TestCamera.sLastOpened);

        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(2, addedBuffers().size());
    }

    @Test
    public void destroyReleasesTheCameraAndEndsTheProcessingThread() {
        assertEquals(1, mThreads.size());

        mView.destroy();

        assertTrue(TestCamera.last().isReleased());
        // Checked with no wait, so this holds only if destroy lets the thread finish before
        // returning.
        assertFalse(mThreads.iterator().next().isAlive());
    }

    @Test
    public void aPendingFrameIsDroppedForTheNewestAndAnUnknownBufferSkipped() throws Exception {
        mView.setDynamicCameraCallback(new IDynamicCameraCallback() {
            @Override
            public void onFrameBitmap(Bitmap bitmap) {
                // Kept uncopied, as only its arrival is checked; blocking on the latch keeps the
                // thread inside this first frame.
                mFrames.add(bitmap);
                try {
                    mRelease.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        TestCamera.last().invokePreviewCallback(mBuffer);
        assertNotNull(mFrames.poll(10, TimeUnit.SECONDS));

        // while the first frame is busy, an unknown array is skipped, so the next frame drops nothing
        TestCamera.last().invokePreviewCallback(new byte[mBuffer.length]);
        TestCamera.last().invokePreviewCallback(mBuffer);
        // mBuffer now waits as the pending frame.
        assertEquals(1, addedBuffers().size());

        // a frame still waiting is dropped for the newest, and its buffer goes back to the camera
        TestCamera.last().invokePreviewCallback(mBuffer);
        assertEquals(2, addedBuffers().size());
        assertSame(mBuffer, addedBuffers().get(1));

        // Opening the latch frees the thread, which then delivers the newest pending frame.
        mRelease.countDown();
        assertNotNull(mFrames.poll(10, TimeUnit.SECONDS));
    }

    private static List<byte[]> addedBuffers() {
        return TestCamera.last().getAddedCallbackBuffers();
    }

    /**
     * Scans the half-open box from left to right and top to bottom for a pixel exactly equal to
     * opaque white.
     */
    private static boolean hasWhite(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (bitmap.getPixel(x, y) == Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }
}
