package com.lansosdk.box;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * LSOCamRelativeLayout 是一个可绑定到图层的父容器，<br>
 * 绑定后会把所有子控件绘制到该图层的画布中。
 */
public class LSOCamRelativeLayout extends RelativeLayout  {

	  Handler refreshHandler;
	    private final Object lock = new Object();
	  private boolean  needsLayout =false;
	  private SurfaceRenderer boundLayer;
	public LSOCamRelativeLayout(final Context context) {
	        super(context);
	        init();
	    }

	    public LSOCamRelativeLayout(final Context context, final AttributeSet attrs) {
	        super(context, attrs);
	        init();
	    }
	    public LSOCamRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
	        super(context, attrs, defStyle);
	        init();
	    }
    private void init() {
        //使用软件绘制层
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        refreshHandler = new ViewRefreshHandler(this);
        refreshHandler.sendEmptyMessage(0);
    }
    @Override
    public void draw(Canvas canvas) {
        if (boundLayer != null) {
        	
            // The lock keeps a bind or unbind from swapping the target between lockCanvas and
            // unlockCanvas. unlockCanvas is called even when lockCanvas returned null.
            synchronized (lock) {
              if (boundLayer == null) {
                  super.draw(canvas);
                  return;
              }
              Canvas boundCanvas = boundLayer.lockCanvas();
                if (boundCanvas != null) {
                    super.draw(boundCanvas);
                }
                boundLayer.unlockCanvas();
                // requestLayout needs to happen during the draw loop
                if (needsLayout) {
                    requestLayout();
                    needsLayout = false;
                }
            }

        } else {
            super.draw(canvas);
        }
    }
	 /**
     * Bind the given layer to this LSOCamRelativeLayout. View rendering targets
     * the layer's canvas from now on, until {@link #unBindViewLayer()} is called.
     * <br>设置需要绘制的图层；<br>
       该界面会将所有控件绘制到图层中 <br>
        通过调用unBindViewLayer()解除绑定。
     */
    protected void bindViewLayer(SurfaceRenderer layer) {
        synchronized (lock) {
            this.boundLayer = layer;
         
            // Binding requests a relayout on the next draw so the children are measured for the
            // layer's canvas.
            needsLayout = true;

        }
    }

    /**
     * Unbind the currently bound layer, and resume rendering directly to this
     * LSOCamRelativeLayout as a View.
     * <br>解除由bindViewLayer()设置的绑定。
     */
    public void unBindViewLayer() {
        synchronized (lock) {
            boundLayer = null;
           
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            // After unbinding, the refresh handler is dropped and the view does not restart it, so
            // later refreshes must come from normal invalidation.
            refreshHandler = null;
        }
    }

  
}
