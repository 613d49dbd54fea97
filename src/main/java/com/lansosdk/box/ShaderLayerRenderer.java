/*
 * Holds one shader program from LayerShader and draws a texture through it with per-channel colour
 * factors, a circle or rectangle region, and blur, edge and colour parameters. Setters store
 * values under the object's lock and may run on any thread. draw runs on the GL thread and uploads
 * the values as uniforms on every call, except blur, edge and colour, which are sent only after
 * setBlur or setEdge marks them dirty. Call setSize before using the circle so that the aspect
 * ratio is correct.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 
 * 基于GPU 的shader 渲染器, 例如用于 渐变透明, 勾画图形.等操作.
 */
public final class ShaderLayerRenderer implements TextureShader {
	private int program;
	private int positionHandle;
	private int texCoordHandle;
	private int pMatrixHandle;
	private int tMatrixHandle;
	private int textureTarget;
	
	// opacity
	private int alphaHandle = -1;
	/**
	 * The colour factors lie in [0,1] and are uploaded on each draw; setOpacity sets all four
	 * together.
	 */
	private float alpha = 1.0f;
	private int redHandle = -1;
	private float red=1.0f;
	
	private int greenHandle  = -1;
	private float green=1.0f;
	private int blueHandle  = -1;
	private float blue=1.0f;
	
	
	//追加保存一份纹理的矩阵.
	private int texMatrix2Handle;		/* 对应shader中的 uTexMatrix2 */
	
	
	//draw shadow edge
	private int circleCenterHandle=-1;
	private int circleRadiusHandle=-1;
	private int circleAspectHandle=-1;
	private int rectMinXHandle=-1;
	private int rectMaxXHandle=-1;
	private int rectMinYHandle=-1;
	private int rectMaxYHandle=-1;
	/**
	 * Mode flags are floats because they are sent as float uniforms: 1.0 means on and 0.0 means
	 * off.
	 */
	private int rectModeHandle=-1;	//是否是方形模式
	private int circleModeHandle=-1;
	
	private int blurRadiusHandle=-1;
	private int blurStepHandle=-1;
	private int edgeWidthHandle=-1;
	private int colorRHandle=-1,colorGHandle=-1,colorBHandle=-1,colorAHandle=-1;
	
	//提供给外部使用的参数.
	private float blurRadius=0.02f;		//模糊半径.
	private float blurStep=0.01f;			//模糊步长.
	private float edgeWidth=0.01f; //create edge 边框宽度
	private float colorR=1.0f,colorG=0.0f,colorB=0.0f,colorA=1.0f;
	
	/**
	 * Set by setBlur and setEdge; draw uploads the edge, blur and colour uniforms only while it is
	 * true, then clears it.
	 */
	private boolean paramsDirty=false;
	/**
	 * In normalised (0..1) image coordinates; the defaults give a circle of radius 0.2 at the
	 * centre.
	 */
	private PointF circleCenter=new PointF(0.5f, 0.5f);
	private float circleRadius=0.2f;
	
	/**
	 * Height divided by width, so a 1280x720 image gives 0.5625.
	 */
	private float aspectRatio=1.0f;  //纵横比.
	
	/**
	 * The default rectangle covers the middle half of each axis.
	 */
	private float rectMinX=0.25f;
	private float rectMaxX=0.75f;
	private float rectMinY=0.25f;
	private float rectMaxY=0.75f;
	private float rectMode=0.0f;		//是否是矩形模式.
	private float circleMode=0.0f;	//是否是圆形模式.
	
