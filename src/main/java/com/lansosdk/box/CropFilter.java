/*
 * Crop pass whose shader gets the crop window as four ratios of the output size, plus a texel
 * offset along one axis. setCrop takes pixels and turns them into ratios once the output size is
 * known, which is either at once or at the first onOutputSizeChanged. setCropRatio sets the ratios
 * directly. The texel offset is offsetScale over the output width, or over the height when
 * vertical. It is refreshed on every size change, and through CropRefreshTask after
 * setOffsetScale.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 裁剪.
 */
public final class CropFilter extends LanSongFilter {
	
	private int startXLocation;
    private int endXLocation ;
    private int startYLocation;
    private int endYLocation ;
    
	private float startXRatio = 0.0f;//裁剪X开始点的浮点比例（ 0 < value < 1）
    private float startYRatio = 0.0f;//裁剪的开始点的Y的浮点比例( 0 < value < 1)
    private float endXRatio = 1.0f;///裁剪的结束点 X的浮点比例( 0 < value < 1)
    private float endYRatio = 1.0f;///裁剪的结束点的Y的浮点比例( 0 < value < 1)
	
	/**
	 * Pixel crop rectangle from setCrop; while it is all zero no pixel conversion happens, so the
	 * stored ratios are used as they are.
	 */
	private int cropX,cropY,cropWidth,cropHeight;
	
	private float offsetScale=1.0f;

	private boolean vertical=false;  //是否是垂直方向.
    private  int texelWidthLocation;
    private  int texelHeightLocation;
    
	private int outputWidth;
	private int outputHeight;
	
