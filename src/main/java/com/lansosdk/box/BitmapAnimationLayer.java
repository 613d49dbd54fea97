/*
 * Displays a single bitmap, a bitmap asset, a timed list of bitmaps or frames from an animation as
 * one 2D texture sprite centred on the pad. prepareTexture uploads the initial bitmap, builds a
 * pad-sized orthographic projection, fits the sprite size and then wakes any thread waiting in
 * waitForFrame. On each frame, updateTexture picks at most one new bitmap in the order animation,
 * asset, frame list, and replaces the GL texture with it. drawFrame then draws that texture
 * through the sprite. The animation reference is read and written only under animationLock.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

/**
 * 显示一张位图或者一个Zipasset的层;采用2D纹理显示.
 * 可以更新多张Bitmap进行动画;
 */
public class BitmapAnimationLayer extends Layer {
// ========================================================================================
	private final  Texture2DRender renderer=new Texture2DRender(TextureTarget.TEXTURE_2D); // 标准的2D渲染器
	
	/**
	 * Pairs with frameReady: prepareTexture sets the flag and notifies, and waitForFrame clears it
	 * and waits on this monitor.
	 */
	private final Object lock=new Object();
	private float[] projectionMatrix = new float[16];

	private int textureId=-1;
	private Bitmap bitmap=null;
    private boolean fromAsset =false; //Bitmap是否来自asset
	
	private volatile boolean frameReady = false;
	
	private int bitmapWidth, bitmapHeight;	// 真实的bitmap的高和宽
	
	private Object frameLock=new Object();
	
	private LSOBitmapAsset asset;				// 一个zipAsset资源,
	
	/*
	本层顶点大小的缩放比例
	 */
	private float scaleX =1.0f;
	private float scaleY =1.0f;

	/**
	 * 多层Bitmap间的转换;
	 */
	private ArrayList<Bitmap>frames=null; //多层Bitmap
	private  long frameDuration=40000000L; //Bitmap的持续时间
	private boolean loop=true; //是否循环显示
	private int frameIndex=0;
	/**
	 * The time at which the next bitmap of the list is due, compared with currentTime in
	 * updateTexture. It starts at -1, and the list constructors add one duration after taking the
	 * first frame, so with the default duration the first switch is due at 39999999.
	 */
	private  long       frameTime=-1;
	
	/**
	 * Set from the animation, the asset or the frame list in updateTexture; once uploaded it is
	 * cleared, so each pending bitmap is loaded into a texture only once.
	 */
	private Bitmap pendingBitmap =null; //载入的bitmap
	private LSOAeAnimation animation=null;
	private Object animationLock =new Object();
// ========================================================================================
	/**
	 * 默认尺寸已Bitmap的宽度和高度决定(如果调用setScale(scale), 将对原来的bitmap进行缩放).<br/>
	 * 例如：如果你的bitmap宽高不一致, 你想让他使用原来的宽高, 调用方法 setScale(1.0f, 1.0f); <br/>
	 * @param bitmap	已经存在的Bitmap资源
	 * @param isFromAsset	Bitmap是否来自Asset
	 * @param FServer
	 * @param mode
	 */
	public BitmapAnimationLayer(Bitmap bitmap, boolean isFromAsset, int padWidth,int padHeight,LanSongFilter FServer,DrawPadUpdateMode mode)
	{
		super(padWidth, padHeight, FServer, mode);
		
		this.bitmap=bitmap; 
		bitmapWidth=this.bitmap.getWidth();
		bitmapHeight=this.bitmap.getHeight();
		this.fromAsset=isFromAsset;
		j=new SpriteDrawable(renderer);
	}
	
    
	/**
	 * 宽高使用Bitmap的尺寸
	 */
	public BitmapAnimationLayer(Bitmap bitmap)
	{
		this.bitmap=bitmap;
		this.asset=null;
		bitmapWidth=this.bitmap.getWidth();
		bitmapHeight=this.bitmap.getHeight();
		this.fromAsset=false;  //默认不是来自asset
		j=new SpriteDrawable(renderer);
	}
	
	/**
	 * 注意,BitmapAnimationLayer层中的尺寸是指 显示bitmap的尺寸;, 而不是承载这个层的容器pad的尺寸, 两者可以不相同;;
	 * 可以调用方法设置宽度和高度;
	 * @param frames  多层Bitmap
	 * @param duration Bitmap的间隔时间.
	 * @param loop 是否循环
	 */
	public BitmapAnimationLayer(ArrayList<Bitmap> frames,long duration,boolean loop)
	{
		this.asset=null;
		this.frames=frames; //多层Bitmap
		this.frameDuration=duration;//Bitmap的持续时间
		this.loop=loop; //是否循环显示
		
		if(frames!=null && frames.size()>0)
		{
			frameIndex=0;

			// The break makes this body run only once. It takes frame 0, moves the index to 1 and
			// schedules the next switch.
			while(frameIndex < frames.size())
			{
				bitmap =frames.get(frameIndex);
				frameIndex++;
				frameTime+=frameDuration;
				
				// Example: with a one-frame list and loop set, the index becomes 1, which is at
				// least 1, so it wraps to 0. Without loop it stays at 1, and updateTexture never
				// takes another frame.
				if(frameIndex>=frames.size() && loop)
				{
					frameIndex=0;
				}
				break;
			}
			
			if(bitmap!=null)
			{
				bitmapWidth=this.bitmap.getWidth();
				bitmapHeight=this.bitmap.getHeight();	
			}else{
				LSOLog.e(" bitmap layer error  get bitmap  is null");
			}
		}
		this.fromAsset=false;
		j=new SpriteDrawable(renderer);
	}
    
