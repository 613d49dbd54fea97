/*
 * Plays an AeDrawable animation one frame per animation tick and draws it on the pad. The
 * constructor reads the starting frame, frame duration and composition size from the drawable.
 * prepare then builds an orthographic matrix and fits the layer size to the pad. Each
 * applyAnimations call renders the next frame into a bitmap, uploads it to a GL texture and hands
 * it to drawFrame, and drawContent draws that texture. Both steps are skipped outside the time
 * range and before the offset, and release frees the drawable, texture and bitmap.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lansosdk.LanSongAe.AeDrawable;

public class AEJsonLayer extends Layer {
	private final VertexBuffer textureDrawer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private float[] matrix = new float[16] ;

    private int  textureId=-1;


	protected int videoWidth;
	protected int videoHeight;
	

    /**
     * Set the start and end time on Pad.
    该图层设置在Pad画布的开始和结束显示时间, 温馨提示: 开始时间之前和结束时间之后是透明，完全不显示的。
    @param start  开始时间 
    @param end   结束时间
     */
    protected final void setTimeRange(long start, long end) {
    	// Both bounds are inclusive: isSizeUnset is true from start through end, and
    	// applyAnimations and drawContent draw nothing outside that span.
    	this.startTimeUs = start;
        this.endTimeUs = end;
    }

    
    private long startTimeUs = 0;
    private long endTimeUs = Long.MAX_VALUE;

    /**
     * True when currentTimeUs lies inside the time range, despite the name; the default range of 0
     * to Long.MAX_VALUE covers every non-negative time.
     */
    private boolean isSizeUnset() {
        return currentTimeUs >= startTimeUs && currentTimeUs <= endTimeUs;
    }
    
	private AeDrawable drawable;
	private long frameDurationUs;

	private Bitmap frameBitmap=null;
	private int frameIndex=0;
    private boolean finished=false;

	public AEJsonLayer(AeDrawable  aeDrawable,int w,int h) {
		super(w,h, null, DrawPadUpdateMode.AUTO_FLUSH);
		this.transform = new LayerRenderer(textureDrawer);
		
		drawable=aeDrawable;
		
        frameIndex= aeDrawable.getFrame();

		// Microseconds per frame, e.g. 25 fps gives 1000000/25 = 40000.
		frameDurationUs = (long) (1000000f /drawable.getFrameRate()) ;
		
		
		videoWidth= aeDrawable.getCompositionWidth();
		videoHeight= aeDrawable.getCompositionHeight();
		
	}

	/**
	 * When true, the last texture keeps being drawn after the animation finishes; when false, the
	 * layer stops drawing once finished.
	 */
	private boolean onLastFrame = true;
	
	public void setOnLastFrame(boolean value){
		onLastFrame=value;
	}

	/**
	 * -1 means no offset; negative values passed to setOffsetTimeUs are ignored, so an offset once
	 * set cannot be cleared this way.
	 */
	private long offsetUs=-1;
	
	public void setOffsetTimeUs(long us){
		if(us>=0){
			this.offsetUs=us;
		}
	}
	
	public AeDrawable getDrawable() {
		return drawable;
	}
	
    @Override
    protected final int prepare() {
        super.prepare();
        
        if(padWidth>0 && padHeight>0){
        	MatrixUtils.setOrthographic(matrix, 0.0f, padWidth, 0.0f, padHeight);
        	
        	transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);

        	float w=videoWidth;
    		float h=videoHeight;
    		
    		int w2=padWidth;
    		int h2=padHeight;
    		
    		// shrink to the pad only when the AE content has more pixels than the pad
    		if((videoWidth*videoHeight)>(w2*h2)){
    			if(videoWidth>videoHeight){
        			w=w2;
            		h=videoHeight*w/videoWidth;
        		}else{
        			h=h2;
            		w=videoWidth*h/videoHeight;
        		}	
    		}
    		
    		
    		if( transform != null){
    			transform.setSize(w, h);
    		}
    		
    		
    		this.layerWidth=(int)w;
    		this.layerHeight=(int)h;
    		
    		applyPendingSettings();
        }

        applyPendingSettings();
        return 0;
    }
    
    public long getCurrentFrameTimePtsUs(){
    	// Time of the frame index, e.g. frame 50 at 40000 us per frame gives 2000000 us.
    	return frameIndex*frameDurationUs ;
    }
    
    @Override
    protected final void release() {
        super.release();
        
        if(drawable !=null){
        	drawable.releaseResources();
        	drawable=null;
        }
        if(textureId!=-1){
        	GlUtils.deleteTextures(1, new int[]{textureId});
        	textureId=-1;
        }
        if(frameBitmap!=null){
        	frameBitmap.recycle();
        	frameBitmap=null;
        }
    }

	@Override
	protected final boolean isReady() {
		// Frames are rendered synchronously in applyAnimations, so the layer is always ready.
		return true;
	}
	
	
    @Override
    protected final void applyAnimations() {
    	if(!isSizeUnset()) return;
    	
    	super.applyAnimations();
    	
        if(offsetUs>=0 && currentTimeUs < offsetUs){
        	return ;
        }
        
        if(finished){
        	return;
        }

		if (!finished) {
			if (frameBitmap == null || frameBitmap.isRecycled()) {
				frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
			}

			drawable.setFrame(frameIndex);
			frameIndex++;

			if (drawable.isAtLastFrame()) {
				finished = true;
				// Steps back so frameIndex stays on the last frame shown, keeping
				// getCurrentFrameTimePtsUs from running one frame past the end.
				frameIndex--;
			}

			// Draws into the reused bitmap, sized to the composition and not the fitted layer
			// size.
			Canvas c = new Canvas(frameBitmap);
			drawable.draw(c);
		}

       // The returned id is kept and passed back on the next frame, so each frame goes through the
       // same textureId field.
       textureId= GlHelper.loadTexture(frameBitmap, textureId,true);
       
       drawFrame(textureId);
    }
    
    @Override
    protected final void drawContent() {
    	if(!isSizeUnset()) return;
    	 
    	if(offsetUs>=0 && currentTimeUs < offsetUs){
    		return ;
         }

    	if(onLastFrame || !finished){

            if(textureId !=-1){
                
            	transform.draw(colorAdjuster, matrix, getTextureId());
            }
    	}
    }
    
    protected final boolean releaseFilterChain() {
        // Reports true once the animation has reached its last frame.
        return finished;
    }
	

    @Override
    protected final void onAttached() {
    }


    @Override
    protected final boolean canDraw() {
    	
        return true;
    }
   
    /**
     * 默认都显示,不做检测
     */
    @Override
    protected final boolean shouldDrawFrame() {
        return true;
    }

    @Override
    protected final void updateFilters() {
        super.updateFilters();
    }

    @Override
    protected final void enableTransform() {
        super.enableTransform();
    }

    @Override
    protected final void disableTransform() {
        super.disableTransform();
    }

    
}
