/*
 * Lays a camera preview over a black background and stacks a focus indicator above it, forwarding
 * every ICameraView call except addFrameBuffer straight to the inner CameraPreview. The
 * constructor reads the display size first, because initView needs the focus size derived from it.
 * When the preview reports a focus event through the inner callback class, the indicator is moved
 * to that point, kept inside the screen edges and animated; when focus ends it is hidden.
 */
package com.fenrorex.cemera.core.impl;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenrorex.cemera.core.CameraPreview;
import com.fenrorex.cemera.core.ICameraCallback;
import com.fenrorex.cemera.core.ICameraFocusCallback;
import com.fenrorex.cemera.core.ICameraView;
import com.fenrorex.cemera.core.widget.FocusView;

/**
 *   Common Camera View to show camera preview
 */
public class CommonCameraPreview extends RelativeLayout implements ICameraView {

    private final String TAG = getClass().getSimpleName();

    private CameraPreview mCameraView;

    private FocusView mFocusView;

    private Context mContext;

    //init layout width
    private int layout_width;

    //init layout height
    private int layout_Height;

    //focus size (a quarter of the width of the screen)
    private int focus_size;

    public CommonCameraPreview(Context context) {
        this(context, null);
    }

    public CommonCameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonCameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        //get window width
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // These are full display metrics, not this view's own size, so the clamping in
        // showFocusView uses the screen width even if this layout is narrower.
        layout_width = outMetrics.widthPixels;
        layout_Height = outMetrics.heightPixels;

        // With a 1080-pixel-wide display this gives a 270-pixel focus view.
        this.focus_size = layout_width / 4;
        initView();
    }

    private void initView() {

        // Lets this layout run its own onDraw, which a ViewGroup skips by default.
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);

        mCameraView = new CameraPreview(mContext);
        RelativeLayout.LayoutParams cameraViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        cameraViewParam.addRule(CENTER_IN_PARENT, TRUE);
        mCameraView.setLayoutParams(cameraViewParam);
        // Focus events from the preview reach showFocusView or hideFocusView through this
        // callback.
        mCameraView.setFocusCallback(new CameraFocusCallback());

        mFocusView = new FocusView(mContext, focus_size);
        LayoutParams focus_param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mFocusView.setLayoutParams(focus_param);
        // INVISIBLE rather than GONE keeps the view in layout, so it is measured and has a width
        // before the first focus event.
        mFocusView.setVisibility(INVISIBLE);

        addView(mCameraView);

        // Added after the preview, so the focus view is drawn on top of it.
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
    public void takeBitmap() {
        mCameraView.takeBitmap();
    }

    @Override
    public void revertCameraPreview() {
        mCameraView.revertCameraPreview();
    }

    @Override
    public void setCameraCallback(ICameraCallback cameraCallback) {
        mCameraView.setCameraCallback(cameraCallback);
    }

    @Override
    public void addFrameBuffer(byte[] data) {

    }

    @Override
    public void destroy() {
        mCameraView.destroy();
    }

    /**
     * camera focus callback
     */
    private class CameraFocusCallback implements ICameraFocusCallback {

        @Override
        public void onCameraFocus(float eventX, float eventY, boolean isFocus) {
            if(isFocus) {
                showFocusView(eventX, eventY);
            } else {
                hideFocusView();
            }
        }

    }

    /**
     * Centres the indicator on (x, y) after clamping x to [w/2, layout_width - w/2] and y to at
     * least w/2, where w is the indicator's current width. For example, with w = 270 on a 1080
     * screen, x = 50 becomes 135 and x = 1000 becomes 945, so setX gets 0 or 810 and the ring
     * stays fully on screen.
     */
    private void showFocusView(float x, float y) {
        mFocusView.setVisibility(VISIBLE);
        //The minimum X coordinates to the screen. Correct incoming X
        if(x < mFocusView.getWidth() / 2){
            x = mFocusView.getWidth() >> 1;
        }
        //The maximum X coordinates to the screen. Correct incoming X
        if(x > (layout_width - mFocusView.getWidth() / 2)){
            x = (layout_width - (mFocusView.getWidth() >> 1));
        }
        //The minimum Y coordinates to the screen. Correct incoming Y
        if(y < mFocusView.getWidth() / 2){
            y = mFocusView.getWidth() >> 1;
        }
        // Subtracting half the size turns the clamped centre point into the view's top-left
        // corner.
        mFocusView.setX(x - (mFocusView.getWidth() >> 1));
        mFocusView.setY(y - (mFocusView.getHeight() >> 1));
        //Show the center of the focus point
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mFocusView, "scaleX", 1f, 0.6f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mFocusView, "scaleY", 1f, 0.6f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mFocusView, "alpha", 1,0.3f,1,0.3f,1,0.3f,1);
        AnimatorSet animSet = new AnimatorSet();
        // Shrinks to 60% in X and Y together, then blinks the alpha three times and ends fully
        // opaque. setDuration gives each child animation 400 ms, so the sequence lasts about 800
        // ms.
        animSet.play(scaleX).with(scaleY).before(alpha);
        animSet.setDuration(400);
        animSet.start();
    }

    private void hideFocusView() {
        // GONE, unlike the initial INVISIBLE, also removes the view from layout until the next
        // show.
        mFocusView.setVisibility(GONE);
    }

}