	/**
	 * @param padWidth  设置宽度;默认取Bitmap的宽度
	 * @param padHeight 设置高度;默认取Bitmap的高度
	 * @param vFilter
	 */
   public BitmapAnimationLayer(Bitmap bitmap, int padWidth,int padHeight, LanSongFilter vFilter,DrawPadUpdateMode mode) {
        super(padWidth,padHeight,vFilter,mode);
        this.bitmap=bitmap;
        bitmapWidth=this.bitmap.getWidth();
        bitmapHeight=this.bitmap.getHeight();
        this.fromAsset=false;  //默认不是来自asset
        j=new SpriteDrawable(renderer);
    }

    
    /**
     * 宽高使用LSOBitmapAsset的尺寸
     * @param padWidth  设置宽度
     * @param padHeight 设置高度
     * @param fServer
     */
    public BitmapAnimationLayer(LSOBitmapAsset asset, int padWidth,int padHeight, LanSongFilter fServer,DrawPadUpdateMode mode) {
        super(padWidth,padHeight,fServer,mode);
        this.asset=asset;
        bitmapWidth=this.asset.getWidth();
        bitmapHeight=this.asset.getHeight();
        this.fromAsset=false;
        j=new SpriteDrawable(renderer);
    }
    
    /**
     * 注意,BitmapAnimationLayer层中的尺寸是指 显示bitmap的尺寸;
     * 而不是承载这个层的容器pad的尺寸, 两者可以不相同;
     * 可以调用方法设置宽度和高度;
     * @param frames  多层Bitmap
     * @param duration Bitmap的间隔时间.
     * @param loop 是否循环
     * @param padWidth  设置宽度;默认取Bitmap的宽度
     * @param padHeight 设置高度;默认取Bitmap的高度
     * @param mode 
     */
    public BitmapAnimationLayer(ArrayList<Bitmap> frames,long duration,boolean loop, int padWidth,int padHeight,DrawPadUpdateMode mode)
    {
        super(padWidth,padHeight,null,mode);
        this.asset=null;
        this.frames=frames; //多层Bitmap
        this.frameDuration=duration;//Bitmap的持续时间
        this.loop=loop; //是否循环显示
        
        if(this.frames!=null && this.frames.size()>0)
        {
            this.bitmap=this.frames.get(0);
            bitmapWidth=this.bitmap.getWidth();
            bitmapHeight=this.bitmap.getHeight();
                    
            // The index wraps here whatever loop is, so a one-frame list restarts at 0 even when
            // not looping.
            frameIndex++;
            if(frameIndex>=this.frames.size()){
                frameIndex=0;
            }
            this.frameTime+=duration;
        }
        this.fromAsset=false;
        j=new SpriteDrawable(renderer);
    }
	// ========================================================================================
	@Override
	protected final int prepareTexture() {
		super.prepareTexture();
  
		// create texture; this.bitmap may be null.
        if (this.bitmap !=null) 
        {
        	// For the asset constructor the bitmap is null, so textureId stays -1. updateTexture
        	// then loads the asset on its first run.
        	textureId = TextureLoader.loadTexture(bitmap, -1, fromAsset);
        }
       //设置投影矩阵, 位置和显示尺寸
		if(this.drawPadWidth >0 && this.drawPadHeight>0)
		{
			// Maps pad pixels to clip space with the origin at the bottom-left, so the position
			// and size below are in pad pixels.
			Matrix.orthoM(projectionMatrix, 0, 0, this.drawPadWidth, 0, this.drawPadHeight, -1,1);
			
			/**
			 * 缩放旋转平移相对于中心点.
			 */
			j.setPosition( this.drawPadWidth/2.0f, this.drawPadHeight/2.0f);
			//按照正常的顶点比例去缩放宽度和高度; scale默认是1.0f
			float padWidth,padHeight;
			// Fits by area, not by each side. Example: on a 720x1280 pad (921600), a 1920x1080
			// bitmap (2073600) is larger and wider, so it becomes 720 by 1080*720/1920 = 405. A
			// smaller-area bitmap keeps its own size even if one side exceeds the pad.
			if(bitmapWidth*bitmapHeight >  this.drawPadWidth * this.drawPadHeight ) //如果显示bitmap的尺寸大于pad的尺寸
			{
				if (bitmapWidth > bitmapHeight) 
				{
					padWidth = this.drawPadWidth;
					padHeight = ((float) bitmapHeight * padWidth / (float) bitmapWidth);
				} else 
				{
					padHeight = this.drawPadHeight;
					padWidth = (float) bitmapWidth * padHeight / (float) bitmapHeight;
				}
			}else
			{
				padWidth = bitmapWidth;
				padHeight = bitmapHeight;
			}
			this.layerWidth= (int)padWidth;
			this.layerHeight= (int)padHeight;
			if(j!=null)
			{
				// Applies the factors stored by setScale, so a scale set before preparation still
				// takes effect.
				j.setSize(padWidth * scaleX, padHeight * scaleY);
			}
			
        	refreshLayer();
        }
		
		refreshLayer();
		
		
		/**
		 * 通知这个层可以进行最后的渲染了;
		 */
		synchronized (lock) 
		{
			// Wakes a thread blocked in waitForFrame.
			frameReady = true;
			lock.notify();
		}
		return 0;
	}
	@Override
	protected final void onRelease() {
		super.onRelease();
	}

