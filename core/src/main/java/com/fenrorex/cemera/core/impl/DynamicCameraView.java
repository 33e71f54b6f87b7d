/*
 * Connects a camera preview to a background worker and a result overlay. Preview frames arrive
 * through the inner CameraCallback and go to FrameProcessingRunnable, which keeps only the newest
 * one. The worker thread converts that frame to a Bitmap using the preview's point and display
 * orientation, then passes it to IDynamicCameraCallback. Callers publish results with
 * showCustomizeGraphic, and addFrameBuffer or a finished focus movement returns a buffer to the
 * camera once the overlay is hidden. The worker starts in the constructor and exits only through
 * destroy or an interrupt.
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
 * Shows the camera preview and converts the latest preview frame to a Bitmap on a background
 * thread for IDynamicCameraCallback. While the result overlay is visible, no buffer is handed back
 * to the camera.
 */
public class DynamicCameraView extends RelativeLayout implements IDynamicCameraView, ICameraView {

    private CameraPreview mCameraView;
    private GraphicOverlay mGraphicOverlay;

    /**
     * Called on the worker thread, not the UI thread; while null, frames are still converted but
     * not delivered.
     */
    private IDynamicCameraCallback mDynamicCameraCallback;

    //init layout width
    private int layout_width;

    //init layout height
    private int layout_Height;

    // This lock guarantees that only one frame is processed at a time
    private final Object processorLock = new Object();

    private Thread processingThread;
    private FrameProcessingRunnable processingRunnable;

    /**
     * Owned by the worker and recycled at the start of the next frame's conversion, so a receiver
     * of onFrameBitmap must copy the bitmap to keep it longer.
     */
    private Bitmap mFrameBitmap;

    public DynamicCameraView(Context context) {
        this(context, null);
    }

    public DynamicCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //get window width
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        layout_width = outMetrics.widthPixels;
        layout_Height = outMetrics.heightPixels;

