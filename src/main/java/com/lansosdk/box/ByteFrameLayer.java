/*
 * Draws frames that another thread pushes in as raw bytes. feedFrame hands each buffer to a
 * LazyYuvRenderTarget, and applyAnimations renders that target and draws its texture. drawContent
 * then draws the layer texture across the whole pad with an orthographic matrix. The render target
 * exists only after prepare has run with a positive pad size, so frames fed before that are
 * dropped. feedFrame and isReady share lock and mReadyFlag, so the drawing thread blocks until a
 * frame arrives.
 */
package com.lansosdk.box;

/**
 * 使用外部byte数据作为输入的图层.
 */
public  final class ByteFrameLayer extends Layer{

	private final VertexBuffer vertexBuffer=new VertexBuffer(GlConstants.MATRIX_BOX);
	private LazyYuvRenderTarget encoder=null;  
    private int frameWidth;
	private int frameHeight;
    
	private final Object lock =new Object();
	private volatile boolean mReadyFlag = false;

	private float[] matrix=new float[16];

	
	/**
	 * 构造方法. 
	 * @param backWidth   图层的宽度
	 * @param backHeight  图层的高度
	 * @param inputWidth  输入的图像宽度
	 * @param inputHeight 输入的图像高度
	 * @param mode
	 */
	public ByteFrameLayer(int backWidth,int backHeight,int inputWidth,int inputHeight,DrawPadUpdateMode mode) {
		super(inputWidth, inputHeight,null,mode);
        transform=new LayerRenderer(vertexBuffer);
        this.layerWidth=backWidth;
        this.layerHeight=backHeight;
        // The frame size takes the back size, not the input size, and it is passed on to the
        // render target as its frame size.
        this.frameWidth=backWidth;
        this.frameHeight=backHeight;
	}
	
	protected void releaseFilterChain() {
		prepare();
	}
	
	@Override
	protected  int prepare(){
		super.prepare();
		if(padWidth>0 && padHeight>0){
			MatrixUtils.setOrthographic(matrix,0.0f, padWidth,0.0f, padHeight);
			transform.setPosition(padWidth/2.0f, padHeight/2.0f);
			transform.setSize(padWidth, padHeight);
			
			// The render target is rebuilt on every prepare, and releaseFilterChain also goes
			// through prepare.
			encoder =new LazyYuvRenderTarget(this.padWidth, this.padHeight,this.frameWidth, this.frameHeight);
		}
		applyPendingSettings();
        return 0;
	}
	
	public  void feedFrame(byte[] data, int length, boolean flag) {
		if(encoder!=null){
			// The third argument is always false here, and flag passes through unchanged.
			encoder.feedFrame(data, length, false, flag);  
			synchronized (lock) {
				mReadyFlag = true;
				lock.notifyAll();
			}
		}
	}
	
	@Override
	protected void applyAnimations() {
		// Needs the encoder that prepare creates, so this must run only after prepare has seen a
		// positive pad size.
		encoder.render();
		drawFrame(encoder.getTextureId());
		super.applyAnimations();
	}
	
	@Override
	protected void drawContent() {
		if(isShownNow()){
			transform.draw(colorAdjuster, matrix, getTextureId());	
		}
	}

	
	@Override
	protected void release(){
		super.release();
		if(encoder!=null){
			encoder.release();
			encoder=null;
		}
	}

	@Override
	protected boolean isReady() {
		synchronized (lock) {
			// The flag is cleared before waiting, so a frame fed before this call does not count.
			// The call returns true only after a later feedFrame. It returns false if the thread
			// is interrupted, and the interrupt status is kept.
			mReadyFlag = false;
			while (!mReadyFlag) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return mReadyFlag;
	}

	@Override
	protected void onAttached() {}

	@Override
	protected boolean canDraw() {
		return true;
	}

	@Override
	protected boolean shouldDrawFrame() {
		return true;
	}

	@Override
	protected void enableTransform() {
		super.enableTransform();
	}

	@Override
	protected void disableTransform() {
		super.disableTransform();
	}

	@Override
	protected void updateFilters() {
		super.updateFilters();
	}

}
