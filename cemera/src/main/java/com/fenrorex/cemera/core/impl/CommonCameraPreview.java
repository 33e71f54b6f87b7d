/*
 * Wraps a full-size CameraPreview in a black RelativeLayout and forwards most ICameraView calls
 * straight to it. The preview reports focus results through an inner callback. A successful focus
 * centres a FocusView square on the reported point, kept inside the display, and plays a
 * shrink-then-blink animation. A failed focus hides the square. Sizes come from display metrics
 * read once in the constructor.
 */
package com.fenrorex.cemera.core.impl;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenrorex.cemera.core.CameraPreview;
import com.fenrorex.cemera.core.ICameraCallback;
import com.fenrorex.cemera.core.ICameraFocusCallback;
import com.fenrorex.cemera.core.ICameraView;
import com.fenrorex.cemera.core.widget.FocusView;

/**
 * Common ocr camera preview, may support focus activity.
 */
public class CommonCameraPreview extends RelativeLayout implements ICameraView {

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    /**
     * Display width and height in pixels, not this view's measured size. focus_size is a quarter
     * of the width, e.g. 1080 px gives 270.
     */
    private int layout_width, layout_Height,focus_size;

    private CameraPreview mCameraView;
    private FocusView mFocusView;

    public CommonCameraPreview(Context context) {
        this(context, null);
    }

    public CommonCameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonCameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        layout_width = outMetrics.widthPixels;
        layout_Height = outMetrics.heightPixels;
        focus_size = layout_width/4;

        initView();
    }

    private void initView() {

        // ViewGroups skip their own drawing by default, and this turns it back on.
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        mCameraView = new CameraPreview(mContext);
        LayoutParams cameraViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        cameraViewParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mCameraView.setLayoutParams(cameraViewParam);

        // Focus results from the preview reach showFocusView and hideFocusView only through this
        // callback.
        mCameraView.setFocusCallback(new CameraFocusCallback());

        mFocusView = new FocusView(mContext, focus_size);
        LayoutParams focus_param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mFocusView.setLayoutParams(focus_param);
        // INVISIBLE still lays the view out, so it has a size when the first focus result
        // positions it. A failed focus later hides it with GONE.
        mFocusView.setVisibility(INVISIBLE);

        // It is added after the camera view, so the focus square draws on top.
        addView(mCameraView);
        addView(mFocusView);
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
        mCameraView.switchCamera();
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
        mCameraView.setCameraCallback(callback);
    }

    @Override
    public void addFrameBuffer(byte[] buffer) {
        return;
    }

    @Override
    public void destroy() {
        mCameraView.destroy();
    }

    /**
     * Focus callback.
     */
    private class CameraFocusCallback implements ICameraFocusCallback {

        @Override
        public void onCameraFocus(float x, float y, boolean success) {
            if (success)
                showFocusView(x, y);
            else
                hideFocusView();
        }
    }

    /**
     * Clamps the centre to at least half the square's width from the left, right and top edges.
     * For example, with a 270 px square and x = 50, x becomes 135 and setX(0) puts it flush left.
     */
    private void showFocusView(float x, float y) {
        mFocusView.setVisibility(View.VISIBLE);

        if(x < mFocusView.getWidth()/2)
            x = mFocusView.getWidth() >> 1;

        if(x > layout_width - mFocusView.getWidth()/2)
            x = layout_width - (mFocusView.getWidth() >> 1);

        if(y < mFocusView.getWidth()/2)
            y = mFocusView.getWidth() >> 1;

        // setX and setY place the top-left corner, so half the size is subtracted to centre the
        // square on (x, y).
        mFocusView.setX(x - (mFocusView.getWidth() >> 1));
        mFocusView.setY(y - (mFocusView.getHeight() >> 1));

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(mFocusView, "scaleX", 1f, 0.6f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(mFocusView, "scaleY", 1f, 0.6f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mFocusView, "alpha", 1F, 0.3f, 1F,0.3f,1F,0.3f,1F);

        // Both scale animators run together, then the alpha blink runs. setDuration gives each
        // child 400 ms, about 800 ms in all, ending at scale 0.6 and alpha 1.
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animatorX).with(animatorY).before(alpha);
        animSet.setDuration(400);
        animSet.start();
    }

    private void hideFocusView(){
        mFocusView.setVisibility(View.GONE);
    }
}
