/*
 * Draws a still bitmap as a GL texture sprite inside an output area of width by height. init loads
 * the texture, builds an orthographic projection over that area and centres a square quad sized to
 * the bitmap's shorter side; threads block in waitInit until it finishes. Setters then move,
 * rotate, scale and tint the quad through the LayerRenderer and GlRenderState, and draw renders it
 * each frame. Frame methods always report a frame as ready, since the image never changes.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import com.lansosdk.box.gles.ProgramType;

public class BitmapSprite implements ISprite {

    private final VertexBuffer geometry = new VertexBuffer(GlConstants.MATRIX_BOX);
    private final Bitmap bitmap;

    /**
     * Created in init only when a bitmap is present, so the setters and getters that use it need
     * init to have run first.
     */
    private LayerRenderer transform;

    /**
     * Orthographic projection filled once in init; y runs upward from 0 at the bottom to height at
     * the top.
     */
    private float[] matrix = new float[16];
    private GlRenderState colorFilter;

    private final Object lock = new Object();

    private final int width, height; //提供给用户的宽和高.
    private final int bitmapWidth, bitmapHeight;

    private int textureId;

    private SurfaceTexture surfaceTexture;

    /**
     * Volatile and set under lock so waitInit in another thread sees the change.
     */
    private volatile boolean initialized = false;
    /**
     * Stops a second init from resetting the projection and the initial size and position.
     */
    private boolean viewportReady = false;

    private String logId = null;

    private int visibility= 0;

    private boolean willRelease=false;
    /**
     * 新建一个Bitmap的贴纸
     *
     * @param bitmap 贴入的bitmap
     * @param width  输出的宽度.
     * @param height 输出的高度.
     */
    public BitmapSprite(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        bitmapWidth = this.bitmap.getWidth();
        bitmapHeight = this.bitmap.getHeight();
        this.width = width;
        this.height = height;
    }


	@Override
	public void setLogID(String logID) {
	  this.logId=logID;
	}
	
    @Override
    public String getLogID() {
      return this.logId;
    }
    
    @Override
    public int init() {

        if (bitmap != null) {
            transform = new LayerRenderer(geometry);
            colorFilter = new GlRenderState(ProgramType.TEXTURE_2D);
            textureId = GlHelper.loadTexture(bitmap, -1, false);
            // The texture id also backs the SurfaceTexture handed out by getVideoTexture.
            transform.setTextureId(textureId);
            surfaceTexture = new SurfaceTexture(textureId);
        }

        if (!(width <= 0 || height <= 0) && !viewportReady) {

            int left = 0;
            int top = 0;
            int right = width;
            int bottom = height;

            Matrix.orthoM(matrix, 0, left, width, top, bottom, -1, 1);

            // Example: a 400x300 bitmap starts as a 300x300 quad centred in the output.
            int size=Math.min(bitmapWidth,bitmapHeight);
            transform.setSize(size,size);
            transform.setPosition(width/2f,height/2f);

            viewportReady = true;
        }

        // Wakes a thread blocked in waitInit.
        synchronized (lock) {
            initialized = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    public void setViewPort(int w, int h) {
    }


    @Override
    public void release() {

        if (colorFilter != null) {
            colorFilter.release();
            colorFilter = null;
        }
    }

    /**
     * 等待初始化完成.
     */
    @Override
    public void waitInit() {
        // The loop rechecks the flag, and interrupts are swallowed, so waiting goes on until init
        // completes.
        synchronized (lock) {
            while (!initialized) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * 缩放图片, 给出大小的百分比(0-100);
     *
     * @param percent 百分比.
     */
    @Override
    public void setScale(int percent) {

        // The percent applies to the shorter output side, and the other side follows the output
        // aspect ratio. Example: a 1280x720 output at 50 gives a quad 360 high and
        // round(360*1.777…)=640 wide; a 720x1280 output gives one 360 wide and 640 high.
        int standard = Math.min(width, height);
        float per = percent / 100.0f;
        float percentScale = standard * per;
        int scaleWidth, scaleHeight;

        float ratio = (float) width / (float) height;
        if (ratio < 1) { //竖屏
            scaleHeight = Math.round(percentScale / ratio);
            scaleWidth = Math.round(percentScale);
        } else {
            //横屏和方形都按横屏处理.
            scaleWidth = Math.round(percentScale * ratio);
            scaleHeight = Math.round(percentScale);
        }

        transform.setSize(scaleWidth, scaleHeight);
    }

    // 这里的alpha值为百分比.
    @Override
    public void setAlphaPercent(int percent) {

        // Percent 0–100 maps to 0.0–1.0, so 50 becomes 0.5. Nothing happens before init or after
        // release has cleared the render state.
        if (colorFilter != null) {
            float val = percent;
            float alpha = val / 100.0f;
            colorFilter.setAlpha(alpha);
        }
    }

    @Override
    public void setRedPercent(int percent) {
        if (colorFilter != null) {
            float val = percent;
            float r = val / 100.0f;
            colorFilter.setRed(r);
        }
    }

    @Override
    public void setGreenPercent(int percent) {
        if (colorFilter != null) {
            float val = percent;
            float g = val / 100.0f;
            colorFilter.setGreen(g);
        }
    }

    @Override
    public void setBluePercent(int percent) {
        if (colorFilter != null) {
            float val = percent;
            float b = val / 100.0f;
            colorFilter.setBlue(b);
        }
    }


    @Override
    public void setRotate(float angle) {
        transform.setRotation(angle);
    }

    @Override
    public void setPosition(float x, float y) {

        // Input y counts from the top, so it is flipped against height to match the bottom-up
        // projection; y 100 in a 720-high output becomes 620.
        float fx= x;
        float fy= height-y;
        transform.setPosition(fx,fy);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void updateTexImage() {
        //Do Nothing.
    }

    @Override
    public boolean isAvailable() {
        //总是true
        return true;
    }

    @Override
    public boolean getFrameAvailable() {
        return true;
    }


    @Override
    public SurfaceTexture getVideoTexture() {
        return surfaceTexture;
    }


    @Override
    public void draw() {

        // Once marked for release, the sprite stops drawing at once.
        if(willRelease){
            return ; //不再绘制. 准备删除.
        }

        // Only visibility 0 draws; 4 hides the sprite.
        if(visibility== 0) {
            transform.draw(colorFilter, matrix);
        }
    }


    @Override
    public float getScaleX() {
        return transform.getScaleX();
    }

    @Override
    public float getScaleY() {
        return transform.getScaleY();
    }

    @Override
    public float getRotation() {
        return transform.getRotation();
    }

    @Override
    public float getPositionX() {
        return transform.getPositionX();
    }

    @Override
    public float getPositionY() {
        return transform.getPositionY();
    }

    @Override
    public boolean awaitFrameAvailable() {
        return true;
    }

    @Override
    public void setVisibility(int v) {
        // Only 0 and 4 are kept; any other value falls back to 0, which is visible.
        if(v== 4||v== 0){
            visibility=v;
        }else{
            visibility= 0;//默认显示.
        }

    }

    @Override
    public int getVisibility() {
        return visibility;
    }

    @Override
    public void setWillRelease() {
        synchronized (this) {
            this.willRelease=true;
        }
    }

    @Override
    public boolean isWillRelease() {
        return willRelease;
    }


}