	private int imageWidth=0;
	private int imageHeight=0;
	
	
	public ShaderLayerRenderer() {
		textureTarget = GLES20.GL_TEXTURE_2D;
		//用于勾画图形.选用0类型的shader.
		program = LayerShader.getProgramHandler(0);

		// A program id of 0 means the lookup failed; the constructor returns early, so the handles
		// keep their field defaults.
		if ((program == 0)) {
			LSOLog.e( "Unable to get value1 or value2");
			return;
		}
		positionHandle = LayerShader.getPostion(program);
		texCoordHandle = LayerShader.getTexCoord(program);
		pMatrixHandle = LayerShader.getPMatrix(program);
		tMatrixHandle = LayerShader.getTMatrix(program);
		
		//查找纹理2的矩阵.
		texMatrix2Handle = GlUtils.glGetUniformLocation(program, "uTexMatrix2");
		// Negative locations are normalised to -1, which is the value the setters and draw test
		// for.
		alphaHandle = LayerShader.getAlphaHandler(program);
		if (alphaHandle < 0) {
			alphaHandle = -1;
		}
		redHandle = LayerShader.getRedHandler(program);
		if (redHandle < 0) {
			redHandle = -1;
		}
		
		greenHandle = LayerShader.getGreenHandler(program);
		if (greenHandle < 0) {
			greenHandle = -1;
		}
		
		blueHandle = LayerShader.getBlueHandler(program);
		if (blueHandle < 0) {
			blueHandle = -1;
		}

		circleCenterHandle=LayerShader.cen1(program);
		circleRadiusHandle=LayerShader.cen2(program);
		circleAspectHandle=LayerShader.cen3(program);
		rectMinXHandle=LayerShader.cen4(program);
		rectMaxXHandle=LayerShader.cen5(program);
		rectMinYHandle=LayerShader.cen6(program);
		rectMaxYHandle=LayerShader.cen7(program);
		rectModeHandle=LayerShader.cen8(program);
		circleModeHandle=LayerShader.cen9(program);
		
		blurRadiusHandle=LayerShader.cen10(program);
		blurStepHandle=LayerShader.cen11(program);
		edgeWidthHandle=LayerShader.cen12(program);
		colorRHandle=LayerShader.cen13(program);
		colorGHandle=LayerShader.cen14(program);
		colorBHandle=LayerShader.cen15(program);
		colorAHandle=LayerShader.cen16(program);
	}

	
	/**
	 * 设置透明度, 同时设置红绿蓝三个通道.
	 * @param percent 取值(0.0---1.0)
	 */
	public final void setOpacity(float percent){
		// A no-op if the shader has no alpha uniform; values outside [0,1] are logged and ignored.
		if(alphaHandle != -1){
			synchronized (this){
				if(percent >=0.0f && percent<=1.0f){
					alpha=percent;
					red = percent;
					green=percent;
					blue=percent;
				}else{
					LSOLog.w( "percent is INVALID VALUE, not work.!!!!" );
				}
			}
		}
	}
	public final void setRed(float percent){
		if(redHandle != -1){
			synchronized (this){
				if(percent >=0.0f && percent<=1.0f){
					red = percent;
				}else{
					LSOLog.w( "percent is INVALID VALUE, not work.!!!!" );
				}
			}
		}
	}
	
	public final void setGreen(float percent){
		if(greenHandle  != -1){
			synchronized (this){
				if(percent >=0.0f && percent<=1.0f){
					green=percent;
				}else{
					LSOLog.w( "percent is INVALID VALUE, not work.!!!!" );
				}
			}
		}
	}
	
	public final void setBlue(float percent){
		if(blueHandle != -1){
			synchronized (this){
				if(percent >=0.0f && percent<=1.0f){
					blue=percent;
				}else{
					LSOLog.w( "percent is INVALID VALUE, not work.!!!!" );
				}
			}
		}
	}	
	