	/**
	 * Makes the pixel-to-ratio conversion run only on the first size change; later sizes keep
	 * those ratios and update only the texel offset.
	 */
	private boolean sizeInitialized=false;
	public CropFilter(boolean isVertical){
		this();
		this.vertical=isVertical;
	}
	private CropFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
        		"attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}");
        offsetScale=1.0f;
    }
	@Override
	 public final void onInit(int positionHandle) {
        super.onInit(positionHandle);
        // The ratio setters write to these locations as they stand, so they rely on onInit having
        // filled them.
        startXLocation  =  GlUtils.glGetUniformLocation(getProgram(), "startX");
        endXLocation  =  GlUtils.glGetUniformLocation(getProgram(), "endX");
        startYLocation  =  GlUtils.glGetUniformLocation(getProgram(), "startY");
        endYLocation  =  GlUtils.glGetUniformLocation(getProgram(), "endY");
        
        this.texelWidthLocation = GlUtils.glGetUniformLocation(getProgram(), "texelWidthOffset");
	    this.texelHeightLocation = GlUtils.glGetUniformLocation(getProgram(), "texelHeightOffset");
	}
	
	@Override
	public final void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		
		if(sizeInitialized==false){	
			sizeInitialized=true;
			updateTexelOffset();
			
			this.outputWidth=width;
			this.outputHeight=height;
			
	    	// Example: a pending setCrop(480, 270, 960, 540) on a 1920x1080 output gives start
	    	// ratios 0.25, 0.25 and end ratios 0.75, 0.75.
	    	if(cropX>=0 && cropY>=0 && cropWidth>0 && cropHeight>0 && outputWidth>0 && outputHeight>0){
	    		this.startXRatio=(float)cropX/this.outputWidth;
	    		this.startYRatio=(float)cropY/this.outputHeight;
	    		this.endXRatio= (float)(cropX+cropWidth)/this.outputWidth;
	    		this.endYRatio= (float)(cropY+cropHeight)/this.outputHeight;
	    	}
	    	 // These are pushed even when no pixel crop is pending, so ratios from setCropRatio or
	    	 // the full-frame defaults reach the shader.
	    	 setFloat(startXLocation, startXRatio);
	         setFloat(endXLocation, endXRatio);
	         setFloat(startYLocation, startYRatio);
	         setFloat(endYLocation, endYRatio);
			
		}
    	// On the first call this repeats the update above; on later calls it tracks the new
    	// mOutputWidth or mOutputHeight.
    	updateTexelOffset();
	}
	
	final void updateTexelOffset() {
        if (!vertical) {
            // Example: offsetScale 2 on a 1280-wide output gives 2/1280 = 0.0015625.
            setFloat(this.texelWidthLocation, offsetScale / mOutputWidth);
            setFloat(this.texelHeightLocation, 0.0f);
        } else {
            setFloat(this.texelWidthLocation, 0.0f);
            setFloat(this.texelHeightLocation, offsetScale / mOutputHeight);
        }
    }
	 public final void setOffsetScale(float scale){
	    	this.offsetScale=scale;
	    	// The uniform is not written here; the task calls updateTexelOffset later through
	    	// runOnDraw.
	    	this.runOnDraw(new CropRefreshTask(this));
	    }
	    /**
	     * 在设置过Output的size后, 才能拿到.
	     * @return
	     */
	    public final int getOutputWidth(){
	    	// Stays 0 until the first onOutputSizeChanged, and keeps that first size afterwards.
	    	return outputWidth;
	    }
	    public final int getOutputHeight(){
	    	return outputHeight;
	    }
	/**
	    * 设置裁剪的大小, 单位是像素
	    * 比如要裁剪出1280*780的,裁剪的起始点在1920*1080的原始图的水平向右偏移100像素,垂直向下偏移50个像素.
	    * 则应该使用如下的参数调用.
	    * 0.052083 < startX < 0.7344(计算方法是: 100/1920, (1280+100)/1920)
	    * 0.04629 < startY < 0.7277(计算方法是: 50/1080, (50+780)/1080)
	    * 
	    * @param cropx
	    * @param cropy
	    * @param cropwidth
	    * @param cropheight
	    */
	   public final void setCrop(int cropx,int cropy,int cropwidth,int cropheight){
		   // Rejected input leaves the earlier crop as it was; width and height must be positive,
		   // x and y non-negative.
		   if(cropx>=0 && cropy>=0 && cropwidth>0 && cropheight>0){
			   this.cropX=cropx;
			   this.cropY=cropy;
			   this.cropWidth=cropwidth;
			   this.cropHeight=cropheight;
			  
			   // Without a known output size the values are only stored, and they are converted at
			   // the first onOutputSizeChanged.
			   if(outputWidth>0 && outputHeight>0){
					this.startXRatio=(float)this.cropX/this.outputWidth;
					this.startYRatio=(float)this.cropY/this.outputHeight;
					this.endXRatio= (float)(this.cropX+this.cropWidth)/this.outputWidth;
					this.endYRatio= (float)(this.cropY+this.cropHeight)/this.outputHeight;
					
					setFloat(startXLocation, startXRatio);
			        setFloat(endXLocation, endXRatio);
			        setFloat(startYLocation, startYRatio);
			        setFloat(endYLocation, endYRatio);
			   }
		   }
	   }
	   
	   /**
	    * 另一种设置裁剪区域的方法:
	    * 以widthRatio,heightRatio的方式来设置.
	    * @param startX:裁剪X开始点(0<  <1)
	    * @param startY:裁剪的开始点的Y 
	    * @param widthRatio:裁剪的宽度与图像总宽度的百分比表示
	    * @param heightRatio:裁剪的高度.
	    * 
	    * 比如要裁剪1920*1080的图片, startX=0.25,则表示在图片偏移1920*0.25的位置水平向右裁剪掉了480像素
	    * 
	    */
	   public final void setCropRatio(float startX,float startY,float widthRatio,float heightRatio){
		   if(startX>=0 && startY>=0 && widthRatio>0 && heightRatio>0){
			   this.startXRatio=startX;
			   this.startYRatio=startY;
			   
			   // Each end is start plus size, e.g. startX 0.25 with widthRatio 0.5 gives endX
			   // 0.75; nothing here keeps the sum within 1.
			   this.endXRatio= startX+widthRatio;
			   this.endYRatio= startY+heightRatio;
			   
			   setFloat(startXLocation, this.startXRatio);
		       setFloat(endXLocation, this.endXRatio);
		       setFloat(startYLocation, this.startYRatio);
		       setFloat(endYLocation, this.endYRatio);
		   }
	   }
}
