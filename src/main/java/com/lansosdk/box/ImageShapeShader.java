/*
 * Renders a layer texture through a LayerShader program and exposes setters for its look: alpha
 * and per-channel RGB multipliers, a circular or rectangular region selected by mode flags, and
 * blur and color-key values. The constructor resolves uniform and attribute locations once.
 * Setters may run on any thread and write fields under the object lock. draw, on the GL thread,
 * reads those fields under the same lock and uploads them before binding the texture and vertex
 * arrays and calling LayerShader.setLayerFlag. setFrameSize and setBlurParams both derive
 * blurRadiusScaled from the frame size, so setting the frame size first lets setBlurParams compute
 * it.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * 圆形,长方形,高斯模糊,透明度调节
 */

public final class ImageShapeShader implements TextureShader {
    private final String shaderHeader = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";
    private int programHandle;
    private int pMatrixHandle;
    private int tMatrixHandle;
    private int positionHandle;
    private int texMatrix2Handle;
    private int texCoordHandle;
    /**
     * Last size from setFrameSize. setBlurParams reads these to rescale the blur radius.
     */
    private int frameWidth, sizeChangedFlag, frameHeight;

    /**
     * A -1 handle means the uniform was not found. Both draw and the setters check it, and a
     * setter whose uniform is missing silently drops its value.
     */
    private int alphaHandle=-1;
    private float alpha = 1.0f;
    private int redHandle=-1;
    private float red = 1.0f;
    private int greenHandle=-1;
    private float green = 1.0f;
    private int blueHandle=-1;
    private float blue = 1.0f;

    private int circleCenterHandle= -1;
    private int circleRadiusHandle= -1;
    private int aspectRatioHandle = -1;
    private int rectLeftHandle = -1;
    private int rectRightHandle = -1;
    private int rectTopHandle = -1;
    private int rectBottomHandle = -1;
    private int rectModeHandle = -1;
    private int circleModeHandle = -1;

    private int blurRadiusHandle = -1;
    private int blurRadiusScaledHandle = -1;
    private int blurThresholdHandle = -1;
    private int colorKeyValueHandle = -1;
    private int colorKeyMinHandle = -1;
    private int colorKeyMaxHandle = -1;
    private int colorKeySoftnessHandle = -1;
    // 高斯模糊参数
    private float blurRadius = 0.0200f;
    /**
     * Derived as blurRadius × width/height whenever a positive frame size is known.
     */
    private float blurRadiusScaled = 0.0100f;
    private float blurThreshold = 0.0100f;

    private float colorKeyValue = 1.0000f;
    private float colorKeyMin = 0.0000f;
    private float colorKeyMax = 0.0000f;
    private float colorKeySoftness = 1.0000f;
    /**
     * Set by setBlurParams and setChromaKeyParams, and cleared by draw once the seven blur and
     * color-key uniforms have been handled.
     */
    private boolean paramsDirty = false;

    // 圆形遮罩参数
    private PointF circleCenter = new PointF(0.5f, 0.5f);;
    private float circleRadius = 0.2f;
    /**
     * height/width once setFrameSize sees positive dimensions.
     */
    private float aspectRatio = 1.0f;
    private float rectLeft = 0.25f;
    private float rectRight = 0.75f;
    private float rectTop = 0.25f;
    private float rectBottom = 0.75f;

    /**
     * Exactly one of rectMode and circleMode is 1.0 after a successful setRectImage or
     * setCircleImage. Both are 0 initially and after a rejected setRectImage.
     */
    private float rectMode = 0f;
    private float circleMode = 0f;
    public ImageShapeShader() {

        // A result of 0 is treated as failure: the constructor logs and returns, leaving every
        // handle at -1 or 0.
        programHandle = LayerShader.getProgramHandler(0);
        if (programHandle == 0) {
            LSOLog.e("Unable to create program");
            return;
        }
        positionHandle = LayerShader.getPostion(programHandle);
        texCoordHandle = LayerShader.getTexCoord(programHandle);
        pMatrixHandle = LayerShader.getPMatrix(programHandle);
        tMatrixHandle = LayerShader.getTMatrix(programHandle);

        texMatrix2Handle = GlUtils.glGetUniformLocation(programHandle,
                "uTexMatrix2");


        alphaHandle = LayerShader.getAlphaHandler(programHandle);
        // Negative locations are folded to -1 so every later check can compare against -1 alone.
        if(alphaHandle<0){ alphaHandle=-1; }

        redHandle=LayerShader.getRedHandler(programHandle);
        if(redHandle<0) { redHandle=-1; }

        greenHandle=LayerShader.getGreenHandler(programHandle);
        if(greenHandle<0){ greenHandle=-1; }

        blueHandle=LayerShader.getBlueHandler(programHandle);
        if(blueHandle<0){ blueHandle=-1; }


        // The region, blur and color-key handles are stored as LayerShader.cen1 to cen16 return
        // them, without folding to -1.
        circleCenterHandle = LayerShader.cen1(programHandle);
        circleRadiusHandle = LayerShader.cen2(programHandle);
        aspectRatioHandle  = LayerShader.cen3(programHandle);

        rectLeftHandle = LayerShader.cen4(programHandle);
        rectRightHandle = LayerShader.cen5(programHandle);
        rectTopHandle = LayerShader.cen6(programHandle);
        rectBottomHandle = LayerShader.cen7(programHandle);

        rectModeHandle = LayerShader.cen8(programHandle);
        circleModeHandle = LayerShader.cen9(programHandle);

        blurRadiusHandle  = LayerShader.cen10(programHandle);
        blurRadiusScaledHandle = LayerShader.cen11(programHandle);
        blurThresholdHandle = LayerShader.cen12(programHandle);
        colorKeyValueHandle = LayerShader.cen13(programHandle);


        colorKeyMinHandle = LayerShader.cen14(programHandle);
        colorKeyMaxHandle = LayerShader.cen15(programHandle);
        colorKeySoftnessHandle = LayerShader.cen16(programHandle);

    }