	@Override
	protected final boolean waitForFrame() {
		synchronized (lock) {
			// The flag is cleared before waiting, so this returns true only if prepareTexture runs
			// during the wait. A 500 ms timeout or an exception returns false.
			frameReady = false;
			try {
				lock.wait(500);
			} catch (Exception e) {}
		}
		return frameReady;
	}

	@Override
	public void setScale(float scale) {
		this.scaleX = scale;
		this.scaleY = scale;
		
		if( j!=null)
		{
			// Scales the fitted size computed in prepareTexture. The factors are kept and applied
			// again there.
			float padWidth = layerWidth *scale;
			float padHeight = layerHeight *scale;
			j.setSize(padWidth, padHeight);
		}
	}
	
	@Override
	public void setScale(float sx, float sy) {
		this.scaleX = sx;
		this.scaleY = sy;
		if( j!=null)
		{
			float padWidth = layerWidth *sx;
			float padHeight = layerHeight *sy;
			j.setSize(padWidth, padHeight);
		}
	}
	
	// ========================================================================================

	@Override
	protected final void updateTexture() {
		
		if(!isLayerReady()){  return; }
		
		// At most one source is taken per call. A present animation hides the asset and the frame
		// list.
		if (hasAnimation()) 
		{
			pendingBitmap = getAnimationBitmap();
			/**如果设置了Animation , 其生成的bitmap不是来自assset*/
			fromAsset = false;
		} 
		else if(textureId==-1 && asset !=null)
		{
			// Runs only while no texture exists, so the asset bitmap is uploaded once.
			bitmap=asset.getBitmap();
			fromAsset=true;
			pendingBitmap=bitmap;
		}
		else if(frames!=null && frameIndex<frames.size() && currentTime>=frameTime)
		{
			bitmap=frames.get(frameIndex);
			frameIndex++;
			frameTime+=frameDuration;
			if(frameIndex>=frames.size() && loop)
			{
				frameIndex=0;
			}
			pendingBitmap=bitmap;
		}
		
		if (pendingBitmap != null) 
		{
			/*-delete former texture and create a new texture with new bitmap */
			int[]   tex=new int[1];
			tex[0]=textureId;
			GLApi.glDeleteTextures(1, tex, 0);
			textureId=-1;
			textureId = TextureLoader.loadTexture( pendingBitmap, -1, fromAsset);
			pendingBitmap = null;
		}
		
		
		
		super.updateTexture();
		setTextureId(textureId);
	}

	
	@Override
	protected final void drawFrame() {
		
		if(!isLayerReady()){ return;}
		
		// A rect-limited layer draws only while inside its rect, and visibility is not checked on
		// that path. Otherwise the layer draws only when visible.
		if(isRectLimited())
		{
			if(isInsideRect())
			{
				j.draw(drawTextureId, projectionMatrix,getDrawOption());
			}
		}
		else if(isVisible())
		{
			j.draw(drawTextureId, projectionMatrix,getDrawOption());
		}
	}
	
	/**
	 * Passing null clears the animation, so updateTexture falls back to the asset or the frame
	 * list. The new animation is given this layer's asset, which may be null.
	 */
	public void switchAnimationAtHead(LSOAeAnimation newAnimation)
	{
		synchronized (animationLock) 
		{
			if(animation!=null)
			{
				animation=null;
			}
			animation=newAnimation;
			if(animation!=null)
			{
				animation.setBitmapAsset(asset); 
			}
		}
	}
	private boolean hasAnimation() 
	{
		boolean result;
		synchronized (animationLock) {
			result = animation != null;
		}
		return result;
	}
	
	private Bitmap getAnimationBitmap() 
	{
		Bitmap result = null;
		synchronized (animationLock) 
		{
			if (animation != null) 
			{
				// The frame is looked up by the layer's current time. A null result leaves the
				// existing texture in place.
				result = animation.getFrameBitmap(currentTime);
			}
		}
		return result;
	}
}
