/*
 * Shows a camera preview under a graphics overlay and runs a worker thread that turns preview
 * frames into bitmaps. Each preview frame goes through CameraCallback to FrameProcessingRunnable.
 * The runnable keeps only the newest unprocessed frame, converts it on the worker thread and hands
 * the bitmap to the IDynamicCameraCallback. Results come back through showCustomizeGraphic, which
 * fills and shows the overlay on the UI thread. While the overlay is visible, no buffer is
 * returned to the camera until a false focus-moving result hides it.
 */
package com.fenrorex.cemera.core.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenrorex.cemera.core.CameraPreview;
import com.fenrorex.cemera.core.CameraUtil;
import com.fenrorex.cemera.core.ICameraCallback;
import com.fenrorex.cemera.core.ICameraView;
import com.fenrorex.cemera.core.IDynamicCameraCallback;
import com.fenrorex.cemera.core.IDynamicCameraView;
import com.fenrorex.cemera.core.graphic.GraphicOverlay;
import com.fenrorex.cemera.core.graphic.ImageGraphic;
import com.fenrorex.cemera.core.graphic.TextGraphic;
import com.fenrorex.cemera.core.util.BitmapUtils;
import com.fenrorex.universal.entity.ocr.OCRLine;
import com.fenrorex.universal.entity.ocr.OCRRegion;
import com.fenrorex.universal.entity.ocr.OCRWord;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Dynamic camera preview view that overlays recognized graphics on the live frames.
 */
public class DynamicCameraView extends RelativeLayout implements IDynamicCameraView, ICameraView {

    private int layout_width, layout_Height;

    private CameraPreview mCameraView;
    private IDynamicCameraCallback mDynamicCameraCallback;

    private GraphicOverlay mGraphicOverlay;

    /**
     * This is the last converted frame. The worker recycles it before converting the next one, so
     * a bitmap passed to onFrameBitmap is valid only until the following frame is processed.
     */
    private Bitmap mFrameBitmap;

    private final Object processorLock = new Object();
    private FrameProcessingRunnable processingRunnable;
    private Thread processingThread;

    public DynamicCameraView(Context context) {
        this(context, null);
    }

    public DynamicCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        layout_width = outMetrics.widthPixels;
        layout_Height = outMetrics.heightPixels;