	/**
	 * 使用圆形shader之前,请设置图层的宽高,否则计算纵横比会出错.
	 * center是圆形中心点,坐标系是(0~1)
	 * @param radius   半径坐标的的长度, 是按图片的宽度的比例, 例如(0.5,0.5)表示中间点, 0.3表示半径占图片宽的3成.
	 * @param center  中心点坐标, 坐标系是(0~1), x和y必须大于0, 大于1.0f表示在图片外部,比如在右边,可以是(1.1f,0.5f)
	 */
	protected final void setCircle(float radius,PointF center){
		// Rejects a negative radius, a null center and any center with a coordinate of 0 or below.
		// On success it switches to circle mode and turns rectangle mode off.
		if(circleCenterHandle != -1 && radius >=0.0f){
			if(center!=null && center.x>0 && center.y >0){
				synchronized (this) {
					circleCenter=new PointF(center.x,center.y);
					circleRadius=radius;
					
					circleMode=1.0f;
					rectMode=0.0f;
				}
				return;
			}
		}
		LSOLog.e("set circle image error!");
	}
	/**
	 * 表示是矩形裁剪的模式.  表示一个矩形剪切区域
	 * 剪切的坐标系范围是(0.0---1.0).
	 * @param minX 裁剪范围
	 * @param maxX  x必须>=minX
	 * @param minY	裁剪范围
	 * @param maxY  y必须>=minY
	 */
	protected final void setRect(float minX,float maxX,float minY,float maxY){
		// Needs only min ≤ max on each axis. On any failure both mode flags drop to 0.
		if(rectMinXHandle != -1 && rectMaxYHandle != -1){
			if(maxX >=minX && maxY >= minY ){
				synchronized (this) {
					rectMinX=minX;
					rectMaxX=maxX;
					rectMinY=minY;
					rectMaxY=maxY;
					
					rectMode=1.0f;
					circleMode=0.0f;
				}
				return;
			}
		}
		rectMode=0.0f;
		circleMode=0.0f;
		LSOLog.e("set rect image error!");
	}

	/**
	 * 设置图层的宽和高.
	 * @param width 图层的宽
	 * @param height 图层的高
	 */
	protected final void setSize(int width,int height){
		this.imageWidth=width;
		this.imageHeight=height;
		// Derived values change only for positive sizes. For 1280x720: aspectRatio = 0.5625 and
		// blurStep = 0.02 × 1.778 ≈ 0.0356.
		if(imageHeight>0 && imageWidth>0){
			aspectRatio=(float)imageHeight/imageWidth;
			
			//保证模糊的动画尺寸和高成比例.
			blurStep=blurRadius*((float)imageWidth/imageHeight);
		}
	}
	/**
	 * blurStep is derived as in setSize, and without a size the old step is kept. The colour is
	 * shared with setEdge, so whichever setter ran last decides it.
	 */
	protected final void setBlur(float blurRadius,float r,float g,float b,float a){
		synchronized (this){
			this.blurRadius=blurRadius;
			if(imageHeight>0 && imageWidth>0){
				this.blurStep=blurRadius*((float)imageWidth/imageHeight);
			}
			
			colorR=r;
			colorG=g;
			colorB=b;
			colorA=a;
			paramsDirty=true;
		}
	}
	protected final void setEdge(float width,float r,float g,float b,float a){
		synchronized (this){
			this.edgeWidth=width;
			colorR=r;
			colorG=g;
			colorB=b;
			colorA=a;
			paramsDirty=true;
		}
	}
	
	/**
	 * 释放shader 资源
	 */
	public final void release() {
		LayerShader.releaseProgramHandler(program);
		// The program is returned to LayerShader, and the field is set to -1 afterwards.
		program = -1;
	}