        initView();
        initData();
    }

    private void initView() {
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);

        mCameraView = new CameraPreview(getContext());
        RelativeLayout.LayoutParams cameraViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        cameraViewParam.addRule(CENTER_IN_PARENT, TRUE);
        mCameraView.setLayoutParams(cameraViewParam);
        // Routes preview frames and focus events into this view rather than to an outside
        // ICameraCallback.
        mCameraView.setCameraCallback(new CameraCallback());

        mGraphicOverlay = new GraphicOverlay(getContext());
        LayoutParams graphicParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        graphicParam.addRule(CENTER_IN_PARENT, TRUE);
        mGraphicOverlay.setLayoutParams(graphicParam);
        // Starts hidden; while it is GONE, addFrameBuffer returns buffers to the camera.
        mGraphicOverlay.setVisibility(GONE);

        // Added after the preview, so results are drawn over the live image.
        addView(mCameraView);
        addView(mGraphicOverlay);
    }

    /**
     *   start a thread to receive frame data , and process format.
     */
    private void initData(){
        processingRunnable = new FrameProcessingRunnable();
        processingThread = new Thread(processingRunnable);

        processingRunnable.setActive(true);
        // The thread is started only from the constructor, and nothing here restarts it after
        // destroy.
        processingThread.start();
    }

    private class CameraCallback implements ICameraCallback {

        @Override
        public synchronized void onFocusMoving(boolean start) {
            if (mGraphicOverlay.getVisibility() == VISIBLE) {
                if (!start) {
                    mGraphicOverlay.setVisibility(GONE);
                    addFrameBuffer();
                }
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Only queues the frame, so this callback returns quickly while conversion happens on
            // the worker thread.
            processingRunnable.setNextFrame(data, camera);
        }

        @Override
        public void onTakePicture(byte[] data) {

        }

        @Override
        public void onTakePicture(Bitmap bitmap) {

        }
    }

    /*------------------------------------------------ Camera Operation to ICameraView ------------------------------------------------------------------*/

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
    public void takeBitmap() {
        mCameraView.takeBitmap();
    }

    @Override
    public void revertCameraPreview() {
        mCameraView.revertCameraPreview();
    }

    @Override
    public void setCameraCallback(ICameraCallback cameraCallback) {

    }

    @Override
    public void addFrameBuffer(byte[] data) {

    }

    @Override
    public void destroy() {

        // release camera
        if (mCameraView != null) {
            mCameraView.destroy();
        }

        try {
            // Clearing active wakes the worker if it is waiting; join then blocks until run
            // returns, which happens only after any conversion in progress finishes.
            processingRunnable.setActive(false);
            if (processingThread != null) {
                processingThread.join();
            }
            // Reached only when join completes; if the join is interrupted, processingThread keeps
            // its reference.
            processingThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands one buffer from the preview's byte-to-ByteBuffer map back to the camera, but only
     * while no result overlay is shown; which buffer comes back depends on the map's iteration
     * order. The map must not be empty, since iterator().next() throws NoSuchElementException.
     */
    @Override
    public void addFrameBuffer() {
        if (mGraphicOverlay.getVisibility() == GONE){
            byte[] data = mCameraView.getBytesToByteBuffer().entrySet().iterator().next().getKey();
            mCameraView.addFrameBuffer(data);
        }
    }

    /*------------------------------------------------ Dynamic Camera View Operation  ------------------------------------------------------------------*/

    @Override
    public void setDynamicCameraCallback(IDynamicCameraCallback dynamicCameraCallback) {
        this.mDynamicCameraCallback = dynamicCameraCallback;
    }

    @Override
    public void showCustomizeGraphic(final Bitmap bitmap , final List<OCRRegion> regions) {
        // Posted to the UI thread, so callers such as an onFrameBitmap handler on the worker
        // thread can call this directly.
        post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means each call shows only the new bitmap and words.
                mGraphicOverlay.clear();
                if(bitmap != null) {
                    ImageGraphic imageGraphic = new ImageGraphic(mGraphicOverlay, bitmap);
                    mGraphicOverlay.add(imageGraphic);
                }

                // Each OCR word becomes one TextGraphic, walked region by region and then line by
                // line; a null bitmap or a null region list just skips that part.
                if(regions != null) {
                    for (OCRRegion region : regions) {
                        List<OCRLine> lines = region.getLines();
                        for (OCRLine line : lines) {
                            List<OCRWord> words = line.getWords();
                            for (OCRWord word : words) {
                                TextGraphic textGraphic = new TextGraphic(mGraphicOverlay, word);
                                mGraphicOverlay.add(textGraphic);
                            }
                        }
                    }
                }
                mGraphicOverlay.postInvalidate();
                // Once the overlay is visible, addFrameBuffer stops returning buffers until a
                // finished focus movement hides it.
                mGraphicOverlay.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Hand-off slot between the camera callback and the worker thread: setNextFrame fills
     * pendingFrameData and run empties it, both under lock, and setActive(false) makes run return.
     */
    private class FrameProcessingRunnable implements Runnable {

        private final Object lock = new Object();
        /**
         * Guarded by lock; false makes run return after its next wake-up.
         */
        private boolean active = true;

        /**
         * Holds at most one waiting frame; a newer frame replaces it.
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
                // A frame the worker has not yet taken is dropped, and its buffer goes straight
                // back to the camera for reuse.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData.array());
                    pendingFrameData = null;
                }

                // Only arrays registered in the preview's map can be processed; an unknown array
                // is skipped, and after this return no frame is pending.
                if (!mCameraView.getBytesToByteBuffer().containsKey(data)) {
                    CameraUtil.d("Skipping frame. Could not find ByteBuffer associated with the image "
                            + "data from the camera.");
                    return;
                }

                pendingFrameData = mCameraView.getBytesToByteBuffer().get(data);

                // Wakes the worker waiting in run.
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

                    // Loops rather than waiting once, so a spurious wake-up with nothing pending
                    // waits again.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            CameraUtil.d("Frame processing loop terminated." + e);
                            return;
                        }
                    }

                    if (!active) {
                        // Exit the loop once this camera source is stopped or released.  We check
                        // this here, immediately after the wait() above, to handle the case where
                        // setActive(false) had been called, triggering the termination of the
                        // loop.
                        return;
                    }

                    data = pendingFrameData;
                    // Clearing the slot before lock is released means setNextFrame will not return
                    // this buffer to the camera while it is being converted.
                    pendingFrameData = null;
                }

                /**
                 * The code below needs to run outside of synchronization, because this will allow
                 * the camera to add pending frame(s) while we are running detection on the current
                 * frame.
                 */

                try {
                    synchronized (processorLock) {
                        // release the previous frame bitmap
                        CameraUtil.d("Process an image");
                        if(mFrameBitmap != null) {
                            mFrameBitmap.recycle();
                            mFrameBitmap = null;
                        }


                        // bytebuffer to bitmap
                        mFrameBitmap = BitmapUtils.getBitmap(data,
                                mCameraView.getPreviewPoint(), mCameraView.getDisplayOrientation());

                        // bitmap callback
                        if(mDynamicCameraCallback != null) {
                            // Runs inside processorLock on the worker thread, so a slow receiver
                            // delays the next conversion.
                            mDynamicCameraCallback.onFrameBitmap(mFrameBitmap);
                        }
                    }
                } catch (Throwable t) {
                    // Any error from conversion or from the receiver is logged, and the loop goes
                    // on to the next frame.
                    CameraUtil.e("Exception thrown from receiver." + t);
                }
            }
        }
    }
}
