/*
 * Plays a list of AE drawables one after another on a single layer, never two at once. Each
 * applyAnimations call renders the current drawable's next frame into a new Bitmap, uploads it to
 * a GL texture and hands it to the renderer. When the drawable reports its last frame, the layer
 * moves to the next one in the list, resizing the texture and layer if its composition size
 * differs. After the last drawable segmentEnded is set, which isPlayEnd reports, and the last
 * uploaded texture keeps being drawn. An optional offset delays both updating and drawing until
 * that time is reached.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.LSOAeDrawable;

import java.util.List;

/**
 *  包含一组AeDrawable元素的layer,
 *   
 *  就是在同一层layer上有A,B,C等AeDrawable切换, 需要A执行完毕后在执行B,
 *   
 *  不能并行执行, 
 *   
 *  就是在同一层上显示多个AE动画.
 *
 */
public class AESegmentLayer extends Layer{
	private final VertexBuffer textureHolder = new VertexBuffer(GlConstants.MATRIX_BOX);
	
	private final Object frameLock = new Object();
	private float[] transformMatrix = new float[16];
	private int textureId = -1;
	private boolean started = false;
	private volatile boolean frameAvailable = false;
	
	private int viewportWidth;
	private int viewportHeight;
	private boolean sizeApplied = false;
	private boolean needsSizing = true;
	private Object bitmapLock=new Object();
	
	private int drawCount=0;
	
	/**
	 * -1 means no delay; set only through setOffsetTimeUs with a value of zero or more.
	 */
	private long offsetUs=-1;
	private boolean showLastFrame=true;

	private AeDrawable currentDrawable;
	private int drawableWidth,drawableHeight;
	private int canvasWidth,canvasHeight;
	
	private List<LSOAeDrawable> drawables;
	private boolean unusedFlag=false;
	
	private boolean segmentEnded=false;
	
	/**
	 * Index of the playing drawable in drawables, and the frame number it will draw next.
	 */
	private int drawableIndex;
	private int drawableFrame;
	/**
	 *
	 *  构造器
	 *  @param draw
	 *  @param width
	 *  @param height
	 */
	public AESegmentLayer(List<LSOAeDrawable> draw,int width,int height){
		super(width,height,null, DrawPadUpdateMode.AUTO_FLUSH);//do't use padSize.
		
		this.drawables = draw;
		transform = new LayerRenderer( textureHolder);
		drawableIndex=0;
		
		// The list must be non-empty; the first drawable starts at its cut start frame, and its
		// composition size sets the initial viewport and canvas size.
		this.currentDrawable = drawables.get(0).getAeDrawable();
		
		this.drawableFrame = this.currentDrawable.getCutStartIndex();
		this.drawableWidth = this.currentDrawable.getCompositionWidth();
		this.drawableHeight=this.currentDrawable.getCompositionHeight();
		
		this.viewportWidth=this.drawableWidth;
		this.viewportHeight=this.drawableHeight;
		this.canvasWidth=viewportWidth;
		this.canvasHeight=viewportHeight;
	}
	
	/**
	 *
	 *  设置是否显示最后一帧.
	 *   
	 *  @param value , 默认为true
	 */
	public void setOnLastFrame(boolean value){
		this.showLastFrame=value;
	}
	
	/**
	 *
	 *  设置从第几微秒开始绘制当前AE组, 小于0的值会被忽略.
	 *   
	 *  @param offsetUs 开始时间,单位是微秒.
	 */
	public void setOffsetTimeUs(long offsetUs){
		if(offsetUs>=0){
			this.offsetUs=offsetUs;
		}
	}
	
	/**
	 * Get the current activation AeDrawable. 
	 */
	public AeDrawable getDrawable(){
		return currentDrawable;
	}

