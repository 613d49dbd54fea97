/*
 * Hosts a centered ScalableTextureView inside a FrameLayout and holds back the create and resume
 * callbacks until the view's aspect ratio matches the composition's. setPlayerSizeAsync records
 * the composition size, rounds it up to multiples of 16, and then either fires the create listener
 * at once or resizes the texture view and requests a new layout. checkLayoutSize compares the
 * ratios again later and releases the pending listeners. onPause marks a resume as pending, and
 * onResumeAsync or checkLayoutSize delivers it once the layout fits. Two ratios count as matching
 * when they differ by less than 0.016.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LSOFrameLayout extends FrameLayout {
    ScalableTextureView textureView;
    SurfaceTexture surfaceTexture = null;

    OnResumeListener resumeListener = null;
    /**
     * Set to true whenever a create or resume check succeeds. setLayoutInvalid clears it.
     */
    boolean layoutValid = false;
    /**
     * View size in pixels. This class reads it, along with surfaceTexture and textureAvailable,
     * but never assigns it. Zero means no size is known yet.
     */
    int viewWidth;
    int viewHeight;
    boolean textureAvailable = false;
    OnTextureAvailableListener textureAvailableListener;
    OnTextureUpdateListener textureUpdateListener = null;
    OnCreateListener createListener;
    /**
     * True once sendOnCreateListener has run for the current setPlayerSizeAsync call. It is reset
     * there so that checkLayoutSize sends create again for a new size.
     */
    boolean createSent = false;

    // composition width, aligned to 16
    int compWidth = 0;
    // composition height, aligned to 16
    int compHeight = 0;

    private int inputCompWidth = 0;
    private int inputCompHeight = 0;

    /**
     * A resume is delivered only while this is true. onPause and setResumePending set it, and
     * sending a create listener clears it.
     */
    boolean resumePending = false;
    /**
     * Lets onResumeAsync deliver a resume even when there is no surface texture. It is set by
     * onPause and by sending a create listener, and this class never clears it.
     */
    private boolean createListenerSent = false;

    public LSOFrameLayout(Context context) {
        super(context);
        initView();
    }


    public LSOFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LSOFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    public LSOFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }


    private void initView() {
        createPlayerView();
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    protected SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    private void createPlayerView() {
        textureView = new ScalableTextureView(getContext());
        textureView.setSurfaceTextureListener(new SurfaceTextureHandler(this));

        textureView.updateLayout();
        View abstractPlayerView = textureView;
        // -2 is WRAP_CONTENT for both sides and 17 is Gravity.CENTER, so the texture view keeps
        // its own measured size and sits in the middle of this layout.
        LayoutParams layoutParams = new LayoutParams(-2, -2, 17);
        abstractPlayerView.setLayoutParams(layoutParams);
        addView(abstractPlayerView);
        textureView.resetRotation();

        textureView.setOnTouchListener(new TextureTouchListener(this));
    }

    public boolean isLayoutValid() {
        return layoutValid;
    }

    protected boolean isTextureAvailable() {
        return textureAvailable;
    }

    public void setOnTextureAvailableListener(OnTextureAvailableListener textureAvailableListener) {
        this.textureAvailableListener = textureAvailableListener;
    }

    protected void setOnLanSongSDKTextureUpdateListener(OnTextureUpdateListener textureUpdateListener) {
        this.textureUpdateListener = textureUpdateListener;
    }


    public int getInputCompWidth() {
        return inputCompWidth;
    }

    public int getInputCompHeight() {
        return inputCompHeight;
    }

    /**
     * Rounds up to the next multiple of 16. For 1080: 1080/16 + 1 = 68.5, truncated to 68, shifted
     * left by 4 gives 1088. A value such as 720 that is already aligned is returned unchanged.
     */
    private static int alignTo16(int number) {
        if ((number % 16) == 0) {
            return number;
        } else {
            float ff = (float) number / 16.0f + 1.0f;
            int ii = (int) ff;
            return ii << 4; // ii * 16;
        }
    }

    /**
     * Set the composition size, adaptively adjust the view scale, asynchronous thread synthesis.
     *
     * @param width    Composition width.
     * @param height   Composition height.
     * @param listener Processing event listener.
     */
    protected void setPlayerSizeAsync(int width, int height, OnCreateListener listener) {
        LSOLog.d(getClass().getName() + " onCreate...");
        inputCompWidth = width;
        inputCompHeight = height;
        // Clearing createSent lets a later checkLayoutSize send the create listener again for this
        // new size.
        createSent = false;
        // The aligned sizes serve getCompWidth, getCompHeight and the ratio checks in
        // onResumeAsync and checkLayoutSize. The raw inputs drive the ratio check and setVideoSize
        // in this method.
        compWidth = alignTo16(inputCompWidth);
        compHeight = alignTo16(inputCompHeight);
        createListener = listener;

        // If the width or height is zero, the sizes and the listener are stored, but nothing is
        // sent and no layout is requested.
        if (inputCompWidth != 0 && inputCompHeight != 0) {

            /**
             * When the view already has the composition's ratio, no new layout changes it,
             * so the create listener is sent directly.
             */
            if (viewWidth != 0 && viewHeight != 0) {
                float videoRatio = (float) inputCompWidth / inputCompHeight;
                float surfaceRatio = (float) viewWidth / viewHeight;


                if (videoRatio == surfaceRatio) {
                    sendOnCreateListener();
                } else {

                    // The ratio difference is scaled by 1000 and compared with 16. A 720x1280
                    // composition (0.5625) in a 1080x1900 view (about 0.5684) gives about 5.9 and
                    // passes. In a 1080x1600 view (0.675) it gives 112.5, which forces a resize.
                    float sub = Math.abs(videoRatio - surfaceRatio) * 1000;
                    if (sub < 16) {
                        sendOnCreateListener();
                    } else {
                        if (textureView != null) {
                            textureView.setVideoSize(inputCompWidth, inputCompHeight);
                            textureView.refresh();
                        }
                    }
                }
            } else {
                // With no view size known yet, the texture view is sized to the composition and
                // the listener waits for the layout pass.
                textureView.setVideoSize(inputCompWidth, inputCompHeight);
                textureView.refresh();
            }
            // trigger onMeasure again.
            requestLayout();

        }
    }

    /**
     * Resume the view; the resume listener is sent once the layout matches the composition ratio.
     *
     * @param listener Processing event listener.
     */
    public void onResumeAsync(OnResumeListener listener) {
        LSOLog.d(getClass().getName() + " onResume..");
        resumeListener = listener;
        // Without a surface texture no ratio check is possible. The resume is sent only if a
        // create listener or an onPause came first.
        if (surfaceTexture != null) {
            // Uses the 16-aligned sizes. A 1080x1920 composition is compared as 1088x1920 (0.5667)
            // against a 1080x1920 view (0.5625), a difference of about 4.2, so it passes.
            if (viewHeight > 0 && viewWidth > 0 && compWidth > 0 && compHeight > 0) {
                float videoRatio = (float) compWidth / compHeight;
                float surfaceRatio = (float) viewWidth / viewHeight;


                if (videoRatio == surfaceRatio) {
                    //success.
                    layoutValid = true;
                    sendOnResumeListener();
                } else {

                    float sub = Math.abs(videoRatio - surfaceRatio) * 1000;
                    if (sub < 16) {
                        //success
                        layoutValid = true;
                        sendOnResumeListener();
                    } else {
                        // On a mismatch the resume is not sent here. resumePending stays set, so a
                        // later checkLayoutSize can still deliver it.
                        textureView.setVideoSize(compWidth, compHeight);
                        textureView.refresh();
                        LSOLog.d("setOnViewAvailable layout again...");
                        // trigger onMeasure again.
                        requestLayout();
                    }

                }
            }
        } else {
            if (createListenerSent) {
                sendOnResumeListener();
            } else {
                LSOLog.d("onResumeAsync ... not work.  hasSendOnCreate=false");
            }
        }
    }

    /**
     * Stops nothing. It only arms resumePending and createListenerSent so that the next
     * onResumeAsync or layout check fires the resume listener.
     */
    public void onPause() {
        LSOLog.d(getClass().getName() + " onPause...");
        resumePending = true;
        createListenerSent = true;
    }

    public void onDestroy() {
        LSOLog.d(getClass().getName() + " onDestroy...");
    }


    public int getCompWidth() {
        return compWidth;
    }

    public int getCompHeight() {
        return compHeight;
    }

    /**
     * Send success tips
     */
    protected void sendOnCreateListener() {
        // Marks the layout valid and create as done even when no listener is set; the callback
        // itself is posted to the UI queue, not called inline. A pending resume is dropped only
        // when a create listener is sent, so a layout after a pause still delivers the resume.
        layoutValid = true;
        createSent = true;

        //send createListener
        if (createListener != null) {
            LSOLog.d(getClass().getName() + " sendOnCreateListener... ");
            resumePending = false;
            createListenerSent = true;
            post(new CreateCallbackTask(this));
        }
    }

    protected void sendOnResumeListener() {
        // Fires only between an onPause (or setResumePending) and the next create listener sent.
        if (resumeListener != null && resumePending) {
            LSOLog.d(getClass().getName() + " sendOnResumeListener... ");
            resumeListener.onResume();
        }
    }

    /**
     * Returns true for every event. Subclasses can override it to handle touches on the texture
     * view.
     */
    protected boolean onTextureViewTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Clears both listeners, so no later create or resume send reaches them. Always returns true.
     */
    public boolean start() {
        //clear listeners.
        createListener = null;
        resumeListener = null;
        return true;
    }

    /**
     * Compares the view ratio with the composition ratio and sends the pending listeners.
     */
    static void checkLayoutSize(LSOFrameLayout layout) {
        float videoRatio = (float) layout.compWidth / layout.compHeight;
        float surfaceRatio = (float) layout.viewWidth / layout.viewHeight;
        // On an exact match, create is sent only if not yet sent for this size, and resume only if
        // it is pending.
        if (videoRatio == surfaceRatio) {
            if (!layout.createSent) {
                layout.sendOnCreateListener();
            }
            if (layout.resumeListener != null && layout.resumePending) {
                layout.sendOnResumeListener();
            }
        } else {
            // On a near match, both listeners are sent. sendOnCreateListener runs again even if
            // createSent is already true, and sendOnResumeListener checks the pending flag itself.
            if (Math.abs(videoRatio - surfaceRatio) * 1000 < 16) {
                layout.sendOnCreateListener();
                layout.sendOnResumeListener();
                return;
            }
            // The texture view is resized to the aligned composition size before both listeners
            // are sent anyway.
            layout.textureView.setVideoSize(layout.compWidth, layout.compHeight);
            layout.textureView.refresh();
            LSOLog.d("checkLayoutSize no  right, Do not re-layout, return listener directly. Maybe cause picture distortion..");
            layout.sendOnCreateListener();
            layout.sendOnResumeListener();
        }
    }

    /**
     * Each of these helpers changes one field of the given layout and returns a fixed value: false
     * here, true for setResumePending, and null for clearCreateListener.
     */
    static boolean setLayoutInvalid(LSOFrameLayout layout) {
        layout.layoutValid = false;
        return false;
    }

    static boolean setResumePending(LSOFrameLayout layout) {
        layout.resumePending = true;
        return true;
    }

    static OnCreateListener clearCreateListener(LSOFrameLayout layout) {
        layout.createListener = null;
        return null;
    }
}
