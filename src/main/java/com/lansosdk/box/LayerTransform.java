/*
 * Holds the placement and colour settings of one layer and applies them when drawing. draw renders
 * a source texture through a MatrixTransformState with an EffectShader into a FrameBuffer3 of the
 * layer size, and returns that buffer's texture. Position, pivot, rotation, scale and flip go to
 * the MatrixTransformState, while crop and the four colour levels go to the EffectShader. The
 * framebuffer is created lazily on the first draw and dropped by resize, releaseFilter and
 * release, so a size change takes effect on the next draw. After release the effect is null, and
 * draw, setPosition and setSoftEdge expect it to be set.
 */
package com.lansosdk.box;

/**
 * 专门用于对Layer图层做操作的类。 比如 平移，旋转等。 以及特效处理。 layer由顶点和纹理2部分构成。
 * 顶点可以做平移矩阵，旋转矩阵。 像素可以做特效。
 * 
 */
 public final class LayerTransform {

	private float []matrix=new float[16]; 

	private int width;
	private int height;
	
	private float pivotX;
	private float pivotY;

	private float positionX;
	private float positionY;
	
	private float rotation=0;
	 
	private float colorR=0;
	private float colorG=0;
	private float colorB=0;
	private float colorA=0;
	
	private MatrixTransformState transform=null;
	private boolean softEdge=false;   //是否使用虚化边缘.
	
	//YUV
	private float brightness=1.0f;
	private float contrast=1.0f;
	private float saturation=1.0f;
	private float hue=1.0f;
	
	private EffectShader effect=null;  //专门用来处理像素数据
	private FrameBuffer3 filter=null; // 该层, 用来把图层抓到fbo上, 然后应用transform矩阵.


	public LayerTransform(int left,int top,int width,int height) {

		this.positionX=left;
		this.positionY=top;
		
		this.width=width;
		this.height=height;
		// The orthographic projection spans 0..width by 0..height, so positions and sizes are in
		// pixels of this layer.
		MatrixUtils.setOrthographic(matrix,0.0f, width,0.0f, height);
		transform=new MatrixTransformState();
		
		pivotX=width/2.0f; //默认的中心value
		pivotY=height/2.0f;
		
		rotation=0;
		// The pivot defaults to the centre; for example, a 200x100 layer starts with its pivot at
		// (100, 50).
		transform.setPositionIfUnset(pivotX, pivotY);
		transform.setPan(positionX, positionY);
		effect=new EffectShader();
	}

	public int getWidth(){
		return this.width;
	}
	public int getHeight(){
		return this.height;
	}
	
	public void resetEffect(){
		effect.init();
	}

	protected int draw(int textureId){
		if(filter==null){
			filter=new FrameBuffer3(width, height);
		}
		// The clear colour is applied on every draw, so a setColor call shows on the next frame.
		filter.setClearColor(colorR, colorG, colorB, colorA);
		filter.bind();
		transform.draw(effect, matrix, textureId); 
		GlUtils.bindFramebuffer(0);
		return filter.getTextureId();
	}
	
	public void setColor(float r,float g,float b,float a){
		this.colorR=r;
		this.colorG=g;
		this.colorB=b;
		this.colorA=a;
	}
	

	protected void resize(int w,int h) {
		
		if(filter!=null){
			filter.release();  
			filter=null;
		}
		
		// Keeps the pivot at the same fraction of the size. With width 200 and pivotX 100,
		// resizing to 400 gives pivotX 200.
		float wScale=pivotX/this.width;
		float hScale=pivotY/this.height;
		this.width=w;
		this.height=h;
		
		pivotX=this.width*wScale;
		pivotY=this.height*hScale;
		setPivot(pivotX, pivotY);
			
		// The projection must follow the new size, or drawing would still use the old pixel space.
		MatrixUtils.setOrthographic(matrix,0.0f, this.width,0.0f, this.height);
	}
	
	public void endDraw(){
		transform.release();
	}
	
	protected void startDraw(){
		transform.reset();
	}
	
	
	protected void setFlip(boolean flip_x, boolean flip_y){
		transform.setFlags(flip_x, flip_y);
	}

	public void releaseFilter(){
		if(filter!=null){
			filter.release();  
			filter=null;
		}
	}
	
	/*****
	 * 设置图层的中心在画板上的位置, 直接计算位置
	 * @param x
	 * @param y
	 */
	public void setPosition(float x, float y) {
		this.positionX=x;
		this.positionY = y;
		transform.setPan(positionX, positionY);
		
		if(softEdge){ 
		   // Trims the same margin from each side of the texture. edge is 0.00625, so u spans
		   // 0.00625..0.99375. pad is 0.0125, so v also spans 0.00625..0.99375.
		   float edge= 8.0f/1280.0f;
		   float u1=edge;
		   float u2=1.0f-edge;
		   float pad=1.0f - (u2-u1);
		   float v1=pad/2.0f;
		   float v2=v1+(u2-u1);
		   effect.setCrop(u1, u2, v1, v2);
		}
	}
	
	public void setCrop(float un1, float un2,float vn1,float vn2){
		if(effect!=null){
			effect.setCrop(un1, un2, vn1, vn2);
			effect.resetEffect();
		}
	}
	
	public void setSoftEdge(boolean posit){
		softEdge=posit;
		if(softEdge){ 
			 float x= transform.getPanX();
			 
			 float edge= 8.0f/1280.0f; 
			 float u1=edge;
			 float u2=1.0f-edge;
			 float pad=1.0f - (u2-u1);
			 float v1=pad/2.0f;
			 float v2=v1+(u2-u1); 
			 effect.setCrop(u1, u2, v1, v2); 
		}else{ 
			effect.setCrop(0, 0, 0, 0);  //回复.
		} 
	}
	public void setPivot(float x, float y) {
		
		this.pivotX=x;
		this.pivotY=y;
		// The y given to the transform is height minus pivotY; for example, height 100 and pivotY
		// 30 give 70.
		float top=height-pivotY;
		transform.setPosition(pivotX, top);
	}

	/******************************************
	 * 旋转角度 取值范围为0---360 
	 * @param r
	 */
	public void setRotation(float r) {
		this.rotation = r;
		
		//将角度归一到0---360
		while (r >= 360.0f) {
			r -= 360.0f;
		}
		while (r < 0.0f) {
			r += 360.0f;
		}
		transform.setRotation(r);
	}
	
	public void setScale(float s) {
		transform.setScale(s);
	}

	public float getPivotX(){
		return this.pivotX;
	}
	public float getPivotY(){
		return this.pivotY;
	}

   
	public void setBrightness(float level){
		this.brightness=level;
		if(effect!=null){
			effect.setAlpha(level);
		}
	}
	public void setContrast(float level){
		this.contrast=level;
		if(effect!=null){
			effect.setRed(level);
		}
	}
	public void setSaturation(float level){
		this.saturation=level;
		if(effect!=null){
			effect.setGreen(level);
		}
	}
	public void setHue(float level){
		this.hue=level;
		if(effect!=null){
			effect.setBlue(level);
		}
	}
	
	public void release() {
		
		if(filter!=null){
			// release recycles the framebuffer, whereas resize and releaseFilter call its release.
			filter.recycle();
			filter=null;
		}
		
		if(effect!=null){
			effect.release();
			effect=null; 
		}
		
	}

}