	@Override
	protected final int prepare() {

		super.prepare();
		
		// Runs once, after the pad size is known: the layer is centred on the pad and fitted by
		// updateLayerSize.
		if (padWidth > 0 && padHeight > 0	&& !sizeApplied)
		{
			MatrixUtils.setOrthographic(transformMatrix, 0, padWidth, 0, padHeight); // Specify the Drawable position
			// Pad center by default
			transform.setPosition(padWidth / 2f, padHeight / 2f);
			//Specify scaling
			updateLayerSize();
			sizeApplied = true;
		}
		applyPendingSettings();
		setIoSize(viewportWidth, viewportHeight);
		return 0;
	}
	/**
	 *  设置图片的显示区域和宽高, 超出画面时按比例缩小.
	 */
	private void updateLayerSize()
	{
			float width = viewportWidth;
			float height = viewportHeight;
			int pWidth = padWidth;
			int pHeight = padHeight;

			// Shrinks only when the drawable's area exceeds the pad's. A 1080x1920 drawable on a
			// 720x1280 pad is taller than wide, so height becomes 1280 and width 1080*1280/1920 =
			// 720.
			if (viewportWidth * viewportHeight > pWidth * pHeight){
					if (width > height){
						width=pWidth;
						height = (height * width/viewportWidth);
					}else{
						height=pHeight;
						width = (width * height/viewportHeight);
					}
			}
			if (transform != null){
				transform.setSize(width, height);
			}
			layerWidth = (int)width;
			layerHeight = (int)height;
			applyPendingSettings();// update the transform info
	}
	@Override
	protected final void release() {
		super.release();
		if(textureId!=-1){
			GlUtils.deleteTextures(1, new int[]{textureId});
			textureId=-1;
		}
	}

	@Override
	protected final boolean isReady() {
		synchronized (frameLock) {
			// Frames are drawn on demand in applyAnimations, so the layer is always ready and
			// there is nothing to wait for.
			frameAvailable=true;
		}
		return frameAvailable;
	}

	@Override
	protected final void applyAnimations() {
		
		super.applyAnimations();// check now

		// Before the offset time nothing advances, so the first drawable starts at its cut start
		// frame when the offset is reached.
		if(offsetUs>=0 && currentTimeUs<offsetUs){
			return;
		}
		Bitmap bmp=null;
		
	    boolean isEnd=false;
		if(this.segmentEnded==false){
			//当前Drawable结束后,切换到下一个.
			if(currentDrawable.isAtLastFrame()==true ){
				drawableIndex++;
				if(drawables.size()>drawableIndex){
					if(drawables.get(drawableIndex)!=null ){
						currentDrawable = drawables.get(drawableIndex).getAeDrawable();
						if(currentDrawable!=null){
							this.drawableFrame = currentDrawable.getCutStartIndex();
							this.drawableWidth = currentDrawable.getCompositionWidth();
							this.drawableHeight=currentDrawable.getCompositionHeight();
						}else{
							isEnd=true;//已经没有了
							this.segmentEnded=true;
						}
					}else{
						isEnd=true;//已经没有了
						this.segmentEnded=true;
					}
				}else{
					isEnd=true;//已经没有了
					this.segmentEnded=true;
				}
			}
			if(!isEnd){
				// A new ARGB bitmap is allocated and drawn for every frame, and the frame index
				// advances after setFrame.
				bmp = Bitmap.createBitmap(drawableWidth,drawableHeight, Bitmap.Config.ARGB_8888);
				currentDrawable.setFrame(drawableFrame++); 
				Canvas mCanvas = new Canvas(bmp);
				currentDrawable.draw(mCanvas);
			}
		}
		
		if (bmp!= null)
		{
			// When the new drawable's size differs from the canvas size, the old texture is
			// deleted, a new one is loaded with -1, and the viewport, canvas and layer size follow
			// the new drawable.
			if(drawableHeight!=canvasHeight || drawableWidth!=canvasWidth){

				int[] args=new int[1];
				args[0]=textureId;
				GlUtils.deleteTextures(1, args);
				textureId=GlHelper.loadTexture(bmp, -1 , true);

				viewportWidth=drawableWidth;
				viewportHeight=drawableHeight;
				canvasHeight=drawableHeight;
				canvasWidth=drawableWidth;
				updateLayerSize();
			}else{
				textureId=	GlHelper.loadTexture(bmp , textureId, true);
			}
		}
		// Runs even after the segment ended, so the last uploaded texture keeps showing.
		this.drawFrame(textureId);
	}

	@Override
	protected final void drawContent() {

		if(offsetUs>=0 && currentTimeUs<offsetUs){
			return;
		}
		// Nothing is drawn until a first frame has been uploaded.
		if(textureId!=-1) {
			transform.draw(colorAdjuster, transformMatrix, getTextureId());
		}
	}
	
	/**
	 * True once every drawable in the list has played through.
	 */
	protected final boolean isPlayEnd(){
		return this.segmentEnded;
	}
	@Override
	protected final void onAttached() {
	}
	@Override
	protected final boolean canDraw() {
		return true;
	}

	@Override
	protected final boolean shouldDrawFrame() {
		return true;//直接返回true,保证每次都是newFrame;
	}
	@Override
	protected final void updateFilters(){
		super.updateFilters();
    }
	
	@Override
	protected final void enableTransform(){
		super.enableTransform();
	}
	@Override
	protected final void disableTransform(){
		super.disableTransform();
	}
}