	/**
	 * 渲染的主函数.
	 * @param vertexMatrix  顶点矩阵
	 * @param vertexBuffer 顶点Buffer
	 * @param layerFlag  图层标志位.
	 * @param coordsPerVertex  顶点Buffer中坐标的个数
	 * @param vertexStride 步长
	 * @param texMatrix 纹理矩阵.
	 * @param texCoordBuffer  纹理坐标Buffer
	 * @param textureId  纹理.
	 * @param coordStride 纹理坐标的步长
	 */
	public final void draw(float[] vertexMatrix, FloatBuffer vertexBuffer,int layerFlag,
			 int coordsPerVertex, int vertexStride , float[] texMatrix,FloatBuffer texCoordBuffer, 
			 int textureId,int coordStride ){
		GlUtils.glUseProgram(program);

		if (alphaHandle != -1) {
			synchronized (this) {
				GlUtils.glUniform1f(alphaHandle, alpha);
			}
		}
		//表示改变了红色通道.
		if (redHandle != -1) {
			synchronized (this) {
				GlUtils.glUniform1f(redHandle, red);
			}
		}
		
		if (greenHandle != -1) {
			synchronized (this) {
				GlUtils.glUniform1f(greenHandle, green);
			}
		}
		if (blueHandle != -1) {
			synchronized (this) {
				GlUtils.glUniform1f(blueHandle, blue);
			}
		}
		// 表示存在圆形的参数.
		if(this.circleCenterHandle != -1 && this.circleRadiusHandle != -1){
			synchronized (this) {
				float[] circleCenters=new float[2];
				circleCenters[0]=circleCenter.x;
				circleCenters[1]=circleCenter.y;
				GlUtils.glUniform2fv(this.circleCenterHandle, circleCenters);
				GlUtils.glUniform1f(circleRadiusHandle, circleRadius);
				GlUtils.glUniform1f(circleAspectHandle, aspectRatio);
				GlUtils.glUniform1f(rectMinXHandle, rectMinX);
				GlUtils.glUniform1f(rectMaxXHandle, rectMaxX);
				GlUtils.glUniform1f(rectMinYHandle, rectMinY);
				GlUtils.glUniform1f(rectMaxYHandle, rectMaxY);
				GlUtils.glUniform1f(rectModeHandle, rectMode);
				GlUtils.glUniform1f(circleModeHandle, circleMode);
				
			}
		}
		synchronized (this) {
			if(paramsDirty){
				// If the edge or colour handles are missing the flag is still cleared, so the
				// values wait for the next setter.
				if(this.edgeWidthHandle != -1 && colorRHandle != -1 ){
					GlUtils.glUniform1f(this.edgeWidthHandle, edgeWidth);
					GlUtils.glUniform1f(this.blurRadiusHandle, blurRadius);
					GlUtils.glUniform1f(this.blurStepHandle, blurStep);
					GlUtils.glUniform1f(this.colorRHandle, colorR);
					GlUtils.glUniform1f(this.colorGHandle, colorG);
					GlUtils.glUniform1f(this.colorBHandle, colorB);
					GlUtils.glUniform1f(this.colorAHandle, colorA);
				}
				paramsDirty=false;
			}
		}
		
		GlUtils.activeTexture(GLES20.GL_TEXTURE0);
		GlUtils.bindTexture(textureTarget, textureId);
		
		GlUtils.glUniformMatrix4fv(pMatrixHandle, vertexMatrix);
		GlUtils.glUniformMatrix4fv(tMatrixHandle, texMatrix);

		GlUtils.glEnableVertexAttribArray(positionHandle);
		GlUtils.glVertexAttribPointer(positionHandle, coordsPerVertex, GLES20.GL_FLOAT,
				false, vertexStride, vertexBuffer);

		GlUtils.glEnableVertexAttribArray(texCoordHandle);
		// Texture coordinates are always two floats; coordStride is in bytes, 8 for packed pairs.
		GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
				coordStride, texCoordBuffer);
		
		// Called while the program, texture and attributes are all bound.
		LayerShader.setLayerFlag(layerFlag);

		// Unbinds everything so later passes start from default state.
		GlUtils.glDisableVertexAttribArray(positionHandle);
		GlUtils.glDisableVertexAttribArray(texCoordHandle);
		GlUtils.bindTexture(textureTarget, 0);
		
		GlUtils.glUseProgram(0);
		
	}
}
