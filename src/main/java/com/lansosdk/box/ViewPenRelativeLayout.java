package com.lansosdk.box;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A relative layout which can render itself into a surface texture.
 * After binding a ViewPen, the view will be rendered into
 * a SurfaceTexture. 
 */
public  class ViewPenRelativeLayout extends RelativeLayout {
    private final Object lock = new Object();

    private ViewPen boundPen;

     Handler handler;

    public ViewPenRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ViewPenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewPenRelativeLayout(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        handler = new ViewRefreshHandler(this);
        // Starts the periodic refresh loop that keeps redrawing this view so the pen receives new
        // frames.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void draw(Canvas canvas) {
        // Holding the lock across begin and end keeps bind and unbind from swapping the pen
        // between a lockCanvas and its matching unlockCanvasAndPost.
        if (this.boundPen != null) {
            synchronized (this.lock) {
                if (this.boundPen == null) {
                    super.draw(canvas);
                    return;
                }
                final Canvas glCanvas = this.boundPen.onDrawViewBegin();
                if (glCanvas != null) {
                    // Scales the view's on-screen size to the surface width, e.g. a 540-wide view
                    // into a 1080-wide surface doubles everything.
                    final float scale = (float) glCanvas.getWidth() / canvas.getWidth();
                    glCanvas.scale(scale, scale);
                    super.draw(glCanvas);
                }
                // Runs even when no canvas was obtained, since onDrawViewEnd tolerates a null
                // canvas and resets state.
                this.boundPen.onDrawViewEnd();
            }
        } else {
            super.draw(canvas);
        }
    }

    /**
     * Calling this method will bind the specified pen with this view.
     * After binding, the contents of this view will be rendered to
     * the GL pen buffer which can synchronously draw.
     * @param viewPen  draw pen.
     */
    public void bindViewPen(ViewPen viewPen) {
        synchronized (this.lock) {
            this.boundPen = viewPen;
        }
    }

    /**
     * Calling this method will unbind current pen.
     */
    public void unBindViewPen() {
        synchronized (this.lock) {
            this.boundPen = null;
        }
    }
}
