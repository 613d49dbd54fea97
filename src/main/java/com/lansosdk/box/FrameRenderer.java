/*
 * Draws an input texture through a view transform and an optional crop effect into an offscreen
 * framebuffer, and returns that framebuffer's texture. The transform can be moved, rotated and
 * flipped. setSurfaceSize must run first on the GL thread: it builds the projection, initialises
 * the shader, centres the view and creates the FrameBuffer3. Before that, renderFrame returns -1.
 * The other setters only change transform or shader state, which takes effect at the next
 * renderFrame.
 */
package com.lansosdk.box;

public final class FrameRenderer {
    private int originX;
    private int originY;

    private float[] mvpMatrix = new float[16];

    private int surfaceWidth;
    private int surfaceHeight;

    private MatrixTransformState viewTransform = null;
    private EffectShader effectLayer=null;


    private boolean effectEnabled = false;

    private FrameBuffer3 frameBuffer=null;

    /**
     * The origin is applied as the pan when the surface size is set.
     */
    public FrameRenderer(int originX,int originY) {
        this.originX = originX;
        this.originY = originY;

        viewTransform = new MatrixTransformState();
        effectLayer = new EffectShader();
    }

    public final void setSurfaceSize(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;

        // Maps pixel coordinates with y growing upward, which is why setOffset flips y.
        MatrixUtils.setOrthographic(mvpMatrix, 0.0f, width, 0.0f, height);
        effectLayer.init();

        // Centres the view only when no position has been set before.
        viewTransform.setPositionIfUnset(width/2.0f, height/2.0f);
        viewTransform.setPan(originX,originY);

        frameBuffer=new FrameBuffer3(width, height);
    }

    protected final  int renderFrame(int frameTexture) {
         if(frameBuffer!=null){
             frameBuffer.bind();
             viewTransform.draw(effectLayer,mvpMatrix,frameTexture);
             // Binding framebuffer 0 sends later GL drawing back to the default target instead of
             // this offscreen buffer.
             GlUtils.bindFramebuffer(0);
             return frameBuffer.getTextureId();
         }
         return -1;
    }


    protected final void resetTransform(){
        viewTransform.reset();
    }


    /**
     * 设置为水平和垂直翻转
     */
    protected final void setFlip(boolean flipH,boolean flipV){
        viewTransform.setFlags(flipH,flipV);
    }


    public final void moveBy(float distance, float deltaTime) {
        // Both arguments are passed to setPan as its two values, as they stand.
        viewTransform.setPan(distance, deltaTime);

        if (effectLayer != null && effectEnabled) {
            // texScale is always 8/1280 = 0.00625 (a = 0.99375, b = 0.9875, ny = 0.00625,
            // ny_1 = 0.99375).
            float texScale = 8 / 1280.0f;
            float a = 1.0f - texScale;
            float b = a - texScale;
            float ny = (1.0f - b) / 2.0f;
            float ny_1 = ny + b;
            effectLayer.setCrop(texScale, a, ny, ny_1);

        }
    }


    /**
     * reset also sets the shader's red value to 5.0; disabling the effect sets all four crop
     * values to zero.
     */
    public final void setEffectEnabled(boolean usefx, boolean reset) {
        this.effectEnabled = usefx;
        if (usefx) {
            // Same constant crop as moveBy.
            float texScale = 8 / 1280.0f;
            float a = 1.0f - texScale;
            float b = a - texScale;
            float ny = (1.0f - b) / 2.0f;
            float ny_1 = ny + b;
            if (reset) {
                 effectLayer.setRed(5.0f);
            }
            effectLayer.setCrop(texScale, a, ny, ny_1);
        } else {
            effectLayer.setCrop(0f, 0f, 0f, 0f);
        }
    }

    public final void setOffset(float x, float y) {
        // Converts a y counted from the top into the projection's bottom-up y: with height 720, y
        // 100 becomes 620.
        float translatedY = surfaceHeight-y;
        viewTransform.setPosition(x, translatedY);
    }

    public final void setRotation(float degrees) {
        // Normalises into the range [0, 360): 450 becomes 90 and -30 becomes 330.
        while (degrees >= 360.0f) {
            degrees -= 360.0f;
        }
        while (degrees < 0.0f) {
            degrees += 360.0f;
        }
        viewTransform.setRotation(degrees);
    }


    public final void setEffectStrength(float strength) {
        // These four setters map strength, radius, offset and angle onto the shader's alpha, red,
        // green and blue values.
        if (effectLayer != null)
            effectLayer.setAlpha(strength);
    }

    public final void setEffectRadius(float radius) {
        if (effectLayer != null)
            effectLayer.setRed(radius);
    }

    public final void setEffectOffset(float offset) {
        if (effectLayer != null)
            effectLayer.setGreen(offset);
    }

    public final void setEffectAngle(float angle) {
        if (effectLayer != null)
            effectLayer.setBlue(angle);
    }

}
