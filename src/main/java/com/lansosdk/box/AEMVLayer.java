/*
 * Shows frames read by a LanSongGetMVFrame decoder built from the file paths of two MediaSources.
 * The layer and pad take their size from the first source. Each decodeNextFrame call reads one
 * frame into an IntBuffer and uploads it to a GL texture. applyAnimations passes that texture to
 * drawFrame, and drawContent draws it through a ShaderLayerRenderer over the whole pad. prepare
 * sets frameReady and notifies frameLock; isReady waits on that lock for up to 500 ms per call.
 * decodeNextFrame must be called by the owner, because applyAnimations does not advance the
 * decoder.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.IntBuffer;

public class AEMVLayer extends Layer {
	private final VertexBuffer textureDrawer = new VertexBuffer(GlConstants.MATRIX_BOX);
	private final Object frameLock = new Object();
	private int  textureId=-1;
	private float[] matrix = new float[16] ;
    private ShaderLayerRenderer shaderDrawer;
    private IntBuffer frameBuffer= null;
    /**
     * Guarded by frameLock for writes; volatile so the read after the synchronized block in
     * isReady sees prepare's update.
     */
    private volatile boolean frameReady = false;
    private String firstFilePath;
    private String secondFilePath;
    /**
     * Timestamp of the last decoded frame, returned again once decoding is complete; -1 until the
     * first frame is read.
     */
    private long lastTimestampUs=-1;
    private boolean decodeComplete=false;
   
	
	private boolean finished=false;
 
	private long durationUs;
    protected MediaSource  mediaInfo;
	
	public AEMVLayer(MediaSource mediaInfo1,MediaSource mediaInfo2) {
		firstFilePath=mediaInfo1.filePath;
		secondFilePath=mediaInfo2.filePath;
		
		this.transform = new LayerRenderer(textureDrawer);

		layerWidth=mediaInfo1.vWidth;
		layerHeight=mediaInfo1.vHeight;
		
		mediaInfo=mediaInfo1;
		padWidth=layerWidth;
		padHeight=layerHeight;
	
		// vDuration scaled by 1,000,000, e.g. 3.5 gives 3500000.
		durationUs=(long)(mediaInfo1.vDuration*1000000f);

		decoder=new LanSongGetMVFrame(firstFilePath,secondFilePath);
		// The decoder is created and prepared in the constructor, so decoding can start before
		// prepare runs on the GL side.
		decoder.prepare();
		
		// Multiplication binds tighter than the shift, so this allocates (vWidth*vHeight)*4 ints.
		frameBuffer= IntBuffer.allocate(mediaInfo1.vWidth*mediaInfo1.vHeight << 2);
	}
    public int getWidth() {
        return layerWidth;
    }
    
    public int getHeight() {
        return layerHeight;
    }
  
	protected final float getFrameRate(){
		return mediaInfo.vFrameRate;
	}
	
    @Override
    protected final int prepare() {
        super.prepare();
        if(layerWidth >0 && layerHeight>0){
        	 shaderDrawer=new ShaderLayerRenderer();
        	 
        	 MatrixUtils.setOrthographic(matrix, 0.0f, padWidth, 0.0f, padHeight);
    		 transform.setSize(padWidth, padHeight);
    		 transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);
    		 
        }
        applyPendingSettings();

        synchronized (frameLock) {
            // Sets the flag and wakes a thread blocked in isReady. The flag stays set, so later
            // isReady calls return at once.
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }
    
    @Override
	protected final boolean isReady() {
		synchronized (frameLock) {
            if (!frameReady) {
                try {
                    // Waits at most 500 ms and then returns the flag as it stands; a false result
                    // means prepare has not run yet.
                    frameLock.wait(500);
                } catch (Exception e) {
                    LSOLog.e("mvlayer  init timeout...");
                }
            }
        }
        return frameReady;
	}
    private LanSongGetMVFrame  decoder=null;

    @Override
    protected final void onAttached() {
    }
    
    /**
     * Reads one frame into frameBuffer, records its pts and uploads it. Once the decoder has
     * reported the end, later calls return the last timestamp without reading or uploading again.
     * If the decoder is null, the buffer is still uploaded.
     */
    protected final long decodeNextFrame() {
    	if(decodeComplete){
    		return lastTimestampUs;
    	}
    	if(decoder!=null){
    		decoder.readFrame(frameBuffer);
    		lastTimestampUs=decoder.getCurrentFramePts();
	    	if(decoder.isEnd()){
	    		decodeComplete=true;
	        }
    	}
    	textureId= pushToTexture(frameBuffer,layerWidth,layerHeight,textureId);
    	return lastTimestampUs;
    }

    
    protected final long getDurationUs() {
    	return durationUs;
    }

    
    @Override
    protected final boolean canDraw() {
        return true;
    }
    
    @Override
    protected final void applyAnimations() {
    	super.applyAnimations();
        drawFrame(textureId);
    }
    
    @Override
    protected final void drawContent() {
    	if(getTextureId() !=-1){
            transform.draw(shaderDrawer, matrix, getTextureId());
    	}else{
    		// Reached when no frame has been uploaded yet, i.e. before the first decodeNextFrame
    		// call.
    		LSOLog.e("mvlayer  draw error. id:"+textureId);
    	}
    }

    /**
     * Uploads the RGBA pixels to a texture, creating a new one when textureId is -1.
     */
    public int pushToTexture(IntBuffer buffer, int width, int height, int textureId) {
        int[] textures = new int[1];
        // The first upload creates the texture with linear filtering and edge clamping. Later
        // uploads rewrite the existing texture with texSubImage2D, so width and height must not
        // exceed those of the first upload.
        if (textureId == -1) {
            GlUtils.genTextures(1, textures, 0);
            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GlUtils.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        } else {
            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GlUtils.texSubImage2D(width, height, GLES20.GL_UNSIGNED_BYTE, buffer);
            textures[0] = textureId;
        }
        return textures[0];
    }


    protected final boolean isDecodeComplete() {
		// Queries the decoder directly rather than the decodeComplete flag, and returns false
		// after release has set the decoder to null.
		if(decoder !=null && decoder.isEnd()){
			return true;
		}else{
			return false;
		}
	}
	@Override
    protected final void markDeletedFromPad() {
        synchronized (this) {
            // Only marks the layer; isReleased reports this flag, and resources are freed in
            // release.
            finished = true;
        }
    }
	
	@Override
    protected final boolean isReleased() {
		return finished;
	}
	
    @Override
    protected final void updateFilters() {
        super.updateFilters();
    }
    
    @Override
    protected final void release() {
        super.release();
        if(decoder !=null){
        	decoder.release();
        	decoder =null;
        }
        if(shaderDrawer !=null){
        	shaderDrawer.release();
        	shaderDrawer =null;
        }
    }
}
