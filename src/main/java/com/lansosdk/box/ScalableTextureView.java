/*
 * TextureView whose measured size is worked out by a ViewSizeMeasurer from the video size. Each
 * setter updates the measurer's state and then calls requestLayout, which leads to onMeasure
 * taking its final width and height from the measurer. Accessibility events and node info report
 * this class's name.
 */
package com.lansosdk.box;

import android.content.Context;
import android.view.TextureView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * 按视频尺寸计算测量宽高的TextureView.
 */
public class ScalableTextureView extends TextureView { 
 	
	private ViewSizeMeasurer mMeasure=new ViewSizeMeasurer(this);
	
	public ScalableTextureView(Context context){
		super(context);
	}
	
	/**
	 * 设置视频的尺寸 
	 * @param width
	 * @param height
	 */
	public final void setVideoSize(int width, int height) {
		// Zero or negative sizes are ignored, which leaves the previous video size and layout in
		// place.
		if (width <= 0 || height <= 0)
			return;
		mMeasure.setVideoSize(width,height);
    	requestLayout(); 
	}
	
    public final void refresh(){
    	mMeasure.resetAspectRatio();
    	requestLayout();  
    }
    
    
     public final void resetRotation(){
    	 mMeasure.resetRotation();
    	 // Both the measurer's rotation state and the view's own rotation go back to 0, and no
    	 // relayout is requested.
    	 setRotation(0);
     }
     
    public final void updateLayout(){
    	mMeasure.resetOffset(); 
       	requestLayout();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
    	mMeasure.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// onMeasure must end by calling setMeasuredDimension; here the measurer's results replace
    	// the default measurement entirely.
    	setMeasuredDimension(mMeasure.getMeasuredWidth(), mMeasure.getMeasuredHeight());
    }
    
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(ScalableTextureView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ScalableTextureView.class.getName());
    }
}