    protected final void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;

        // Non-positive dimensions leave aspectRatio and blurRadiusScaled unchanged. For example,
        // width 1280 and height 720 give aspectRatio 0.5625 and blurRadiusScaled 0.02 × 1280/720 ≈
        // 0.0356.
        if (frameHeight > 0 && frameWidth> 0) {
            sizeChangedFlag = 0;
            aspectRatio = (float)frameHeight/ (float)frameWidth;
            blurRadiusScaled = blurRadius * ((float)frameWidth/frameHeight);
        }
    }

    /*
    * 以下为透明度控制.
    * **/
    public final void setAlpha(float a) {
        if(alphaHandle!=-1) {
            synchronized (this) {
            // Sets all four multipliers to the same value. setAlpha(0.5f) makes alpha, red, green
            // and blue all 0.5, and a later setRed can then change red alone.
            alpha = green = blue = red = a;
            }
        }
    }

    /*
    * 以下为透明度控制.
    * 红色通道
    * **/
    public final void setRed(float a) {
        if(redHandle!=-1) {
            synchronized (this) {
                red = a;
            }
        }
    }

    /*
    * 以下为透明度控制.
    * 绿色通道
    * **/
    public final void setGreen(float a) {
        if(greenHandle!=-1) {
            synchronized (this) {
                green = a;
            }
        }
    }

    /**
     * 蓝色通道
     */
    public final void setBlue(float a) {
        if(blueHandle!=-1) {
            synchronized (this) {
                blue = a;
            }
        }
    }
    /*
    * 圆形的透明度控制.中心点/半径
    * **/

    protected final void setCircleImage(float radius,PointF centerPt){
        // Rejected unless radius ≥ 0, the point is non-null and both coordinates are strictly
        // positive, so a center at x = 0 or y = 0 is refused. On rejection the fields and modes
        // are left unchanged.
        if(circleCenterHandle!=-1 && radius>=0 && centerPt!=null && centerPt.x>0 && centerPt.y>0) {
            synchronized (this) {
                // The point is copied, so later changes to the caller's PointF do not reach draw.
                circleCenter = new PointF(centerPt.x,centerPt.y);
                circleRadius = radius;
                circleMode = 1.0f;
                rectMode = 0f;
            }
        }else{
            LSOLog.e("set circle image error!");
        }
    }
    /**
     * 长方形透明度控制区域的位置参数
     */
    protected final void setRectImage(float inputleft,float inputRight,float inputTop,float inputBottom){
        // Needs the left and bottom handles and a non-inverted box. Equal edges pass, so a
        // zero-width rectangle is accepted.
        if(rectLeftHandle!=-1 && rectBottomHandle!=-1 && inputRight>=inputleft && inputBottom>=inputTop) {
            synchronized (this) {
                rectLeft = inputleft;
                rectRight = inputRight;
                rectTop = inputTop;
                rectBottom = inputBottom;
                rectMode = 1.0f;
                circleMode = 0f;
            }
        }else{
            // A rejected rectangle turns off both the rectangle and the circle modes, unlike a
            // rejected circle.
            rectMode = 0;
            circleMode = 0;
            LSOLog.e("set rect image error!");
        }
    }

    /**
     * 设置高斯模糊参数
     */
    protected final void setBlurParams(float blurRadius, float colorKeyValue, float colorKeyMin, float colorKeyMax, float colorKeySoftness) {
        synchronized (this) {
            this.blurRadius = blurRadius;

            // Without a positive frame size, blurRadiusScaled keeps its previous value until
            // setFrameSize recomputes it from this new blurRadius.
            if(frameHeight >0 && frameWidth>0){
                this.blurRadiusScaled = this.blurRadius * ((float)frameWidth/frameHeight);
            }

            this.colorKeyValue = colorKeyValue;
            this.colorKeyMin = colorKeyMin;
            this.colorKeyMax = colorKeyMax;
            this.colorKeySoftness = colorKeySoftness;

            // Marking dirty makes the next draw upload blurThreshold, blurRadius, blurRadiusScaled
            // and the four color-key values together.
            this.paramsDirty = true;
        }
    }

    /**
     * 设置高斯模糊参数
     */
    protected final void setChromaKeyParams(float blurThreshold, float colorKeyValue, float colorKeyMin, float colorKeyMax, float colorKeySoftness) {
        synchronized (this) {
            // Shares the four color-key fields with setBlurParams, so whichever setter runs last
            // wins. blurRadius is left untouched here.
            this.blurThreshold = blurThreshold;
            this.colorKeyValue = colorKeyValue;
            this.colorKeyMin = colorKeyMin;
            this.colorKeyMax = colorKeyMax;
            this.colorKeySoftness = colorKeySoftness;

            this.paramsDirty = true;
        }
    }

    public final void release() {
        if(programHandle!=-1){
            LayerShader.releaseProgramHandler(programHandle);
        }
        // Reset to -1 so a repeated release skips LayerShader.releaseProgramHandler.
        programHandle = -1;
    }

    public final void draw(final float[] mvpMatrix,
                           FloatBuffer vertex,
                           int layerFlag,
                           int coordsPerVertex,
                           int vertexStride,
                           float[] texMatrix,
                           FloatBuffer texVertex,
                           int texture,
                           int texVertexStride) {
        // The program must be current before the uniforms below, since glUniform targets the
        // program in use.
        GlUtils.glUseProgram(programHandle);

        if(alphaHandle!=-1){
            synchronized (this){
                GlUtils.glUniform1f(alphaHandle, alpha);
            }
        }


        if(redHandle!=-1){
            synchronized (this){
                GlUtils.glUniform1f(redHandle,red);
            }
        }
        if(greenHandle!=-1){
            synchronized (this){
                GlUtils.glUniform1f(greenHandle,green);
            }
        }
        if(blueHandle!=-1){
            synchronized (this){
                GlUtils.glUniform1f(blueHandle,blue);
            }
        }
        
        // The aspect-ratio, rectangle and mode uniforms are sent only when both circle handles
        // exist, and they are sent on every draw.
        if(circleCenterHandle!=-1 && circleRadiusHandle!=-1){
            synchronized (this){
                // The center is copied into a fresh two-element array for glUniform2fv.
                float[] tmp = new float[2];
                tmp[0] = circleCenter.x;
                tmp[1] = circleCenter.y;
                GlUtils.glUniform2fv(circleCenterHandle,tmp);
                GlUtils.glUniform1f(circleRadiusHandle,circleRadius);

                GlUtils.glUniform1f(aspectRatioHandle,aspectRatio);

                GlUtils.glUniform1f(rectLeftHandle,rectLeft);
                GlUtils.glUniform1f(rectRightHandle,rectRight);
                GlUtils.glUniform1f(rectTopHandle,rectTop);
                GlUtils.glUniform1f(rectBottomHandle,rectBottom);

                // The mode values chosen by setRectImage or setCircleImage reach the shader here.
                GlUtils.glUniform1f(rectModeHandle,rectMode);
                GlUtils.glUniform1f(circleModeHandle,circleMode);
            }
        }
        ;

        // One lock covers the dirty check, the upload and the reset, so a setter cannot slip new
        // values in between and have them cleared unsent.
        synchronized (this) {
            if (paramsDirty) {
                // Only the threshold and color-key value handles are checked before all seven
                // uniforms are uploaded.
                if (blurThresholdHandle != -1 && colorKeyValueHandle != -1) {
                    GlUtils.glUniform1f(blurThresholdHandle, blurThreshold);

                    GlUtils.glUniform1f(blurRadiusHandle, blurRadius);
                    GlUtils.glUniform1f(blurRadiusScaledHandle, blurRadiusScaled);

                    GlUtils.glUniform1f(colorKeyValueHandle, colorKeyValue);
                    GlUtils.glUniform1f(colorKeyMinHandle, colorKeyMin);
                    GlUtils.glUniform1f(colorKeyMaxHandle, colorKeyMax);
                    GlUtils.glUniform1f(colorKeySoftnessHandle, colorKeySoftness);

                }
                // Cleared even when those handles were missing, so nothing is retried until a
                // setter marks the values dirty again.
                paramsDirty = false;
            }
        }



        // Binds the caller's texture on unit 0 for the sampler.
        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, texture);

        GlUtils.glUniformMatrix4fv(pMatrixHandle, mvpMatrix);
        GlUtils.glUniformMatrix4fv(tMatrixHandle, texMatrix);

        GlUtils.glEnableVertexAttribArray(positionHandle);
        // Position uses the caller's coordsPerVertex and stride, while texture coordinates always
        // take two floats per vertex.
        GlUtils.glVertexAttribPointer(positionHandle, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride,
                vertex);

        GlUtils.glEnableVertexAttribArray(texCoordHandle);
        GlUtils.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                texVertexStride, texVertex);

        // Called while the program, texture and attribute arrays are bound. Everything is unbound
        // only after it returns.
        LayerShader.setLayerFlag(layerFlag);
        
        GlUtils.glDisableVertexAttribArray(positionHandle);
        GlUtils.glDisableVertexAttribArray(texCoordHandle);
        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);

        GlUtils.glUseProgram(0);

    }
}