        initView();
        initData();
    }

    private void initView() {
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        mCameraView = new CameraPreview(getContext());
        LayoutParams cameraViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        cameraViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mCameraView.setLayoutParams(cameraViewParam);

        mCameraView.setCameraCallback(new CameraCallback());

        mGraphicOverlay = new GraphicOverlay(getContext());
        LayoutParams graphicParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        graphicParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mGraphicOverlay.setLayoutParams(graphicParam);
        // Starting GONE lets addFrameBuffer() return buffers to the camera until the first result
        // is shown.
        mGraphicOverlay.setVisibility(GONE);

        addView(mCameraView);
        addView(mGraphicOverlay);
    }

    private void initData() {
        // The worker thread starts here, in the constructor, and runs until destroy() deactivates
        // and joins it.
        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);
        processingRunnable.setActive(true);
        processingThread.start();
    }

    private class CameraCallback implements ICameraCallback {

        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            processingRunnable.setNextFrame(bytes, camera);
        }

        @Override
        public synchronized void onFocusMoving(boolean result) {
            // Only a false result while the overlay shows has any effect. Hiding comes first
            // because addFrameBuffer() does nothing while the overlay is visible.
            if(mGraphicOverlay.getVisibility() == VISIBLE && !result) {
                mGraphicOverlay.setVisibility(GONE);
                addFrameBuffer();
            }
        }

        @Override
        public void onTakePicture(byte[] data) {

        }
    }

    @Override
    public void startCameraPreview() {
        mCameraView.startCameraPreview();
    }

    @Override
    public void stopCameraPreview() {
        mCameraView.stopCameraPreview();
    }

    @Override
    public void switchCamera() {

    }

    @Override
    public void openFlashlight() {
        mCameraView.openFlashlight();
    }

    @Override
    public void closeFlashlight() {
        mCameraView.closeFlashlight();
    }

    @Override
    public boolean isPreviewing() {
        return mCameraView.isPreviewing();
    }

    @Override
    public void takePicture() {
        mCameraView.takePicture();
    }

    @Override
    public void revertCameraPreview() {
        mCameraView.revertCameraPreview();
    }

    @Override
    public void setCameraCallback(ICameraCallback callback) {

    }

    @Override
    public void addFrameBuffer(final byte[] buffer) {

    }

    @Override
    public void addFrameBuffer() {
        if(mGraphicOverlay.getVisibility() == GONE) {
            // Takes whichever byte[] key the map's iterator yields first. An empty map makes
            // next() throw NoSuchElementException.
            byte[] buffer = mCameraView.getBytesToByteBuffer().entrySet().iterator().next().getKey();

            mCameraView.addFrameBuffer(buffer);
        }
    }

    @Override
    public void destroy() {
        if (mCameraView != null)
            mCameraView.destroy();

        // setActive(false) wakes a waiting worker so it returns, and join() blocks the caller
        // until any frame in progress finishes. After an InterruptedException, processingThread
        // stays set.
        try {
            processingRunnable.setActive(false);
            if (processingThread != null) {
                // Wait for the thread to complete to ensure that we can't have multiple threads
                // executing at the same time (i.e., which would happen if we called start too
                // quickly after stop).
                processingThread.join();
            }

            processingThread = null;
        }
        catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    @Override
    public void setDynamicCameraCallback(IDynamicCameraCallback callback) {
        this.mDynamicCameraCallback = callback;
    }

    @Override
    public void showCustomizeGraphic(final Bitmap bitmap, final List<OCRRegion> lists) {
        // The work is posted to the UI thread because it may be called from the worker thread,
        // where onFrameBitmap is delivered.
        post(new Runnable() {
            @Override
            public void run() {
                // Replaces any previous result, adding the bitmap first and then one TextGraphic
                // per word across every region and line. A null bitmap or list skips that part.
                mGraphicOverlay.clear();
                if(bitmap != null) {
                    ImageGraphic imageGraphic = new ImageGraphic(mGraphicOverlay, bitmap);
                    mGraphicOverlay.add(imageGraphic);
                }
                if(lists != null) {
                    for (OCRRegion region : lists) {
                        List<OCRLine> lines = region.getLines();
                        for (OCRLine line : lines) {
                            List<OCRWord> words = line.getWords();
                            for (OCRWord word : words) {
                                TextGraphic graphic = new TextGraphic(mGraphicOverlay, word);
                                mGraphicOverlay.add(graphic);
                            }
                        }
                    }
                }

                mGraphicOverlay.postInvalidate();
                // Making the overlay visible stops addFrameBuffer() from returning buffers until
                // onFocusMoving(false) hides it again.
                mGraphicOverlay.setVisibility(VISIBLE);
            }
        });
    }

    private class FrameProcessingRunnable implements Runnable {

        /**
         * This lock guards active and pendingFrameData. setNextFrame notifies on it and run waits
         * on it.
         */
        private final Object lock = new Object();
        private boolean active = true;
        /**
         * At most one frame waits here, and a newer frame replaces it.
         */
        private ByteBuffer pendingFrameData;

        @SuppressLint("Assert")
        void release() {
            assert (processingThread.getState() == Thread.State.TERMINATED);
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            CameraUtil.d("receive next frame data: " + data);
            synchronized (lock) {
                // An older frame that was never processed is superseded, and its backing array
                // goes back to the camera through addCallbackBuffer. For example, if frames A then
                // B arrive before the worker wakes, A is returned and B waits.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData.array());
                    pendingFrameData = null;
                }

                // Data that is not a key of the preview's byte-to-ByteBuffer map is dropped,
                // leaving nothing pending.
                if (!mCameraView.getBytesToByteBuffer().containsKey(data)) {
                    CameraUtil.d("Skipping frame. Could not find ByteBuffer associated with the image data from the camera.");
                    return;
                }

                pendingFrameData = mCameraView.getBytesToByteBuffer().get(data);

                lock.notifyAll();
            }
        }

        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            ByteBuffer data;
            while (true) {
                synchronized (lock) {
                    CameraUtil.d("process next frame data: ");
                    // The wait loops so that spurious wakeups are survived, and an interrupt ends
                    // the thread.
                    while (active && (pendingFrameData == null)) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            CameraUtil.d("Frame processing loop terminated." + e);
                            return;
                        }
                    }

                    // Deactivation wins over a pending frame, so the thread exits without
                    // processing it.
                    if (!active) {
                        return;
                    }

                    // The frame is taken and the slot cleared under the lock, but conversion runs
                    // outside it, so setNextFrame can queue the next frame meanwhile.
                    data = pendingFrameData;
                    pendingFrameData = null;
                }

                // Catching Throwable keeps the loop running when conversion or the callback fails.
                // That frame is skipped.
                try {
                    synchronized (processorLock) {
                        CameraUtil.d("Process an image");
                        if(mFrameBitmap != null) {
                            mFrameBitmap.recycle();
                            mFrameBitmap = null;
                        }
                        mFrameBitmap = BitmapUtils.getBitmap(data, mCameraView.getPreviewPoint(), mCameraView.getDisplayOrientation());
                        if(mDynamicCameraCallback != null)
                            mDynamicCameraCallback.onFrameBitmap(mFrameBitmap);
                    }
                } catch (Throwable t) {
                    CameraUtil.e("Exception thrown from receiver." + t);
                }
            }
        }
    }
}
